/*
 * Each test starts from a reset cloud, a newly installed login, a zero clock offset and a newly
 * initialised channel. It sends through one ALinkBusiness whose listener appends to successes or
 * failures and whose watcher records each sent method. send waits until the reply total grows, so
 * every request is awaited before the newest entry is read. The tests cover retries after login or
 * clock errors, session failures, a lost channel and the signature of a generated request.
 */
package com.aliyun.alink.business.alink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.SdkLogin;
import com.aliyun.alink.linksdk.WsfNetManager;
import com.aliyun.alink.sdk.net.anet.wsf.WSFNet;
import com.hk.melretix.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import cloud.IotCloud;

/** ALinkBusiness over the persistent channel (WsfNetManager, the WSF stand-in, WsfConnect2), and ALinkRequest. */
@RunWith(RobolectricTestRunner.class)
public class ALinkBusinessTest {

    private SdkLogin login;
    /**
     * Copy-on-write lists, since replies and watcher calls may arrive on other threads while the
     * test reads them.
     */
    private final List<String> watched = new CopyOnWriteArrayList<>();
    private final List<ALinkResponse> successes = new CopyOnWriteArrayList<>();
    private final List<ALinkResponse> failures = new CopyOnWriteArrayList<>();
    private ALinkBusiness business;

    @Before
    public void setUp() {
        IotCloud.get().reset();
        login = SdkLogin.install();
        ALinkConfigure.utcDiffWithServerTime = 0L;
        // Destroying before init gives each test a new channel instead of the previous test's.
        WSFNet.getInstance().destroy();
        WsfNetManager.getInstance().init(RuntimeEnvironment.getApplication());
        business = new ALinkBusiness(new ALinkBusiness.IListener() {
            @Override
            public boolean needUISafety() {
                return false;
            }

            @Override
            public void onSuccess(ALinkRequest request, ALinkResponse response) {
                successes.add(response);
            }

            @Override
            public void onFailed(ALinkRequest request, ALinkResponse response) {
                failures.add(response);
            }
        });
        business.setRequestWatcher(request -> watched.add(request.getMethod()));
    }

    private void send(String method) throws Exception {
        // Counting both lists lets send return on either outcome; each test then checks which list
        // grew.
        int before = successes.size() + failures.size();
        business.request(new ALinkRequest(method));
        assertTrue(TestBackend.await(() -> successes.size() + failures.size() > before));
    }

    /** 3002: login first, then the original again, which reaches the listener with 1000; watchers see all. */
    @Test
    public void needLoginThenSuccess() throws Exception {
        // Binds a device to account 7, the user SdkLogin reports, so the list has one entry to
        // compare.
        String uuid = IotCloud.get().bind("7").getString("uuid");
        send(IotCloud.API_DEVICE_LIST);
        assertEquals("1000", successes.get(0).getResult().code);
        assertEquals(uuid, JSON.parseArray(JSON.toJSONString(successes.get(0).getResult().data)).getJSONObject(0).getString("uuid"));
        // The order shows the retry: the original, the login, then the original once more.
        assertEquals(List.of(IotCloud.API_DEVICE_LIST, ALinkConstant.METHOD_LoginUser, IotCloud.API_DEVICE_LIST), watched);
    }

    /** A request made before the session changed is sent, and after the login sent again, with the session of now. */
    @Test
    public void requestMadeBeforeTheSessionChanged() throws Exception {
        ALinkRequest request = new ALinkRequest(IotCloud.API_DEVICE_LIST);
        IotCloud.get().endSession("sid-7");
        // The request object exists before the switch to sid-8; its success shows the session is
        // read when it is sent, not when it is made.
        login.sessionId = "sid-8";
        business.request(request);
        assertTrue(TestBackend.await(() -> successes.size() + failures.size() > 0));
        assertEquals(1, successes.size());
    }

    /** 3071: the server time is asked, the clock difference corrected, and the original sent again. */
    @Test
    public void timeOutOfSync() throws Exception {
        // An offset this far out makes the server answer out of sync; afterwards the offset must
        // be within 1 of zero.
        ALinkConfigure.utcDiffWithServerTime = 3600L;
        send(IotCloud.API_DEVICE_LIST);
        assertEquals(1, successes.size());
        assertTrue(Math.abs(ALinkConfigure.utcDiffWithServerTime) <= 1);
        // Index 1 is the method sent right after the original.
        assertEquals(ALinkConstant.METHOD_GetAlinkTime, watched.get(1));
    }

    /** 3083 (ended token) and 3084 (no token) refresh the session and fail; no channel gives the network error. */
    @Test
    public void sessionAndNetworkFailures() throws Exception {
        IotCloud.get().endSession("sid-7");
        send(IotCloud.API_DEVICE_LIST);
        assertEquals("3083", failures.get(0).getResult().code);
        // An empty session id means the request carries no token.
        login.sessionId = "";
        send(IotCloud.API_DEVICE_LIST);
        assertEquals("3084", failures.get(1).getResult().code);
        // One refresh for each of the two session failures.
        assertEquals(2, login.refreshes);

        // With the channel gone nothing can be sent, and the expected code is read from the SDK's
        // own network-error reply.
        WSFNet.getInstance().destroy();
        send(IotCloud.API_DEVICE_LIST);
        assertEquals(ALinkResponse.parse(ALinkBusiness.ERROR_RESPONSE_NETWORK_LOSTED).getResult().code,
                failures.get(2).getResult().code);
    }

    /** generateRequest signs the sorted request fields, the time and the secret with md5; parse reads it back. */
    @Test
    public void requestSignAndParse() throws Exception {
        ALinkConfigure.alinkKey = "key";
        ALinkConfigure.alinkSecurity = "secret";
        ALinkRequest request = new ALinkRequest("getDeviceStatus");
        request.addRequestParam("uuid", "D1");
        Map<?, ?> sent = JSON.parseObject(request.generateRequest());
        Map<?, ?> system = (Map<?, ?>) sent.get("system");
        // Fields sorted by name as key:value joined by commas, then time and secret; host and
        // target are empty, and account 7 and token sid-7 come from SdkLogin.
        String toSign = "account:7,host:,hostType:app,msgPriority:40,target:,token:sid-7,uuid:D1,version:1.0@Android,"
                + "time:" + system.get("time") + ",secret:secret";
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(toSign.getBytes("UTF-8"))) {
            // Two lower-case hex digits a byte, so the 16-byte digest gives 32 characters.
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), system.get("sign"));
        assertEquals("key", system.get("key"));
        assertEquals("getDeviceStatus", ALinkRequest.parse(JSON.toJSONString(sent)).getMethod());

        ALinkConfigure.isSecurityGuard = true;
        ALinkConfigure.appkey = "app";
        try {
            com.aliyun.alink.LinkSDK.init(RuntimeEnvironment.getApplication());
            Map<?, ?> guarded = (Map<?, ?>) JSON.parseObject(new ALinkRequest("x").generateRequest()).get("system");
            assertEquals("SG_OPEN", guarded.get("signType"));
            // Under security guard the sign is 40 characters, not the 32 of the md5 form.
            assertEquals(40, String.valueOf(guarded.get("sign")).length());
        } finally {
            // ALinkConfigure is static and shared by every test, so the flag is turned back off
            // even when an assertion fails.
            ALinkConfigure.isSecurityGuard = false;
        }
    }
}

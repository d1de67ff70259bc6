/*
 * Sends Call objects through one MTopBusiness whose listener sorts replies into successes and
 * failures; setUp resets the cloud, installs the login and registers session sid-7 with Mtop. send
 * awaits one more reply. It then checks that the object passed with the request comes back on the
 * response and that the request context given to the Call carries the token. The tests walk
 * through a success and each failure code, then a reply without context and one after destroy.
 */
package com.aliyun.alink.business.mtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.aliyun.alink.SdkLogin;
import com.aliyun.alink.linksdk.MtopFinishListenerWrapper;
import com.hk.melretix.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cloud.IotCloud;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopSetting;

/** MTopBusiness through the mtop stand-in and MtopFinishListenerWrapper. */
@RunWith(RobolectricTestRunner.class)
public class MTopBusinessTest {

    /** A gateway call as a data object. */
    public static class Call implements IMTopRequest {
        public String API_NAME;
        public String VERSION = "1.0";
        public boolean NEED_ECODE = true;
        public String uuid = "none";
        public String requestContext;

        Call(String api) {
            API_NAME = api;
        }

        @Override
        public void setRequestContext(String requestContext) {
            // Kept so send can check what the business filled in.
            this.requestContext = requestContext;
        }
    }

    private SdkLogin login;
    private final List<MTopResponse> successes = new ArrayList<>();
    private final List<MTopResponse> failures = new ArrayList<>();
    private final MTopBusiness business = new MTopBusiness(new MTopBusiness.IListener() {
        @Override
        public void onSuccess(IMTopRequest request, MTopResponse response) {
            successes.add(response);
        }

        @Override
        public boolean needUISafety() {
            return true;
        }

        @Override
        public void onFailed(IMTopRequest request, MTopResponse response) {
            failures.add(response);
        }
    });

    @Before
    public void setUp() {
        IotCloud.get().reset();
        login = SdkLogin.install();
        Mtop.instance(null).registerSessionInfo("sid-7", "7");
    }

    private MTopResponse send(String api, List<MTopResponse> into) throws Exception {
        int before = successes.size() + failures.size();
        Object context = new Object();
        Call call = new Call(api);
        business.request(call, context);
        assertTrue(TestBackend.await(() -> successes.size() + failures.size() > before));
        // into names the list the reply is expected in; if it went to the other list, this reads
        // an older entry, or throws on an empty list, and the context check fails.
        MTopResponse response = into.get(into.size() - 1);
        assertSame(context, response.reqContext);
        assertTrue(call.requestContext.contains("\"token\":\"sid-7\""));
        return response;
    }

    @Test
    public void successAndEachFailure() throws Exception {
        IotCloud.get().bind("7");
        assertEquals("1000", send(IotCloud.API_DEVICE_LIST, successes).data.code);
        // the cloud refuses a desk the account has not bound
        assertEquals(IotCloud.CODE_NOT_BOUND, send(IotCloud.API_STATUS_GET, failures).data.code);
        assertEquals("FAIL_SYS_API_NOT_FOUNDED", send("mtop.none", failures).data.code);

        IotCloud.get().endSession("sid-7");
        assertEquals("FAIL_SYS_SESSION_EXPIRED", send(IotCloud.API_DEVICE_LIST, failures).data.code);
        // One refresh for the expired session; the reset after it makes the session valid again
        // for the calls that follow.
        assertEquals(1, login.refreshes);
        IotCloud.get().reset();

        // The finally puts the index back to 0, 2 even when the assertion fails, so later calls
        // and tests use it.
        MtopSetting.setAppKeyIndex(-1, -1);
        try {
            assertEquals("3084", send(IotCloud.API_DEVICE_LIST, failures).data.code);
        } finally {
            MtopSetting.setAppKeyIndex(0, 2);
        }

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the call fail with INVOKE_NET_ERROR.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("INVOKE_NET_ERROR", send(IotCloud.API_DEVICE_LIST, failures).data.code);
        // Of the six calls only the first succeeded.
        assertEquals(1, successes.size());
    }

    /** A reply with no context attached still reaches the listener; one after destroy reaches no one. */
    @Test
    public void replyWithoutContextAndAfterDestroy() throws Exception {
        // A reply built by hand and finished with a null context, without any request.
        byte[] body = "{\"data\":{\"code\":\"1000\"}}".getBytes();
        new MtopFinishListenerWrapper(business.getListener())
                .onFinished(new MtopFinishEvent(new MtopResponse("a", "1.0", MtopResponse.SUCCESS, "", body)), null);
        assertTrue(TestBackend.await(() -> successes.size() == 1));

        business.request(new Call("mtop.none"), null);
        // Waits up to 500 times 10 ms until a task is queued on the main looper, so destroy comes
        // after the reply is posted but before it runs.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        business.destroy();
        // Runs the queued tasks after destroy; failures staying empty shows the posted reply
        // reached no listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failures.isEmpty());
    }
}

/*
 * Exercises MTopApiHelper against the in-process IotCloud. setUp resets the cloud and installs a
 * signed-in HkUserSession plus a static session id. Each test sends requests whose callbacks fill
 * an Answer, and await waits through TestBackend.await until either callback has run. Desks are
 * bound either through the device-config page that ExtraBundle opens or directly with
 * IotCloud.bind, and status pushes are caught through EventDispatcher. The last test checks the
 * application's location service, which reports the city given by the melretix.city system
 * property.
 */
package com.hk.melretix.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.page.pageroutor.ExtraBundle;
import com.aliyun.alink.page.pageroutor.PageActivity;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.hk.melretix.HkApplication;
import com.hk.melretix.TestBackend;
import com.hk.melretix.db.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cloud.IotCloud;

/** The desk's cloud link: MTopApiHelper through ALinkBusinessEx, MtopNet and the mtop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest {

    /** One answer: data on success, the error otherwise. */
    static class Answer implements ALinkBusinessEx.IListener {
        /**
         * done is volatile so that a callback on another thread is seen by the polling await. data
         * and error are written before done, so they are visible once done reads true.
         */
        volatile boolean done;
        Object data;
        AError error;

        @Override
        public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
            // For the calls in these tests the data is a JSON string, which the tests cast.
            data = response.data;
            done = true;
        }

        @Override
        public void onFailed(TransitoryRequest request, AError error) {
            this.error = error;
            done = true;
        }

        /**
         * Returns itself so a test can chain straight to data or error.
         */
        Answer await() throws Exception {
            assertTrue(TestBackend.await(() -> done));
            return this;
        }
    }

    /** Signed in as the app's login leaves it: the session HkAlinkLoginAdaptor reads. */
    @Before
    public void setUp() {
        // Starts each test from a reset cloud.
        IotCloud.get().reset();
        HkUserSession session = new HkUserSession();
        session.setUserId("7");
        session.setHkToken("token-7");
        session.setNickName("n");
        session.setLogin(true);
        HkUserSession.setSession(session);
        // sessionID is static and set apart from the session object; endSession later targets this
        // same id.
        HkUserSession.sessionID = "sid-7";
    }

    /** Unbound, the lookup has no data; the config page binds the desk; then the lookup lists it. */
    @Test
    public void getDeviceBeforeAndAfterBinding() throws Exception {
        Answer none = new Answer();
        MTopApiHelper.getDeviceByUser(none);
        // With no desk bound, the answer carries no data.
        assertNull(none.await().data);

        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        // extraParams is a JSON object holding the configured deviceConfigMode.
        extras.putString("extraParams", "{\"deviceConfigMode\":\"" + EnvConfigure.deviceConfigMode + "\"}");
        // The request code 8192 must come back unchanged on the started intent.
        new ExtraBundle().putExtras(extras).navigateForResult(main, "http://127.0.0.1:18085/page/deviceConfig", 8192);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8192, started.requestCode);
        // Building PageActivity from the started intent runs the config flow, which finishes with
        // RESULT_OK and the bound desk's uuid.
        PageActivity page = Robolectric.buildActivity(PageActivity.class, started.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        String uuid = shadowOf(page).getResultIntent().getStringExtra("uuid");

        Answer one = new Answer();
        MTopApiHelper.getDeviceByUser(one);
        // The lookup now returns a JSON array whose first entry has that uuid.
        assertEquals(uuid, JSON.parseArray((String) one.await().data).getJSONObject(0).getString("uuid"));
    }

    /** A set changes the status and pushes the new one; a desk of another account is refused. */
    @Test
    public void setPushesNewStatus() throws Exception {
        // Binds a desk directly to user 7, the signed-in user.
        String uuid = IotCloud.get().bind("7").getString("uuid");
        List<String> pushes = new ArrayList<>();
        // The filter lets only status-change pushes through to onCommand.
        EventDispatcher.getInstance().registerOnPushListener(new IOnPushListener() {
            @Override
            public void onCommand(String data) {
                pushes.add(data);
            }

            @Override
            public boolean filter(String method) {
                return IotCloud.PUSH_STATUS_CHANGE.equals(method);
            }
        }, true);
        Answer set = new Answer();
        // The new status sets RAS to 0 and OLS to 12.
        MTopApiHelper.setDeviceStatus(uuid, "{\"RAS\":{\"value\":\"0\"},\"OLS\":{\"value\":\"12\"}}", set);
        assertNull(set.await().error);
        // The push carries the new values under params.data.
        assertEquals("0", JSON.parseObject(pushes.get(0)).getJSONObject("params").getJSONObject("data").getJSONObject("RAS").getString("value"));

        Answer status = new Answer();
        MTopApiHelper.getDeviceStatus(uuid, status);
        // A later read returns the stored OLS value.
        assertEquals("12", JSON.parseObject((String) status.await().data).getJSONObject("OLS").getString("value"));

        // After a reset the cloud binds a desk to user 8 only, so the earlier uuid is not bound to
        // user 7. The call fails with code 4103 and CODE_NOT_BOUND as its sub-code.
        IotCloud.get().reset();
        IotCloud.get().bind("8");
        Answer refused = new Answer();
        MTopApiHelper.getDeviceStatus(uuid, refused);
        assertEquals(4103, refused.await().error.getCode());
        assertEquals(Integer.parseInt(IotCloud.CODE_NOT_BOUND), refused.error.getSubCode());
    }

    /** Unbinding clears the stored desk and the cloud lists none; an ended session is refused. */
    @Test
    public void unbindRemovesBinding() throws Exception {
        HkApplication app = HkApplication.getInstance();
        String uuid = IotCloud.get().bind("7").getString("uuid");
        // Stores the uuid in preferences so the unbind can be seen to clear it.
        PreferenceUtil.setString(app, "device_uuid", uuid);
        MTopApiHelper.unBindDevice(app, uuid);
        assertTrue(TestBackend.await(() -> "解绑成功".equals(ShadowToast.getTextOfLatestToast())));
        // With a default of null, an empty string here shows the key was set to "" rather than
        // removed.
        assertEquals("", PreferenceUtil.getString(app, "device_uuid", null));
        Answer none = new Answer();
        MTopApiHelper.getDeviceByUser(none);
        assertNull(none.await().data);

        // Ending the session id set in setUp makes the next call fail with code 4001.
        IotCloud.get().endSession("sid-7");
        Answer expired = new Answer();
        MTopApiHelper.getDeviceByUser(expired);
        assertEquals(4001, expired.await().error.getCode());
    }

    /** start() gives one fix: the set city, or a server error with none set. */
    @Test
    public void locationFix() throws Exception {
        List<BDLocation> fixes = new ArrayList<>();
        BDLocationListener listener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                fixes.add(location);
            }

            @Override
            public void onConnectHotSpotMessage(String mac, int state) {
            }
        };
        HkApplication.getInstance().locationService.registerListener(listener);
        HkApplication.getInstance().locationService.start();
        shadowOf(Looper.getMainLooper()).idle();
        // With no city property set, the first fix is a server error.
        assertEquals(BDLocation.TypeServerError, fixes.get(0).getLocType());

        // Stopping and starting again produces a second fix with the city just set. The finally
        // block clears the property so later tests don't see it.
        System.setProperty("melretix.city", "杭州市");
        try {
            HkApplication.getInstance().locationService.stop();
            HkApplication.getInstance().locationService.start();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("杭州市", fixes.get(1).getCity());
        } finally {
            System.clearProperty("melretix.city");
        }
    }
}

/*
 * Drives the desk status screen and its settings screen against IotCloud with StatusNotifyService
 * created first. Each test starts from a reset cloud, a freshly registered and signed-in user, no
 * config JSON and an empty device_uuid preference. A test that needs a desk binds one in the cloud
 * and stores its uuid as device_uuid before building the screen. Labels are then checked after the
 * asynchronous answers arrive, through TestBackend.await. Changes flow two ways: cloud pushes
 * through API_STATUS_SET, and user edits sent from the settings screen's OK button.
 */
package com.hk.melretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.SdkLogin;
import com.aliyun.alink.page.pageroutor.PageActivity;
import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.TestBackend;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.service.StatusNotifyService;
import com.hk.melretix.view.timepicker.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cloud.IotCloud;

/** Desk status and device settings against the stand-in cloud, with the status service running. */
@RunWith(RobolectricTestRunner.class)
public class DeskStatusActivityTest {

    /**
     * Application instance used for every preference read and write here; it is set again in each
     * setUp.
     */
    private HkApplication app;

    @Before
    public void setUp() throws Exception {
        app = HkApplication.getInstance();
        // Resetting the cloud before signing in keeps bindings and statuses from an earlier test
        // out of this one.
        IotCloud.get().reset();
        SdkLogin.install();
        DeskTestUser.signIn();
        // configJson is static, so a value left by a previous test is cleared; settingsWithoutDesk
        // relies on it being null for its first wifi tap.
        MainActivity.configJson = null;
        // An empty device_uuid is the "no desk" starting point; tests that need a desk overwrite
        // it with a freshly bound uuid.
        PreferenceUtil.setString(app, "device_uuid", "");
        // the main screen starts the status service
        Robolectric.buildService(StatusNotifyService.class).create();
        // Advancing the main looper by one second lets whatever the created service queued run
        // before any screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Reads a TextView's current text as a String; a view of another type at that id makes the
     * cast throw.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The bound desk's status shows; a status pushed by the cloud updates it. */
    @Test
    public void showsStatusAndPushes() throws Exception {
        // bind returns the new device as JSON; storing its uuid makes it the desk the screens
        // below see as bound.
        PreferenceUtil.setString(app, "device_uuid", IotCloud.get().bind("7").getString("uuid"));
        DeskStatusActivity desk = Robolectric.buildActivity(DeskStatusActivity.class).setup().get();
        assertEquals(HkUserSession.getSession().getNickName() + "的学习桌", text(desk, R.id.title));
        // The status arrives asynchronously, so the first label is awaited; the other labels are
        // checked only after it, expecting them in the same answer.
        assertTrue(TestBackend.await(() -> "45分钟".equals(text(desk, R.id.text_time))));
        assertEquals("已连接", text(desk, R.id.text_wifi));
        assertEquals("语音", text(desk, R.id.text_remind));
        assertEquals("打开", text(desk, R.id.text_time_notify));
        assertEquals("打开", text(desk, R.id.text_seat_check));

        // Pushes DSW 0 and OLS 15 through the cloud as the desk would; the open screen is expected
        // to follow without reopening, showing 1小时15分钟 and 关闭.
        IotCloud.get().call(IotCloud.API_STATUS_SET, JSON.parseObject(
                "{\"uuid\":\"" + PreferenceUtil.getString(app, "device_uuid", "") + "\",\"setParams\":"
                        + "{\"DSW\":{\"value\":\"0\"},\"OLS\":{\"value\":\"15\"}}}"), "7");
        assertTrue(TestBackend.await(() -> "1小时15分钟".equals(text(desk, R.id.text_time))));
        assertEquals("关闭", text(desk, R.id.text_seat_check));
    }

    /** The settings screen takes the shown values; OK sends them and the desk status shows the new ones. */
    @Test
    public void settingsChangeTheDesk() throws Exception {
        PreferenceUtil.setString(app, "device_uuid", IotCloud.get().bind("7").getString("uuid"));
        DeskStatusActivity desk = Robolectric.buildActivity(DeskStatusActivity.class).setup().get();
        assertTrue(TestBackend.await(() -> "45分钟".equals(text(desk, R.id.text_time))));
        // The settings screen is built from the exact intent this button started, so any extras
        // the desk screen attaches reach it.
        desk.findViewById(R.id.button_set_status).performClick();
        Intent intent = shadowOf(desk).getNextStartedActivity();
        SettingStatusActivity settings = Robolectric.buildActivity(SettingStatusActivity.class, intent).setup().get();
        assertEquals("45分钟", text(settings, R.id.text_time));
        assertEquals("语音", text(settings, R.id.tv_remind_mode));
        // arrow_wifi turns INVISIBLE only once the settings screen's own desk lookup answers,
        // hence the wait.
        assertTrue(TestBackend.await(() -> settings.findViewById(R.id.arrow_wifi).getVisibility() == View.INVISIBLE));

        settings.findViewById(R.id.layout_study_time).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ((WheelView) pop.getContentView().findViewById(R.id.wv_hour)).setCurrentItem(2);
        ((WheelView) pop.getContentView().findViewById(R.id.wv_minute)).setCurrentItem(1);
        pop.getContentView().findViewById(R.id.btnOK).performClick();
        assertEquals("2小时5分钟", text(settings, R.id.text_time));
        // Each switch is tapped once: remind mode goes from 语音 to 静音 and the study-time notice
        // from 打开 to 关闭.
        settings.findViewById(R.id.switch_remind_mode).performClick();
        settings.findViewById(R.id.switch_study_time_notify).performClick();
        assertEquals("静音", text(settings, R.id.tv_remind_mode));
        assertEquals("关闭", text(settings, R.id.tv_study_time_notify));

        // OK sends the values and finishes the settings screen; the desk screen, still alive, must
        // then show the new status.
        settings.findViewById(R.id.btn_ok).performClick();
        assertTrue(TestBackend.await(settings::isFinishing));
        assertTrue(TestBackend.await(() -> "2小时5分钟".equals(text(desk, R.id.text_time))));
        assertEquals("静音", text(desk, R.id.text_remind));
        assertEquals("关闭", text(desk, R.id.text_time_notify));
    }

    /** With no desk: the arrow shows, OK says the network is not connected, the row binds the desk. */
    @Test
    public void settingsWithoutDesk() throws Exception {
        // A uuid the cloud never bound; the screen's lookup finds no desk and is expected to clear
        // it to empty.
        PreferenceUtil.setString(app, "device_uuid", "HKDESK-OLD");
        // isOnline carries the connection label the desk screen would pass; here it says not
        // connected.
        Intent intent = new Intent(app, SettingStatusActivity.class).putExtra("isOnline", "未连接");
        SettingStatusActivity settings = Robolectric.buildActivity(SettingStatusActivity.class, intent).setup().get();
        assertTrue(TestBackend.await(() -> PreferenceUtil.getString(app, "device_uuid", null).isEmpty()));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.arrow_wifi).getVisibility());
        // With no bound desk, OK only shows a toast.
        settings.findViewById(R.id.btn_ok).performClick();
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());

        // With configJson null the wifi row has no bind page URL, so it toasts instead of starting
        // anything.
        settings.findViewById(R.id.layout_wifi).performClick();
        assertEquals("配置获取失败或配置URL为空", ShadowToast.getTextOfLatestToast());
        // Points deviceConfigURL at the test backend's page, so the next tap starts PageActivity
        // for a result.
        MainActivity.configJson = JSON.parseObject("{\"deviceConfigURL\":\"" + TestBackend.get().host() + "page/deviceConfig\"}");
        settings.findViewById(R.id.layout_wifi).performClick();
        ShadowActivity.IntentForResult page = shadowOf(settings).getNextStartedActivityForResult();
        // Runs the bind page and hands its result code and intent back to settings, as the
        // framework would on return.
        PageActivity bind = Robolectric.buildActivity(PageActivity.class, page.intent).setup().get();
        shadowOf(settings).receiveResult(page.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals("已连接", text(settings, R.id.text_wifi));
        // The stored uuid must be the first device the cloud lists for "7" after the bind.
        assertEquals(IotCloud.get().call(IotCloud.API_DEVICE_LIST, null, "7").getJSONArray("data").getJSONObject(0).getString("uuid"),
                PreferenceUtil.getString(app, "device_uuid", ""));

        // the desk found by the lookup hides the arrow, whatever the label says
        SettingStatusActivity again = Robolectric.buildActivity(SettingStatusActivity.class, intent).setup().get();
        assertTrue(TestBackend.await(() -> again.findViewById(R.id.arrow_wifi).getVisibility() == View.INVISIBLE));
    }
}

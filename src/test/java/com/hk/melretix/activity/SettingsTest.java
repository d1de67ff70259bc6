/*
 * Drives the settings area end to end against a test backend: SettingActivity's rows and logout,
 * the web info pages, MessageSettingActivity's push switch, FeedBackHeadActivity and
 * DeviceConnectActivity. Most tests start with signUp, which registers a random phone account
 * through RegisterActivity and waits for the SDS login, then open screens with Robolectric.
 * Backend state is checked directly with api and fetch, and asynchronous answers are awaited with
 * TestBackend.await or settle before results are asserted. setUp clears the static session and
 * resets IotCloud so each test starts with no signed-in user and no bound devices.
 */
package com.hk.melretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.SdkLogin;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.page.pageroutor.PageActivity;
import com.hk.melretix.R;
import com.hk.melretix.TestBackend;
import com.hk.melretix.bean.Feedbackdata;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;
import com.hk.zxing.CustomScanAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.Scanner;

import cloud.IotCloud;
import cn.jpush.android.api.JPushInterface;

/** Settings, info pages, message settings, logout, feedback and the device setup list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Shared so signUp gives each test a new phone number; a repeated number would collide with an
     * account already registered.
     */
    private static final Random RANDOM = new Random();

    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        // Both the session object and the static session id are static, so leaving either set
        // would carry one test's login into the next.
        HkUserSession.setSession(null);
        HkUserSession.sessionID = null;
        IotCloud.get().reset();
    }

    @Test
    public void settingsShowSessionAndNewFeedback() throws Exception {
        String phone = signUp();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        assertEquals(phone, text(settings, R.id.user_name));
        // A new account shows "0" health beans, and after pending answers arrive there is no
        // new-feedback mark.
        assertEquals("0", text(settings, R.id.health_bean));
        settle();
        assertEquals("", text(settings, R.id.flag_feedback));

        // What profile editing leaves in the session shows on return.
        HkUserSession.getSession().setNickName("小明");
        // Pausing and resuming makes the screen re-read the session, showing the nickname edited
        // in it.
        controller.pause().resume();
        assertEquals("小明", text(settings, R.id.user_name));

        // Posting a message through the backend's guestbook method makes the next settings screen
        // mark new feedback with "new"; opening the feedback row clears the mark and starts
        // FeedBackHeadActivity.
        api("guestbook&content=" + "hello");
        SettingActivity again = Robolectric.setupActivity(SettingActivity.class);
        assertTrue(TestBackend.await(() -> "new".equals(text(again, R.id.flag_feedback))));
        again.findViewById(R.id.layout_feedback).performClick();
        assertEquals("", text(again, R.id.flag_feedback));
        assertEquals(FeedBackHeadActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void infoPagesOpenInWebActivityWithTitles() throws Exception {
        signUp();
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // The three arrays are parallel: index i gives the row clicked, the title expected and the
        // page path under Urls.host.
        int[] rows = {R.id.layout_health_bean, R.id.layout_instructions, R.id.layout_about_us};
        String[] titles = {"健康豆使用说明", "使用说明", "关于我们"};
        String[] pages = {"tlxy/518.jhtml", "tlxy/523.jhtml", "tlxy/519.jhtml"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent web = nextStarted(settings);
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(titles[i], web.getStringExtra("title"));
            assertEquals(Urls.host + pages[i], web.getStringExtra("url"));
            // The page is fetched over the network as well, and must contain its own title, so a
            // URL pointing at the wrong page fails here.
            assertTrue(fetch(web.getStringExtra("url")).contains(titles[i]));
            WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
            assertEquals(titles[i], text(page, R.id.web_title));
        }
    }

    @Test
    public void editProfileOpensEditUserInfo() throws Exception {
        signUp();
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.button_edit_info).performClick();
        assertEquals(EditUserInfoActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void unbindDevice() throws Exception {
        signUp();
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // An empty device_uuid means no device is bound, so unbinding only shows the not-bound
        // toast.
        PreferenceUtil.setString(settings, "device_uuid", "");
        settings.findViewById(R.id.layout_unbing_device).performClick();
        assertEquals("您还没有绑定设备", ShadowToast.getTextOfLatestToast());

        String userId = HkUserSession.getSession().getUserId();
        // A device is bound on IotCloud for the signed-in user and its uuid stored where the
        // settings screen reads it.
        PreferenceUtil.setString(settings, "device_uuid", IotCloud.get().bind(userId).getString("uuid"));
        settings.findViewById(R.id.layout_unbing_device).performClick();
        assertTrue(TestBackend.await(() -> "解绑成功".equals(ShadowToast.getTextOfLatestToast())));
        // After the success toast the stored uuid is emptied, and the user's device list on
        // IotCloud has no data left.
        assertEquals("", PreferenceUtil.getString(settings, "device_uuid", null));
        assertNull(IotCloud.get().call(IotCloud.API_DEVICE_LIST, new com.alibaba.fastjson.JSONObject(), userId)
                .get("data"));
    }

    @Test
    public void messageSettingsSwitchPush() {
        MessageSettingActivity screen = Robolectric.setupActivity(MessageSettingActivity.class);
        Switch push = screen.findViewById(R.id.switch_push);
        // The switch starts on when nothing is stored; turning it off stores false and stops push
        // in JPushInterface.
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(PreferenceUtil.getBoolean(screen, "push_message", true));
        assertTrue(JPushInterface.isPushStopped(screen));
        // A newly created screen shows the stored false, so the switch state comes from
        // preferences, not from memory.
        assertFalse(Robolectric.setupActivity(MessageSettingActivity.class).<Switch>findViewById(R.id.switch_push).isChecked());
        push.performClick();
        assertTrue(PreferenceUtil.getBoolean(screen, "push_message", false));
        assertFalse(JPushInterface.isPushStopped(screen));
        screen.findViewById(R.id.button_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rateAppOpensTheMarket() throws Exception {
        signUp();
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.layout_grade).performClick();
        Intent market = nextStarted(settings);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.hk.melretix", market.getDataString());
    }

    @Test
    public void logoutClearsSessionAndLoginWorksAgain() throws Exception {
        String phone = signUp();
        // a profile edit first: the SDS login stays
        EditUserInfoActivity edit = Robolectric.setupActivity(EditUserInfoActivity.class);
        edit.findViewById(R.id.layout_nickname).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("nickName", "小明"));
        assertTrue(TestBackend.await(() -> "小明".equals(HkUserSession.getSession().getNickName())));
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // An alias is set first so the null alias after logout shows that logout cleared it.
        JPushInterface.setAlias(settings, 1, HkUserSession.getSession().getUserId());
        settings.findViewById(R.id.button_logout).performClick();
        // Logout toasts, opens LoginActivity, and returns RESULT_OK with logout=true to whoever
        // started settings, then finishes.
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("logout", false));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        // The session, SDS login, stored session id and user info, push alias and push state are
        // all cleared.
        assertNull(HkUserSession.getSession());
        assertFalse(AlinkLoginBusiness.getInstance().isLogin());
        assertEquals("", PreferenceUtil.getString(settings, "sessionID", null));
        assertEquals("", PreferenceUtil.getString(settings, "user_info", null));
        assertNull(JPushInterface.getAlias());
        assertTrue(JPushInterface.isPushStopped(settings));

        // Logging in again with the same phone and password restores the nickname from the
        // backend, not from the cleared local state.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_telephone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText("abc123");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(TestBackend.await(() -> AlinkLoginBusiness.getInstance().isLogin()));
        assertEquals("小明", HkUserSession.getSession().getNickName());
    }

    @Test
    public void mainScreenOpensSettingsAndLogoutClosesIt() throws Exception {
        signUp();
        // A birthday and is_first_install=false are set before MainActivity is created so its
        // setup runs with them in place.
        HkUserSession.getSession().setBirthday("2012-05-01");
        PreferenceUtil.setBoolean(org.robolectric.RuntimeEnvironment.getApplication(), "is_first_install", false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.button_setting).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), opened.intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened.intent).setup().get();
        settings.findViewById(R.id.button_logout).performClick();
        // Main stays open until the settings result is handed back; the logout=true result is what
        // makes it finish.
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutBranches() throws Exception {
        // Not signed in to SDS, with an id of more digits than an int holds: the toast, and the
        // local session still ends.
        signUp();
        // The user is marked as not SDS-logged-in, and the id has 11 digits, above the int maximum
        // of 2147483647.
        HkUserSession.getSession().setLogin(false);
        HkUserSession.getSession().setUserId("12345678901");
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.button_logout).performClick();
        assertEquals("SDS账号未登录", ShadowToast.getTextOfLatestToast());
        assertNull(HkUserSession.getSession());
        assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());

        // The SDS logout fails: the screen closes, the user stays signed in.
        signUp();
        // The SdkLogin below answers every logout with a failure, code 1, to drive the failing
        // branch.
        SdkLogin failing = new SdkLogin() {
            @Override
            public void logout(android.content.Context context, com.aliyun.alink.business.login.IAlinkLoginCallback callback) {
                callback.onFailure(1, "failed");
            }
        };
        // The failing SdkLogin is installed before the screen opens so its logout is the one the
        // button calls.
        AlinkLoginBusiness.getInstance().init(failing);
        SettingActivity kept = Robolectric.setupActivity(SettingActivity.class);
        kept.findViewById(R.id.button_logout).performClick();
        // On failure the screen still finishes, but the session remains and no LoginActivity is
        // started.
        assertTrue(kept.isFinishing());
        assertTrue(HkUserSession.getSession() != null);
        assertNull(shadowOf(kept).getNextStartedActivity());
    }

    @Test
    public void feedbackSendsListsAndMarksRead() throws Exception {
        signUp();
        FeedBackHeadActivity feedback = Robolectric.setupActivity(FeedBackHeadActivity.class);
        ListView list = feedback.findViewById(R.id.feedback_list);
        // A fresh list holds one row before any message is sent; sending with an empty field only
        // shows the enter-suggestion toast.
        assertTrue(TestBackend.await(() -> list.getCount() == 1));
        feedback.findViewById(R.id.send_btn).performClick();
        assertEquals(feedback.getString(R.string.enter_suggestion), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.edit_comment)).setText("灯太暗");
        feedback.findViewById(R.id.send_btn).performClick();
        assertTrue(TestBackend.await(() -> list.getCount() == 2));
        // After sending, the field is cleared and stays focusable; the new row has the sent text
        // and type 2.
        assertEquals("", ((EditText) feedback.findViewById(R.id.edit_comment)).getText().toString());
        assertTrue(feedback.findViewById(R.id.edit_comment).isFocusableInTouchMode());
        assertEquals("灯太暗", ((Feedbackdata) list.getItemAtPosition(1)).getContent());
        assertEquals(2, ((Feedbackdata) list.getItemAtPosition(1)).getType());
        // The backend now reports unread feedback with isOpen true.
        assertTrue(api("NewGuestBookNum").getBooleanValue("isOpen"));

        FeedBackHeadActivity again = Robolectric.setupActivity(FeedBackHeadActivity.class);
        ListView rows = again.findViewById(R.id.feedback_list);
        // Reopening lists three rows: the welcome text first, the sent message, and a reply of
        // type 1 that quotes the message.
        assertTrue(TestBackend.await(() -> rows.getCount() == 3));
        assertEquals(feedback.getString(R.string.feedback_back_first), ((Feedbackdata) rows.getItemAtPosition(0)).getContent());
        Feedbackdata reply = (Feedbackdata) rows.getItemAtPosition(2);
        assertEquals(1, reply.getType());
        assertTrue(reply.getContent().contains("灯太暗"));
        // About 60 ms of main-looper time lets the list select its last row, position 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(2, rows.getSelectedItemPosition());
        // Opening the list marks the feedback read, so isOpen turns false after the backend
        // answers.
        assertTrue(TestBackend.await(() -> !api("NewGuestBookNum").getBooleanValue("isOpen")));
    }

    @Test
    public void feedbackWithEndedTokenKeepsWelcomeOnly() throws Exception {
        signUp();
        // The token "ended" is rejected by the backend, so loading gives the expired-login toast
        // and the list keeps only the welcome row.
        HkUserSession.getSession().setHkToken("ended");
        FeedBackHeadActivity feedback = Robolectric.setupActivity(FeedBackHeadActivity.class);
        assertTrue(TestBackend.await(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, ((ListView) feedback.findViewById(R.id.feedback_list)).getCount());
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // With the same token, settings gets no unread answer, so the feedback mark stays empty.
        settle();
        assertEquals("", text(settings, R.id.flag_feedback));
    }

    @Test
    public void deviceSetupList() throws Exception {
        // The intent names the activity by package and class explicitly rather than by a context.
        DeviceConnectActivity connect = Robolectric.buildActivity(DeviceConnectActivity.class,
                new Intent().setClassName("com.hk.melretix", DeviceConnectActivity.class.getName())).setup().get();
        TextView skip = connect.findViewById(R.id.text_auto_skip);
        // The skip text carries exactly one underline span across its whole length.
        assertEquals(1, ((Spanned) skip.getText()).getSpans(0, skip.length(), UnderlineSpan.class).length);
        ListView list = connect.findViewById(R.id.wifi_lv);
        // The list adapter arrives only after the device config is loaded, so the test waits for
        // it before reading the first row.
        assertTrue(TestBackend.await(() -> list.getAdapter() != null));
        assertEquals("智能学习桌", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.wifi_name)).getText());
        list.performItemClick(null, 0, 0);
        Intent page = nextStarted(connect);
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        // Tapping the first row opens PageActivity with the data URL Urls.host + "page/desk".
        assertEquals(Urls.host + "page/desk", page.getDataString());

        connect.findViewById(R.id.button_qr_again).performClick();
        ShadowActivity.IntentForResult config = shadowOf(connect).getNextStartedActivityForResult();
        // Retrying the QR setup starts an activity for result with request code 0x2000 and data
        // ending in "deviceConfig"; the scan button starts CustomScanAct.
        assertEquals(0x2000, config.requestCode);
        assertEquals("deviceConfig", config.intent.getData().getLastPathSegment());
        connect.findViewById(R.id.scan_qr_code).performClick();
        assertEquals(CustomScanAct.class.getName(),
                shadowOf(connect).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deviceSetupConfigFailures() throws Exception {
        // Urls.deviceConfig is static, so it is saved here and restored in finally; otherwise
        // later tests would load the changed URL.
        String config = Urls.deviceConfig;
        // An info web page is fetched in place of the config, so parsing fails, the toast shows,
        // and no adapter is set.
        Urls.deviceConfig = Urls.host + "tlxy/519.jhtml";
        try {
            DeviceConnectActivity connect = Robolectric.setupActivity(DeviceConnectActivity.class);
            assertTrue(TestBackend.await(() -> "配置解析失败".equals(ShadowToast.getTextOfLatestToast())));
            assertNull(((ListView) connect.findViewById(R.id.wifi_lv)).getAdapter());
            connect.findViewById(R.id.button_qr_again).performClick();
            // With no config loaded, retrying only shows the fetch-failed toast instead of
            // starting an activity.
            assertEquals("配置获取失败或配置URL为空", ShadowToast.getTextOfLatestToast());
        } finally {
            Urls.deviceConfig = config;
        }
    }

    /** Registers a new phone account through RegisterActivity; returns once the SDS login is done. */
    private static String signUp() throws Exception {
        // The suffix runs from 10000000 to 99999998, always 8 digits, so the number has 11 digits:
        // nextInt returning 0 gives "13910000000".
        String phone = "139" + (10000000 + RANDOM.nextInt(89999999));
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.register_phone)).setText(phone);
        ((EditText) register.findViewById(R.id.register_pwd)).setText("abc123");
        ((EditText) register.findViewById(R.id.register_again_pwd)).setText("abc123");
        register.findViewById(R.id.register_btn).performClick();
        // Registration logs in through SDS asynchronously, so the method returns only once that
        // login is done.
        assertTrue(TestBackend.await(() -> AlinkLoginBusiness.getInstance().isLogin()));
        // Each pass consumes one queued start intent, so later nextStarted checks see only the
        // intents the screens under test start.
        while (shadowOf(register).getNextStartedActivity() != null) {
            // the screens registration opened are not under test
        }
        return phone;
    }

    /** Calls a backend method with the session's token, as the app sends it. */
    private static com.alibaba.fastjson.JSONObject api(String method) throws Exception {
        String body = fetch(Urls.address + "method=" + method + "&msgToken=" + HkUserSession.getSession().getHkToken());
        // The backend's reply is parsed with fastjson and only its "result" object is returned; a
        // reply without it yields null.
        return JSON.parseObject(body).getJSONObject("result");
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The "\\A" delimiter makes the whole stream one token; an empty body makes next throw
            // instead of returning "".
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /** Gives a pending network answer time to arrive and be delivered. */
    private static void settle() throws Exception {
        // Five rounds of a 100 ms sleep and a main-looper idle give about half a second for a
        // reply from a background thread to be posted and run.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent nextStarted(Activity activity) {
        // Idling first runs any start request still posted on the main looper before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView or subclass; any other view fails with a class cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

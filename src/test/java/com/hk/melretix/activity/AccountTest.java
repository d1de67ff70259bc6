/*
 * Runs the login, registration, password-recovery and launcher screens under Robolectric against
 * the backend that TestBackend starts once per JVM, so accounts made by one test stay on the
 * server for the rest and every phone number is drawn at random. Each flow fills fields by id,
 * taps a view, then polls the main looper through TestBackend.await until an activity start or a
 * toast appears, because the screens answer from network callbacks. The api helper calls the same
 * backend directly over OkHttp to create accounts or to check what a screen changed. Static state
 * (HkUserSession, Urls.address) is shared between tests, so it is reset in setUp or restored in a
 * finally block.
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
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.hk.melretix.R;
import com.hk.melretix.TestBackend;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The account screens against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Random rather than counted numbers, because the backend outlives each test and a repeated
     * phone would hit the already-registered error.
     */
    private static final Random RANDOM = new Random();

    /**
     * Starts the backend if needed and clears the static session fields, so a login left by an
     * earlier test cannot make a screen think a user is signed in.
     */
    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        HkUserSession.setSession(null);
        HkUserSession.sessionID = null;
    }

    @Test
    public void splashOpensLoginAfterTwoSecondsAndSwallowsBack() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent().putExtra("action", "1001")).setup().get();
        // 1900 ms is short of the launcher's two-second delay, so nothing may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // dispatchKeyEvent returning true shows the launcher consumes back; the isFinishing check
        // below shows it also stays open.
        assertTrue(launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // 200 ms more brings the total to 2100 ms, past the delay, so the login screen must now
        // have been started for result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowActivity.IntentForResult next = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(2001, next.requestCode);
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void phoneLoginSavesAccountAndRoutesByBirthday() throws Exception {
        // The account is made through the API so that only the login screen is under test here.
        String phone = registered("abc123");
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "user_account", phone);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The phone field is prefilled from the user_account preference written just above.
        assertEquals(phone, text(login, R.id.login_telephone));
        type(login, R.id.login_password, "abc123");
        Intent next = tapAndAwaitStart(login, R.id.login_btn);
        assertEquals(SetUserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, next.getStringExtra("nickName"));
        // The assertion shows the backend uses the phone number as the session id of a phone
        // account.
        assertEquals(phone, PreferenceUtil.getString(login, "sessionID", ""));
        // The default "x" tells an absent key from a stored empty string, so "" proves the
        // password was written as empty rather than kept.
        assertEquals("", PreferenceUtil.getString(login, "user_password", "x"));
        JSONObject info = JSON.parseObject(PreferenceUtil.getString(login, "user_info", ""));
        assertEquals(HkUserSession.getSession().getHkToken(), info.getString("msgToken"));
        assertTrue(AlinkLoginBusiness.getInstance().isLogin());

        // Giving the account a birthday changes where the next login goes: without one it lands on
        // SetUserInfoActivity, with one on MainActivity.
        api("method=editUserInfo&birthday=2010-05-01&msgToken=" + info.getString("msgToken"));
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        type(again, R.id.login_password, "abc123");
        assertEquals(MainActivity.class.getName(), tapAndAwaitStart(again, R.id.login_btn).getComponent().getClassName());
    }

    @Test
    public void registrationLogsInAndRefusesTheSamePhoneTwice() throws Exception {
        String phone = newPhone();
        RegisterActivity register = fillRegister(phone, "abc123", "abc123");
        Intent next = tapAndAwaitStart(register, R.id.register_btn);
        assertEquals(SetUserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, next.getStringExtra("nickName"));
        // A direct login with no error proves the screen really created the account on the server.
        assertNull(api("method=login&mobile=" + phone + "&password=abc123").get("error"));
        assertEquals("", PreferenceUtil.getString(register, "user_password", "x"));

        RegisterActivity twice = fillRegister(phone, "abc123", "abc123");
        // The second registration of the same phone must end in the server's message and start
        // nothing.
        assertEquals("该手机号已注册", tapAndAwaitToast(twice, R.id.register_btn));
        assertNull(shadowOf(twice).getNextStartedActivity());
    }

    @Test
    public void recoveryCodeSetsANewPassword() throws Exception {
        String phone = registered("abc123");
        RetrievePasswordActivity retrieve = Robolectric.setupActivity(RetrievePasswordActivity.class);
        type(retrieve, R.id.et_phone, phone);
        retrieve.findViewById(R.id.send_v).performClick();
        // One idle runs the first countdown tick, which shows "59s" and disables the send button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("59s", text(retrieve, R.id.send_v));
        assertFalse(retrieve.findViewById(R.id.send_v).isEnabled());
        // authCode is filled in from the backend's answer on a callback, so it is polled for
        // rather than read at once.
        assertTrue(TestBackend.await(() -> ReflectionHelpers.getField(retrieve, "authCode") != null));
        String code = ReflectionHelpers.getField(retrieve, "authCode");
        // Picks a code sure to differ from the real one: "000000" unless the real code is
        // "000000", then "111111".
        type(retrieve, R.id.et_auth_code, code.equals("000000") ? "111111" : "000000");
        type(retrieve, R.id.et_pwd, "newpass9");
        assertEquals("验证码不正确", tapAndAwaitToast(retrieve, R.id.btn_ok));

        type(retrieve, R.id.et_auth_code, code);
        retrieve.findViewById(R.id.btn_ok).performClick();
        // With the right code the screen finishes itself once the reset succeeds, which is what is
        // awaited.
        assertTrue(TestBackend.await(retrieve::isFinishing));
        assertNull(api("method=login&mobile=" + phone + "&password=newpass9").get("error"));
        // The old password must now be refused, showing the new one replaced it.
        assertEquals("密码错误", api("method=login&mobile=" + phone + "&password=abc123").get("error"));
    }

    @Test
    public void passwordsTravelInTheRequestBodyNotTheAddress() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // A /probe page records each request's method and raw query and answers with an error, so
        // every screen shows "probe" as its toast and nothing else happens.
        TestBackend.get().page("/probe", (exchange, params, files) -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + (query == null ? "" : query));
            BackendServer.sendJson(exchange, "{\"error\":\"probe\"}");
        });
        String address = Urls.address;
        // Points the shared base address at the probe; the finally block puts the old one back,
        // since later tests in the same JVM read it.
        Urls.address = TestBackend.get().host() + "probe?";
        try {
            LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
            type(login, R.id.login_telephone, "13800000000");
            type(login, R.id.login_password, "abc123");
            assertEquals("probe", tapAndAwaitToast(login, R.id.login_btn));
            assertEquals("probe", tapAndAwaitToast(fillRegister("13800000000", "abc123", "abc123"), R.id.register_btn));
            RetrievePasswordActivity retrieve = Robolectric.setupActivity(RetrievePasswordActivity.class);
            // Presetting authCode to the typed code lets the screen's own code check pass without
            // a send request, keeping the probe's count at three.
            ReflectionHelpers.setField(retrieve, "authCode", "123456");
            type(retrieve, R.id.et_phone, "13800000000");
            type(retrieve, R.id.et_auth_code, "123456");
            type(retrieve, R.id.et_pwd, "abc123");
            assertEquals("probe", tapAndAwaitToast(retrieve, R.id.btn_ok));
        } finally {
            Urls.address = address;
        }
        // Exactly three requests, each a POST with an empty query string, show none of the three
        // flows put the phone or password into the address.
        assertEquals(3, requests.size());
        for (String request : requests) {
            assertEquals("POST ", request);
        }
    }

    @Test
    public void wechatLoginFindsTheSameAccountNextTime() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // A first login through the layout_login_weixin button leads to SetUserInfoActivity and a
        // session whose gender the backend sets.
        assertEquals(SetUserInfoActivity.class.getName(),
                tapAndAwaitStart(login, R.id.layout_login_weixin).getComponent().getClassName());
        String userId = HkUserSession.getSession().getUserId();
        assertEquals("男", HkUserSession.getSession().getGender());

        // Only the session is cleared, so a second login through the same button must bring back
        // the same user id from the server.
        HkUserSession.setSession(null);
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        tapAndAwaitStart(again, R.id.layout_login_weixin);
        assertEquals(userId, HkUserSession.getSession().getUserId());
    }

    @Test
    public void taobaoCodeFromWebPageLogsIn() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.layout_login_taobao).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // Robolectric records a start-for-result in two lists; this drains the plain list too, so
        // the wait at the end sees only the start that follows the result.
        shadowOf(login).getNextStartedActivity();
        assertEquals(200, request.requestCode);
        assertTrue(request.intent.getStringExtra("url").startsWith(Urls.taobaoAuthorize + "?"));

        WebActivity web = Robolectric.buildActivity(WebActivity.class, request.intent).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        assertEquals(request.intent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        // The authorization page is fetched without following redirects so its Location header can
        // be handed to the web view's client, which must take the URL over and set RESULT_OK.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // The web screen's result is fed back to the login screen by hand, as Robolectric does not
        // deliver it between activities.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        assertTrue(TestBackend.await(() -> shadowOf(login).getNextStartedActivity() != null));
        assertEquals("taobao_standin_user", HkUserSession.sessionID);
        assertEquals("0", HkUserSession.getSession().getIsBindMobile());
    }

    @Test
    public void eyeButtonsShowAndHidePasswordsAndLetEveryLetterIn() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        checkEye(Robolectric.setupActivity(LoginActivity.class), R.id.login_password, R.id.button_pwd_visible);
        checkEye(register, R.id.register_pwd, R.id.button_pwd1_visible);
        checkEye(register, R.id.register_again_pwd, R.id.button_pwd2_visible);
        checkEye(Robolectric.setupActivity(RetrievePasswordActivity.class), R.id.et_pwd, R.id.button_pwd_visible);
    }

    @Test
    public void inputRulesAreCheckedBeforeAnyRequest() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Rows are phone, password, expected toast: empty phone, ten digits, a 12 prefix, empty
        // password, five characters, an underscore and seventeen characters.
        String[][] cases = {
                {"", "abc123", "请输入手机号"}, {"1380000000", "abc123", "手机号格式不正确"},
                {"12800000000", "abc123", "手机号格式不正确"}, {"13800000000", "", "请输入密码"},
                {"13800000000", "abc12", "密码为6到16位字母或数字"}, {"13800000000", "abc_123", "密码为6到16位字母或数字"},
                {"13800000000", "a1234567890123456", "密码为6到16位字母或数字"}};
        for (String[] c : cases) {
            type(login, R.id.login_telephone, c[0]);
            type(login, R.id.login_password, c[1]);
            login.findViewById(R.id.login_btn).performClick();
            // No wait is needed because these checks toast at once without a request; the message
            // names the failing row.
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // Matching phone and valid passwords that differ in the last character isolate the
        // mismatch check.
        fillRegister("13800000000", "abc123", "abc124").findViewById(R.id.register_btn).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        RetrievePasswordActivity retrieve = Robolectric.setupActivity(RetrievePasswordActivity.class);
        type(retrieve, R.id.et_phone, "2380000000");
        retrieve.findViewById(R.id.send_v).performClick();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        // A rejected phone leaves the send button enabled, so no countdown began.
        assertTrue(retrieve.findViewById(R.id.send_v).isEnabled());
    }

    @Test
    public void wrongPasswordOrUnknownPhoneShowsTheServerError() throws Exception {
        String phone = registered("abc123");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_telephone, phone);
        type(login, R.id.login_password, "abc124");
        // The server's error text reaches the toast unchanged, first for a wrong password, then
        // for a phone never registered.
        assertEquals("密码错误", tapAndAwaitToast(login, R.id.login_btn));
        type(login, R.id.login_telephone, newPhone());
        assertEquals("该手机号未注册", tapAndAwaitToast(login, R.id.login_btn));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login must not save a session id.
        assertEquals("", PreferenceUtil.getString(login, "sessionID", ""));
    }

    /**
     * Expects the first eye tap to reveal the field and the second to hide it again, typing a
     * letter in each state to show neither blocks input.
     */
    private static void checkEye(Activity activity, int field, int eye) {
        EditText password = activity.findViewById(field);
        activity.findViewById(eye).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        typeJ(password);
        activity.findViewById(eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        typeJ(password);
        // Traced from empty: "ab", then "abj" while visible, then "abjj" while hidden.
        assertEquals("abjj", password.getText().toString());
    }

    /** Enters a letter the way a soft keyboard does, through the field's input filters. */
    private static void typeJ(EditText field) {
        // Seeds "ab" only on the first call, so the second call adds one letter to what is already
        // there.
        if (field.length() == 0) {
            field.setText("ab");
        }
        // append goes through the Editable, which runs the field's input filters as keyboard input
        // would.
        field.getText().append("j");
    }

    private static RegisterActivity fillRegister(String phone, String password, String again) {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.register_phone, phone);
        type(register, R.id.register_pwd, password);
        type(register, R.id.register_again_pwd, again);
        return register;
    }

    private static Intent tapAndAwaitStart(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, since getNextStartedActivity
        // removes it from the list and a second call would return null.
        assertTrue(TestBackend.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }

    private static String tapAndAwaitToast(Activity activity, int id) throws Exception {
        // Clearing recorded toasts first keeps an earlier screen's toast from being taken as this
        // tap's answer.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        assertTrue(TestBackend.await(() -> ShadowToast.getLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String newPhone() {
        // nextInt(90000000) gives 0 to 89999999; adding 10000000 makes it always eight digits, so
        // the phone is eleven digits starting 137.
        return "137" + (10000000 + RANDOM.nextInt(90000000));
    }

    /** A phone account made through the backend's register method, as RegisterActivity calls it. */
    private static String registered(String password) throws Exception {
        String phone = newPhone();
        // Fails the calling test at once if the backend refuses the registration.
        assertNull(api("method=register&mobile=" + phone + "&password=" + password).get("error"));
        return phone;
    }

    private static JSONObject api(String query) throws Exception {
        // A plain GET from the test thread, outside any screen, so it blocks until the backend
        // answers and the body is parsed as JSON.
        Request request = new Request.Builder().url(Urls.address + query).build();
        return JSON.parseObject(new OkHttpClient().newCall(request).execute().body().string());
    }
}

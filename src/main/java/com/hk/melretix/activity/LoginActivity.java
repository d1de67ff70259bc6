/*
 * Runs a login screen with three routes (phone and password, WeChat through ShareSDK, and a Taobao
 * web authorization), each ending in a call to the app's server and then parserLogin. Phone login
 * validates the input, posts a "login" request and, when ApiUtil.getJSON yields an object, saves
 * the account number and calls parserLogin. WeChat login either reuses a valid cached
 * authorization or starts one whose result reaches platformActionListener; both paths call
 * thirdLogin, which sends a "register" GET. Taobao login opens WebActivity with request code 200,
 * takes the returned code in onActivityResult, exchanges it for an open_uid and passes that to
 * thirdLogin. parserLogin stores the session data and then returns, opens profile setup, or hands
 * off to sdsLogin when GVariable.haveSDS is set.
 */
package com.hk.melretix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.dialog.LoadingDialog;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.util.CheckString;
import com.hk.melretix.util.HLog;
import com.hk.melretix.util.SoftKeypadUtil;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.builder.PostBuilder;
import com.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    protected static final String TAG = "LoginActivity";

    private EditText login_telephone, login_password;
    private Button login_btn;
    private TextView forgetpass_text, register_text;

    private LinearLayout layout_login_weixin, layout_login_taobao;
    private ImageView button_pwd_visible;
    /**
     * True while the password field is masked; setPasswordCanSee flips it after applying the
     * opposite mode, so the first tap reveals the password.
     */
    private boolean isHidden = true;

    private Context mContext;
    /**
     * Cached in onCreate so onClick can read string resources without looking up Resources again.
     */
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        HkApplication.setStatus(this, true);

        res = this.getResources();
        mContext = this.getApplicationContext();

        login_telephone = (EditText) this.findViewById(R.id.login_telephone);
        login_password = (EditText) this.findViewById(R.id.login_password);

        login_btn = (Button) this.findViewById(R.id.login_btn);
        forgetpass_text = (TextView) this.findViewById(R.id.forgetpass_text);
        register_text = (TextView) this.findViewById(R.id.register_text);

        layout_login_weixin = (LinearLayout) this.findViewById(R.id.layout_login_weixin);
        layout_login_taobao = (LinearLayout) this.findViewById(R.id.layout_login_taobao);
        button_pwd_visible = (ImageView) this.findViewById(R.id.button_pwd_visible);

        // Every clickable view shares this activity as listener, and onClick tells them apart by
        // view id.
        login_btn.setOnClickListener(this);
        forgetpass_text.setOnClickListener(this);
        register_text.setOnClickListener(this);
        layout_login_weixin.setOnClickListener(this);
        layout_login_taobao.setOnClickListener(this);
        button_pwd_visible.setOnClickListener(this);

        // Runs after all findViewById calls, because it writes into login_telephone.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HLog.e(TAG, "onDestroy", "onDestroy");
    }

    /**
     * Prefills the phone field with the account that phoneLogin saved after the last successful
     * response; the empty default leaves the field blank on a first launch.
     */
    private void initView() {

        String tel = PreferenceUtil.getString(this, "user_account", "");
        PreferenceUtil.getString(this, "user_password", "");

        if (!TextUtils.isEmpty(tel)) {
            login_telephone.setText(tel);
            // Puts the cursor after the restored text; for an 11-digit number the selection index
            // is 11.
            login_telephone.setSelection(login_telephone.getText().length());
        }

        PreferenceUtil.getBoolean(this, "is_remember_pwd", true);
    }

    @Override
    public void onBackPressed() {
        // Calls the application's exitApp before the default back handling finishes this activity.
        HkApplication.getInstance().exitApp();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        new LoadingDialog(this, res.getString(R.string.loagining));

        // Each case matches one registered view id; any other id falls to the empty default.
        switch (v.getId()) {

            case R.id.button_back:
                HLog.e(TAG, "onClick", "button_back");
                this.finish();
                HkApplication.getInstance().exitApp();
                break;
            case R.id.button_pwd_visible:
                setPasswordCanSee();
                break;
            case R.id.login_btn: // 登录
                phoneLogin();
                break;

            case R.id.forgetpass_text: // 忘记密码
                Intent intent2 = new Intent(this, RetrievePasswordActivity.class);
                startActivity(intent2);
                break;

            case R.id.register_text: // 注册
                Intent intent3 = new Intent(this, RegisterActivity.class);
                startActivity(intent3);
                break;
            case R.id.layout_login_weixin:
                // authorize decides whether this WeChat platform object can log in straight away
                // or must first go through the SDK's authorization.
                Platform mWechat = ShareSDK.getPlatform(Wechat.NAME);
                authorize(mWechat);
                break;
            case R.id.layout_login_taobao:
                // Only opens the web page; the login continues in onActivityResult once
                // WebActivity returns for request code 200.
                queryTaoBaoCode();
                break;
            default:
                break;
        }
    }

    private void setPasswordCanSee() {

        if (isHidden) {
            // Reveals the password with a visible-password input type and the open-eye icon; the
            // else branch masks it with TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD and the
            // closed-eye icon.
            login_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            button_pwd_visible.setImageResource(R.mipmap.login_open);
            // Both branches apply the same allow-list after setInputType, so in either mode typing
            // stays limited to ASCII digits and letters.
            login_password.setKeyListener(DigitsKeyListener.getInstance(
                    "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        } else {
            login_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button_pwd_visible.setImageResource(R.mipmap.close_eye);
            login_password.setKeyListener(DigitsKeyListener.getInstance(
                    "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        }

        try {
            // Keeps the cursor at the end after the mode switch; an exception here is only
            // printed, so isHidden still flips below.
            login_password.setSelection(login_password.getText().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Flipped last, so it now describes the mode just applied: after a reveal it is false.
        isHidden = !isHidden;
    }

    //第三方登录
    private void authorize(Platform plat) {

        // A valid cached authorization with a non-null user id lets the login go ahead at once
        // with the profile from the platform's local db; in every other case control falls through
        // to a fresh authorization.
        if (plat.isAuthValid()) {
            String userId = plat.getDb().getUserId();
            if (userId != null) {
                String platForm = null;
                String gender = plat.getDb().getUserGender();
                // For WeChat, a non-empty gender that contains "m" becomes "男" and anything else,
                // including null, becomes "女" (for example "m" gives 男, "f" or null gives 女);
                // other platforms keep the raw gender and a null platForm.
                if (plat.getName().contains("Wechat")) {
                    platForm = "WEIXIN";
                    if (!TextUtils.isEmpty(gender) && gender.contains("m")) {
                        gender = "男";
                    } else {
                        gender = "女";
                    }
                }
                // Final copies let the anonymous Runnable below capture these values.
                final String username = userId;
                final String nickName = plat.getDb().getUserName();
                final String userImg = plat.getDb().getUserIcon();
                final String loginGender = gender;
                final String loginPlatForm = platForm;
                HLog.e(TAG, "authorize/", "username=" + username);
                HLog.e(TAG, "authorize/", "nickName=" + nickName);
                HLog.e(TAG, "authorize/", "userImg=" + userImg);
                HLog.e(TAG, "authorize/", "gender=" + gender);
                HLog.e(TAG, "authorize/", "platForm=" + platForm);

                // runOnUiThread runs the task at once when the caller is already on the UI thread,
                // as it is when reached from onClick, so thirdLogin's dialog is created there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thirdLogin(username, nickName, loginGender, userImg, loginPlatForm);
                    }
                });

                // Returning here skips the re-authorization below.
                return;
            }
        }
        // The listener is attached before showUser starts the request, so its onComplete receives
        // the result.
        plat.setPlatformActionListener(platformActionListener);
        plat.SSOSetting(true);
        plat.showUser(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //requestCode=100,说明是在MainActivity中跳转的，这里要销毁自己
        HLog.e(TAG, "onActivityResult", "requestCode=" + requestCode + "  ,resultCode=" + resultCode);
        if (requestCode == 100) {
            this.finish();
        }

        // Only a RESULT_OK return for request 200 (the Taobao page) is used: its "code" extra is
        // exchanged for an account id.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 200:
                    String code = data.getStringExtra("code");
                    queryAccessToken(code);
                    break;
            }
        }

    }

    // 手机登录
    private void phoneLogin() {

        // Checks run in order: empty phone, phone format, empty password, password rule. The first
        // check that fails shows its toast and returns before any dialog or request.
        final String phone = login_telephone.getText().toString();
        final String password = login_password.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            HLog.toastShort(LoginActivity.this, this.getResources().getString(R.string.input_phone_null));
            return;
        } else if (!CheckString.isMobileNO(phone)) {
            HLog.toastShort(LoginActivity.this, this.getResources().getString(R.string.input_phone_error));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            HLog.toastShort(LoginActivity.this, this.getResources().getString(R.string.input_pwd_null));
            return;
        } else if (!CheckString.password(password)) {
            HLog.toastShort(LoginActivity.this, this.getResources().getString(R.string.input_pwd_error));
            return;
        }

        // The dialog is shown only while the activity is not finishing, so a closing activity gets
        // no new window.
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loagining));

        if (!this.isFinishing()) {
            loadingDialog.show();
        }

        // These three parameters and the tag are the same as in thirdLogin; tagging with this
        // activity groups the request under it in OkHttpUtils.
        PostBuilder builder = OkHttpUtils.post(Urls.address);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        builder.tag(this);

        // "method" picks the server operation; thirdLogin sends "register" to the same address.
        builder.addParams("method", "login");
        builder.addParams("mobile", phone);
        builder.addParams("password", password);

        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // Only the path is logged
                HLog.e(TAG, "phoneLogin/onBefore", "request=" + request.url().encodedPath());
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "phoneLogin/onResponse", "response=" + response);

                // The dialog is closed before parsing, so it goes away even when the response is
                // rejected.
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();

                }
                // A null result from ApiUtil.getJSON skips saving and navigation, which leaves the
                // user on this screen.
                JSONObject result = ApiUtil.getJSON(LoginActivity.this, response);

                if (result != null) {
                    // 保存账号，密码不保存
                    PreferenceUtil.setString(LoginActivity.this, "user_account", phone);
                    PreferenceUtil.setString(LoginActivity.this, "user_password", "");
                    // The phone number is passed as the sessionID that parserLogin persists.
                    parserLogin(result, phone);
                }

            }

            @Override
            public void onError(Call call, Exception e, int id) {

                // A transport failure closes the dialog, shows the network-failure toast and logs
                // the exception when there is one.
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(LoginActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "phoneLogin/", "onError=" + e.toString());
                }
            }
        });

    }

    //登录之后处理
    private void parserLogin(JSONObject result, String sessionID) {

        // parserUserInfo runs first, then the HkUserSession values are read below; sessionID and
        // the raw JSON are kept in preferences for later use.
        ApiUtil.parserUserInfo(result, sessionID);

        PreferenceUtil.setString(LoginActivity.this, "sessionID", sessionID);
        PreferenceUtil.setString(LoginActivity.this, "user_info", result.toString());

        // Without SDS, an empty birthday sends the user to SetUserInfoActivity with the nickname
        // and image, and otherwise the activity returns RESULT_OK to its caller. With SDS,
        // sdsLogin decides where to go next.
        if (!GVariable.haveSDS) {
            if(TextUtils.isEmpty(HkUserSession.getSession().getBirthday())) {
                Intent intent = new Intent(LoginActivity.this, SetUserInfoActivity.class);
                intent.putExtra("nickName", HkUserSession.getSession().getNickName());
                intent.putExtra("userImg", HkUserSession.getSession().getUserImg());
                startActivity(intent);
                this.finish();
            } else {
                setResult(RESULT_OK);
                this.finish();
            }
        } else {
            sdsLogin();
        }
    }

    /**
     * Receives the result of the showUser call in authorize; only onComplete carries on with the
     * login.
     */
    private PlatformActionListener platformActionListener = new PlatformActionListener() {

        @Override
        public void onError(Platform plat, int action, Throwable t) {
        }

        @Override
        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
            HLog.i(TAG, "PlatformActionListener", "onComplete");

            // Gender starts as "男" and is replaced only for WeChat, so a non-WeChat result would
            // keep this default, unlike the cached path in authorize.
            String gender = "男";
            String platForm = null;
            if (plat.getName().contains("Wechat")) {
                platForm = "WEIXIN";
                String userGender = plat.getDb().getUserGender();
                if (!TextUtils.isEmpty(userGender) && userGender.contains("m")) {
                    gender = "男";
                } else {
                    gender = "女";
                }
            }

            // A platform other than WeChat leaves platForm null, which ends with an error toast
            // and no server call; the UI work goes through runOnUiThread whatever thread the SDK
            // calls back on.
            if (TextUtils.isEmpty(platForm)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       HLog.toastShort(LoginActivity.this, getResources().getString(R.string.threaderror));
                    }
                });
            } else {
                final String username = plat.getDb().getUserId();
                final String nickName = plat.getDb().getUserName();
                final String userImg = plat.getDb().getUserIcon();
                final String loginGender = gender;
                final String loginPlatForm = platForm;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thirdLogin(username, nickName, loginGender, userImg, loginPlatForm);
                    }
                });

            }

        }

        @Override
        public void onCancel(Platform plat, int action) {
        }
    };

    // 第三方登录
    private void thirdLogin(final String username, final String nickName, final String gender, final String userImg, final String platForm) {

        // Reached from both WeChat paths and from queryAccessToken for Taobao; each uses the same
        // dialog and request pattern as phoneLogin.
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loagining));

        if (!this.isFinishing()) {
            loadingDialog.show();
        }

        GetBuilder builder = OkHttpUtils.get(Urls.address);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        builder.tag(this);

        // Third-party accounts always go through the "register" operation, and its response is
        // handled exactly like a phone login.
        builder.addParams("method", "register");
        // Optional fields are sent only when present. The Taobao path passes nulls, so it sends
        // only username and platForm "TAOBAO" besides the common parameters.
        if (!TextUtils.isEmpty(username)) {
            builder.addParams("username", username);
        }
        if (!TextUtils.isEmpty(nickName)) {
            builder.addParams("nickName", nickName);
        }
        if (!TextUtils.isEmpty(gender)) {
            builder.addParams("gender", gender);
        }
        // An image value needs more than 5 characters: a 5-character string is dropped and a
        // 6-character one is sent.
        if (userImg != null && userImg.length() > 5) {
            builder.addParams("userImg", userImg);
        }
        if (!TextUtils.isEmpty(platForm)) {
            builder.addParams("platForm", platForm);
        }
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(String response, int id) {

                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }

                JSONObject result = ApiUtil.getJSON(LoginActivity.this, response);

                if (result != null) {
                    // The third-party user id, not a phone number, becomes the stored sessionID
                    // here.
                    parserLogin(result, username);
                }

            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(LoginActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "thirdLogin/", "e=" + e.toString());
                }
            }
        });
    }

    // 打开淘宝授权页，授权码在onActivityResult中返回
    private void queryTaoBaoCode() {

        // Builds the authorization query as name=value pairs joined by "&", with response_type set
        // to code; the values are appended without URL encoding.
        StringBuffer sbRequest = new StringBuffer();
        sbRequest.append("response_type=").append("code");
        sbRequest.append("&");
        sbRequest.append("client_id=").append("YOUR_TAOBAO_APP_KEY");
        sbRequest.append("&");
        sbRequest.append("redirect_uri=").append("http://www.baidu.com");
        sbRequest.append("&");
        sbRequest.append("state=").append("1212");
        sbRequest.append("&");
        sbRequest.append("view=").append("wap");


        String url = Urls.taobaoAuthorize + "?" + sbRequest.toString();

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);

        // Request code 200 is the one onActivityResult checks before reading the returned code.
        startActivityForResult(intent, 200);
    }

    /**
     * Exchanges the authorization code for an account id using the authorization_code grant, then
     * logs in through thirdLogin.
     */
    private void queryAccessToken(String code) {

        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loagining));

        if (!this.isFinishing()) {
            loadingDialog.show();
        }

        PostBuilder builder = OkHttpUtils.post(Urls.taobaoToken);
        builder.tag(this);
        builder.addParams("code", code);
        builder.addParams("grant_type", "authorization_code");
        builder.addParams("client_id", "YOUR_TAOBAO_APP_KEY");
        builder.addParams("client_secret", "YOUR_TAOBAO_APP_SECRET");
        builder.addParams("redirect_uri", "http://www.baidu.com");
        builder.addParams("state", "200");
        builder.addParams("view", "wap");

        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "queryAccessToken/", "request=" + request.url());
            }

            @Override
            public void onResponse(String response, int id) {

                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                // An empty response, a missing open_uid and a JSON parse error all end with the
                // same failure toast and no login.
                if (TextUtils.isEmpty(response)) {
                    HLog.toastShort(LoginActivity.this, "授权失败");
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(response);
                    String open_uid = obj.optString("open_uid");
                    if (TextUtils.isEmpty(open_uid)) {
                        HLog.toastShort(LoginActivity.this, "授权失败");
                        return;
                    }
                    // Only open_uid is known here, so the nickname, gender and image arguments are
                    // null.
                    thirdLogin(open_uid, null, null, null, "TAOBAO");
                } catch (JSONException e) {
                    e.printStackTrace();
                    HLog.toastShort(LoginActivity.this, "授权失败");
                }

            }

            @Override
            public void onError(Call call, Exception e, int id) {

                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(LoginActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "queryAccessToken/", "onError=" + e.toString());
                }
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN SoftKeypadUtil checks the focused view against the touch and may
        // hide the keyboard; the event is then always passed on so normal touch handling
        // continues.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (SoftKeypadUtil.isShouldHideKeyboard(v, ev)) {
                SoftKeypadUtil.hideKeyboard(this, v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 阿里Sds账号登录
     */
    public void sdsLogin() {

        // When the Alink account is already logged in, this branch only logs its details.
        // Otherwise login runs with a callback that navigates on success.
        if(AlinkLoginBusiness.getInstance().isLogin()) {

            HLog.w(TAG, "accountLogin", "nick=" + AlinkLoginBusiness.getInstance().getNickName());
            HLog.w(TAG, "accountLogin", "openSid=" + AlinkLoginBusiness.getInstance().getSessionID());
            HLog.w(TAG, "accountLogin", "userid=" + AlinkLoginBusiness.getInstance().getUserID());
            HLog.w(TAG, "accountLogin", "getAvatarUrl=" + AlinkLoginBusiness.getInstance().getAvatarUrl());
        } else {
            AlinkLoginBusiness.getInstance().login(LoginActivity.this, new IAlinkLoginCallback() {

                @Override
                public void onSuccess() {
                    HLog.i(TAG, "accountLogin", "SDS账号登录成功");

                    String tbSid = AlinkLoginBusiness.getInstance().getSessionID();
                    String tbUserId = AlinkLoginBusiness.getInstance().getUserID();
                    String nick = AlinkLoginBusiness.getInstance().getNickName();
                    String avatarUrl = AlinkLoginBusiness.getInstance().getAvatarUrl();
                    HLog.i(TAG, "accountLogin", "nick=" + nick);
                    HLog.i(TAG, "accountLogin", "openSid=" + tbSid);
                    HLog.i(TAG, "accountLogin", "userid=" + tbUserId);
                    HLog.i(TAG, "accountLogin", "getAvatarUrl=" + avatarUrl);

                    // The same birthday check as parserLogin sends an incomplete profile to
                    // SetUserInfoActivity; a complete one goes to MainActivity.
                    if(TextUtils.isEmpty(HkUserSession.getSession().getBirthday())) {
                        Intent intent = new Intent(LoginActivity.this, SetUserInfoActivity.class);
                        intent.putExtra("nickName", HkUserSession.getSession().getNickName());
                        intent.putExtra("userImg", HkUserSession.getSession().getUserImg());
                        LoginActivity.this.startActivity(intent);
                        LoginActivity.this.finish();
                    } else {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // Request code 100 is the one onActivityResult treats as a signal to
                        // finish this activity; the finish call here ends it in any case.
                        startActivityForResult(intent, 100);
                        LoginActivity.this.finish();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    // A failure only shows a toast, so the user stays on the login screen and can
                    // try again.
                    Toast.makeText(LoginActivity.this, "SDS账号登录失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

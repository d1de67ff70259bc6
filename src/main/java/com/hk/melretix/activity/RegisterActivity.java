/*
 * Runs the account registration screen: it checks the phone number and the two password entries,
 * posts a "register" request, and routes the user on after a successful reply. A tap on the
 * register button goes through register(), then the HTTP callback, then parserRegister(), and,
 * when GVariable.haveSDS is set, sdsLogin(). Whichever path is taken, the next screen depends on
 * whether the shared HkUserSession has a birthday: SetUserInfoActivity when it is empty,
 * MainActivity otherwise. Touches outside the focused EditText hide the soft keyboard, and two eye
 * icons switch each password field between masked and plain text.
 */
package com.hk.melretix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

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
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.PostBuilder;
import com.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "RegisterActivity";
    private EditText register_phone;
    private EditText register_pwd;//输入密码
    private EditText register_again_pwd;//再次输入密码
    private ImageView button_back;
    private Boolean mIsShow = false;
    private Button register_btn;

    private ImageView button_pwd1_visible;
    /**
     * True while the first password field is masked; setPassword1CanSee() flips it after every
     * toggle, so it always matches the icon shown.
     */
    private boolean isHidden1 = true;

    private ImageView button_pwd2_visible;
    /**
     * Same role as isHidden1, but for the confirm-password field.
     */
    private boolean isHidde2 = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        HkApplication.setStatus(this,true);
        // Each view that gets this activity as its click listener has a matching case in
        // onClick().
        button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        register_phone = (EditText) findViewById(R.id.register_phone);
        register_pwd = (EditText) findViewById(R.id.register_pwd);
        register_again_pwd = (EditText) findViewById(R.id.register_again_pwd);
        register_btn = (Button) findViewById(R.id.register_btn);
        register_btn.setOnClickListener(this);
        button_pwd1_visible = (ImageView)findViewById(R.id.button_pwd1_visible);
        button_pwd1_visible.setOnClickListener(this);
        button_pwd2_visible = (ImageView)findViewById(R.id.button_pwd2_visible);
        button_pwd2_visible.setOnClickListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Sends each click to its handler by view id; ids without a case are ignored.
        int id = v.getId();
        switch (id){
            case R.id.button_back:
                // Returns RESULT_OK with an empty Intent, so the caller only learns that the
                // screen closed.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.button_pwd1_visible:
                setPassword1CanSee();
                break;
            case R.id.button_pwd2_visible:
                setPassword2CanSee();
                break;
            case R.id.register_btn:
                register();
                break;
            default:
                break;
        }
    }

    /**
     * Switches the password field between plain and masked text, using isHidden1 to pick the
     * direction and swapping the eye icon to match.
     */
    private void setPassword1CanSee() {
        if (isHidden1) {
            //密码可见
            register_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            button_pwd1_visible.setImageResource(R.mipmap.login_open);
            // Both branches install the same listener, so the field accepts only ASCII letters and
            // digits whether or not it is masked.
            register_pwd.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        } else {
            //密码不可见
            register_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button_pwd1_visible.setImageResource(R.mipmap.close_eye);
            register_pwd.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        }
        // Puts the cursor back at the end of the text after the input-type change; an exception
        // here is only printed, so the flag below still flips.
        try {
            register_pwd.setSelection(register_pwd.getText().length());
        }catch (Exception e){
            e.printStackTrace();
        }
        isHidden1 = !isHidden1;
    }

    /**
     * Works like setPassword1CanSee() for the confirm field, except that no key listener is set
     * here.
     */
    private void setPassword2CanSee() {
        if (isHidde2) {
            //密码可见
            register_again_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            button_pwd2_visible.setImageResource(R.mipmap.login_open);
        } else {
            //密码不可见
            register_again_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button_pwd2_visible.setImageResource(R.mipmap.close_eye);
        }
        try {
            register_again_pwd.setSelection(register_again_pwd.getText().length());
        }catch (Exception e){
            e.printStackTrace();
        }
        isHidde2 = !isHidde2;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and the event is always passed on to super, so the tap
        // still reaches its target after the keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时没必要隐藏
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Compares the touch point with the focused EditText's window bounds. For example, a field
        // at (40,200) sized 300x60 covers x 40..340 and y 200..260: a tap at (100,230) keeps the
        // keyboard, and a tap at (100,400) hides it.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // The comparisons are strict, so a tap exactly on the field's edge counts as outside
            // and hides the keyboard.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        // Nothing is focused, or the focus is not an EditText, so the keyboard is left alone.
        return false;
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     */
    private void hideKeyboard(IBinder token) {
        // A view that is not attached to a window has no token, so the keyboard is left as it is.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Checks run in a fixed order: phone present, phone format, password present, password format,
     * then the confirmation. The first one that fails shows its toast and stops, so no request is
     * sent.
     */
    private void register() {
        final String phone = register_phone.getText().toString();
        final String password = register_pwd.getText().toString();
        String pwdAgain = register_again_pwd.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_null));
            return;
        }
        if (!CheckString.isMobileNO(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            HLog.toastShort(this, getResources().getString(R.string.input_pwd_null));
            return;
        }
        if (!CheckString.password(password)) {
            HLog.toastShort(this, getResources().getString(R.string.input_pwd_error));
            return;
        }
        // An empty confirmation and a mismatched one both get the same "different" message.
        if (TextUtils.isEmpty(pwdAgain) || !password.equals(pwdAgain)) {
            HLog.toastShort(this, getResources().getString(R.string.input_pwd_different));
            return;
        }
        // The dialog is shown only while the activity is not finishing; both callbacks cancel it
        // only if it is showing.
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.registering));
        if (!isFinishing()) {
            loadingDialog.show();
        }
        // The first four parameters are the common request envelope; "method" then picks the
        // server action, here registration with the mobile and password.
        PostBuilder builder = OkHttpUtils.post(Urls.address);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        // Tags the request with this activity so the HTTP layer can link it to this screen.
        builder.tag(this);
        // 开始构造你的Api请求
        builder.addParams("method", "register");
        builder.addParams("mobile", phone);
        builder.addParams("password", password);
        builder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int requestId) {
                HLog.e(TAG, "register/onResponse", "response=" + response);
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                // 解析返回标准数据
                JSONObject result = ApiUtil.getJSON(RegisterActivity.this, response);
                if (result != null) {
                    PreferenceUtil.setString(RegisterActivity.this, "user_account", phone);
                    // Only the phone number is kept as the account; the saved password is set to
                    // an empty string.
                    PreferenceUtil.setString(RegisterActivity.this, "user_password", "");
                    parserRegister(result, phone);
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(RegisterActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "register/onError", "e=" + e.toString());
                }
            }
        });
    }
    /**
     * The caller passes the phone number as sessionID, so the value saved under "sessionID" is the
     * mobile number. The full reply JSON is also stored under "user_info".
     */
    private void parserRegister(JSONObject result, String sessionID) {
        ApiUtil.parserUserInfo(result, sessionID);
        PreferenceUtil.setString(RegisterActivity.this, "sessionID", sessionID);
        PreferenceUtil.setString(RegisterActivity.this, "user_info", result.toString());
        // Without SDS, routing happens here straight away. With SDS, routing waits for the
        // sdsLogin() callback.
        if (!GVariable.haveSDS) {
            // An empty birthday in the session filled by ApiUtil.parserUserInfo means the profile
            // is incomplete, so the user is sent to SetUserInfoActivity with the current nickname
            // and image.
            if (TextUtils.isEmpty(HkUserSession.getSession().getBirthday())){
                Intent intent = new Intent(this, SetUserInfoActivity.class);
                intent.putExtra("nickName", HkUserSession.getSession().getNickName());
                intent.putExtra("userImg", HkUserSession.getSession().getUserImg());
                startActivity(intent);
                finish();
            }else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            sdsLogin();
        }
    }

    /**
     * sds登录
     */
    public void sdsLogin() {
        // If the Alink login is already active, this only toasts and logs; it starts no activity
        // and does not finish this screen.
        if (AlinkLoginBusiness.getInstance().isLogin()) {
            Toast.makeText(this, "SDS账号已登录", Toast.LENGTH_SHORT).show();
            HLog.w(TAG,"accountLogin","nick=" + AlinkLoginBusiness.getInstance().getNickName());
            // Logs only whether a session id exists, masking any non-empty id as "***".
            HLog.w(TAG,"accountLogin","openSid=" + (TextUtils.isEmpty(AlinkLoginBusiness.getInstance().getSessionID()) ? "" : "***"));
            HLog.w(TAG,"accountLogin","userid=" + AlinkLoginBusiness.getInstance().getUserID());
            HLog.w(TAG,"accountLogin","getAvatarUrl=" + AlinkLoginBusiness.getInstance().getAvatarUrl());
        } else {
            // On success this makes the same birthday-based choice as parserRegister(). On failure
            // it only toasts, and the user stays on this screen.
            AlinkLoginBusiness.getInstance().login(this, new IAlinkLoginCallback() {
                @Override
                public void onSuccess() {
                    HLog.i(TAG,"accountLogin","SDS账号登录成功");
                    String tbSid = AlinkLoginBusiness.getInstance().getSessionID();
                    String tbUserId = AlinkLoginBusiness.getInstance().getUserID();
                    String nick = AlinkLoginBusiness.getInstance().getNickName();
                    String avatarUrl = AlinkLoginBusiness.getInstance().getAvatarUrl();

                    HLog.i(TAG,"accountLogin","nick=" + nick);
                    // 会话ID不写入日志
                    HLog.i(TAG,"accountLogin","openSid=" + (TextUtils.isEmpty(tbSid) ? "" : "***"));
                    HLog.i(TAG,"accountLogin","userid=" + tbUserId);
                    HLog.i(TAG,"accountLogin","getAvatarUrl=" + avatarUrl);
                    if (TextUtils.isEmpty(HkUserSession.getSession().getBirthday())){
                        Intent intent = new Intent(RegisterActivity.this, SetUserInfoActivity.class);
                        intent.putExtra("nickName", HkUserSession.getSession().getNickName());
                        intent.putExtra("userImg", HkUserSession.getSession().getUserImg());
                        startActivity(intent);
                        finish();
                    }else {
                        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    Toast.makeText(RegisterActivity.this, "SDS账号登录失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}

/*
 * Lets a user reset a forgotten password by SMS code. A tap on the send button passes the phone
 * number to getAuthCode(), which starts a 60-second countdown on the button and requests an SMS;
 * the "info" field of the reply is stored in authCode. retrievePassword() then checks the phone,
 * requires the typed code to equal that stored value, checks the new password, and posts a
 * "forgotPassword" request, closing the screen on success. The countdown Handler and both network
 * callbacks share timeSpan, and onDestroy() removes any pending tick.
 */
package com.hk.melretix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.dialog.LoadingDialog;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.util.CheckString;
import com.hk.melretix.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.builder.PostBuilder;
import com.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

/**
 *  找回密码
 */
public class RetrievePasswordActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = RetrievePasswordActivity.class.getSimpleName();
    private EditText et_phone;
    private EditText et_auth_code;
    private EditText et_pwd;
    private Button btn_ok;
    private TextView send_v;
    private ImageView button_pwd_visible;
    /**
     * True while the new-password field is masked; it is flipped after every toggle.
     */
    private boolean isHidden = true;

    /**
     * Seconds left before the send button is enabled again; it is decremented by the Handler and
     * set to 0 by the network callbacks to end the countdown early.
     */
    private int timeSpan;
    /**
     * Holds the "info" value from the SMS reply; it stays null until a request succeeds.
     */
    private String authCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        HkApplication.setStatus(this,true);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        send_v = (TextView)findViewById(R.id.send_v);
        send_v.setOnClickListener(this);
        et_phone = (EditText)findViewById(R.id.et_phone);
        et_auth_code = (EditText)findViewById(R.id.et_auth_code);
        et_pwd = (EditText)findViewById(R.id.et_pwd);
        btn_ok = (Button)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        button_pwd_visible = (ImageView)findViewById(R.id.button_pwd_visible);
        button_pwd_visible.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Sends each click to its handler by view id.
        switch (v.getId()){
            case R.id.button_back:
                finish();
                break;
            case R.id.send_v:
                getAuthCode();
                break;
            case R.id.button_pwd_visible:
                setPasswordCanSee();
                break;
            case R.id.btn_ok:
                retrievePassword();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes any queued countdown tick so handleMessage() cannot update the view after the
        // activity is destroyed.
        handler.removeMessages(1);
        super.onDestroy();
    }
    /**
     * Each message is one tick. For example, timeSpan 60 becomes 59, the button shows "59s" in
     * gray and the next tick is queued for 1 s later. When a tick brings it to 0 or below, it is
     * clamped to 0 and the blue, enabled send label comes back.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timeSpan--;
            if (timeSpan <= 0) {
                timeSpan = 0;
                send_v.setEnabled(true);
                send_v.setText(getString(R.string.sendvir));
                send_v.setTextColor(getResources()
                        .getColor(R.color.blue_text));
            } else {
                // Each tick queues the next one, so the countdown keeps running until timeSpan
                // reaches 0.
                handler.sendEmptyMessageDelayed(1, 1000);
                send_v.setText(timeSpan + "s");
                send_v.setTextColor(getResources()
                        .getColor(R.color.gray_9));
            }
        }
    };
    /**
     * Toggles the new-password field between plain and masked text; both branches limit input to
     * ASCII letters and digits.
     */
    private void setPasswordCanSee() {
        if (isHidden) {
            //密码可见
            et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            button_pwd_visible.setImageResource(R.mipmap.login_open);
            et_pwd.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        } else {
            //密码不可见
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button_pwd_visible.setImageResource(R.mipmap.close_eye);
            et_pwd.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        }
        try {
            et_pwd.setSelection(et_pwd.getText().length());
        }catch (Exception e){
            e.printStackTrace();
        }
        isHidden = !isHidden;
    }
    // 获取验证码
    private void getAuthCode() {
        // The phone number must be present and valid before the countdown starts or a request is
        // sent.
        String phone = et_phone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_null));
            return;
        }
        if (!CheckString.isMobileNO(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
            return;
        }
        // The button is disabled and the countdown started before the request goes out, so repeat
        // taps are blocked even while the reply is pending.
        timeSpan = 60;
        send_v.setEnabled(false);
        handler.sendEmptyMessage(1);
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        builder.tag(this);
        builder.addParams("method", "sendSmsForgotPassword");
        builder.addParams("mobile", phone);
        builder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int requestId) {
                JSONObject result = ApiUtil.getJSON(RetrievePasswordActivity.this, response);
                // A null result ends the countdown: the next tick takes timeSpan to -1, clamps it
                // to 0 and enables the button again.
                if (result == null) {
                    timeSpan = 0;
                } else {
                    HLog.e(TAG, "getAuthCode/onResponse", "result=" + result);
                    // The stored value is what retrievePassword() later compares with the user's
                    // input.
                    authCode = result.optString("info");
                }

            }
            @Override
            public void onError(Call call, Exception e, int id) {
                // A network error also ends the countdown at the next tick, so the user can try
                // again.
                timeSpan = 0;
                HLog.toastShort(RetrievePasswordActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "getAuthCode/onError", "e=" + e.toString());
                }
            }
        });
    }
    private void retrievePassword() {
        final String phone = et_phone.getText().toString();
        // This local variable hides the field; the comparison below uses this.authCode to reach
        // the stored value.
        String authCode = et_auth_code.getText().toString();
        String password = et_pwd.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_null));
            return;
        }
        if (!CheckString.isMobileNO(phone)) {
            HLog.toastShort(this, getResources().getString(R.string.input_phone_error));
            return;
        }
        if (TextUtils.isEmpty(authCode)) {
            HLog.toastShort(this, getResources().getString(R.string.input_auth_code));
            return;
        }
        // Fails if no code has been received yet or if the typed code does not match exactly, so
        // the reset can only go ahead after a successful getAuthCode().
        if (TextUtils.isEmpty(this.authCode) || !authCode.equals(this.authCode)) {
            HLog.toastShort(this, getResources().getString(R.string.input_authcode_error));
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
        // The dialog is shown only if the activity is not finishing, and it is cancelled in both
        // callbacks.
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loading));
        if (!isFinishing()) {
            loadingDialog.show();
        }
        PostBuilder builder = OkHttpUtils.post(Urls.address);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        builder.tag(this);
        // 开始构造你的Api请求
        builder.addParams("method", "forgotPassword");
        builder.addParams("mobile", phone);
        builder.addParams("password", password);
        // The typed code is sent as well, together with the mobile number and new password.
        builder.addParams("code", authCode);
        builder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int requestId) {
                HLog.e(TAG, "retrievePassword/onResponse", "response=" + response);
                if (loadingDialog.isShowing()){
                    loadingDialog.cancel();
                }
                // 解析返回标准数据
                JSONObject result = ApiUtil.getJSON(RetrievePasswordActivity.this, response);
                if (result != null) {
                    //取info中的内容
                    String info = result.optString("info");
                    HLog.toastShort(RetrievePasswordActivity.this,info);
                    finish();
                }
            }
            @Override
            public void onError(Call call, Exception e,int id) {
                if (loadingDialog.isShowing()){
                    loadingDialog.cancel();
                }
                // On error the screen stays open with the fields kept, so the user can send again.
                HLog.toastShort(RetrievePasswordActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "retrievePassword/onError", "e=" + e.toString());
                }
            }
        });
    }
}

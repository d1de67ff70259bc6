/*
 * Settings screen for the signed-in user. It shows the avatar, nickname and health-bean count from
 * HkUserSession, and sends each row tap to another activity, a web page, the app market, device
 * unbinding or logout. onCreate wires each clickable view to the single onClick switch, keeps the
 * user id for later push cleanup and starts a server query that can mark the feedback row with
 * "new". onResume refreshes the profile views each time the screen comes back. Logout clears the
 * push alias, the stored session preferences and the in-memory session, opens LoginActivity and
 * returns RESULT_OK with a logout extra before finishing.
 */
package com.hk.melretix.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.sds.MTopApiHelper;
import com.hk.melretix.util.HLog;
import com.hk.melretix.view.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener: each view registered in onCreate is dispatched by its id in
 * onClick.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SettingActivity";
    private RoundImageView user_photo;
    private TextView user_name;
    private TextView health_bean;
    private TextView flag_feedback;
    /**
     * Filled once in onCreate from the session and read only by stopPush. The empty default makes
     * stopPush fall back to its sequence of 1000.
     */
    private String userId="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBlackBar(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        HkApplication.setStatus(this,true);
        //返回按钮
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        //用户头像昵称
        user_photo = (RoundImageView) findViewById(R.id.user_photo);
        user_name = (TextView) findViewById(R.id.user_name);
        //标志
        flag_feedback = (TextView) findViewById(R.id.flag_feedback);
        //健康豆
        health_bean = (TextView) findViewById(R.id.health_bean);
        //编辑资料
        TextView button_edit_info = (TextView) findViewById(R.id.button_edit_info);
        //解绑设备
        RelativeLayout layout_unbing_device = (RelativeLayout) findViewById(R.id.layout_unbing_device);
        //消息设置
        RelativeLayout layout_message = (RelativeLayout) findViewById(R.id.layout_message);
        //使用说明
        RelativeLayout layout_instructions = (RelativeLayout) findViewById(R.id.layout_instructions);
        //意见反馈
        RelativeLayout layout_feedback = (RelativeLayout) findViewById(R.id.layout_feedback);
        //关于我们
        RelativeLayout layout_about_us = (RelativeLayout) findViewById(R.id.layout_about_us);
        //系统通知
        RelativeLayout layout_system_msg = (RelativeLayout) findViewById(R.id.layout_system_msg);
        //应用评分
        RelativeLayout layout_grade = (RelativeLayout)findViewById(R.id.layout_grade);
        //健康豆
        LinearLayout layout_health_bean = (LinearLayout) findViewById(R.id.layout_health_bean);
        //退出按钮
        Button button_logout = (Button) findViewById(R.id.button_logout);
        //设置监听
        layout_unbing_device.setOnClickListener(this);
        button_edit_info.setOnClickListener(this);
        layout_message.setOnClickListener(this);
        layout_instructions.setOnClickListener(this);
        layout_feedback.setOnClickListener(this);
        layout_about_us.setOnClickListener(this);
        layout_system_msg.setOnClickListener(this);
        layout_grade.setOnClickListener(this);
        button_logout.setOnClickListener(this);
        layout_health_bean.setOnClickListener(this);

        //当前用户id，注销推送别名时使用
        userId = HkUserSession.getSession().getUserId();
        //从服务端获取消息
        checkNewMessage();
    }

    @Override
    protected void onResume() {
        //更新页面显示信息
        updateUI();
        super.onResume();
    }

    /**
     * 更新页面显示信息
     */
    private void updateUI() {
        // With no session the views keep what they already show. Each field is read again from the
        // session on every call rather than cached.
        if (HkUserSession.getSession() != null) {
            //设置头像昵称
            if (!TextUtils.isEmpty(HkUserSession.getSession().getUserImg())) {
                ImageLoader.getInstance().displayImage(HkUserSession.getSession().getUserImg(), user_photo, HkApplication.options(R.mipmap.user_default_photo));
            }
            user_name.setText(HkUserSession.getSession().getNickName());
            //设置健康豆
            health_bean.setText(HkUserSession.getSession().getHealthBean());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            // Each of the three web rows builds its URL by appending a fixed page path to
            // Urls.host and passes it to WebActivity under the "url" extra, with a "title" extra.
            case R.id.layout_health_bean://我的健康豆
                String health_bean = Urls.host + "tlxy/518.jhtml";
                Intent webHealthBean = new Intent(SettingActivity.this, WebActivity.class);
                webHealthBean.putExtra("title", "健康豆使用说明");
                webHealthBean.putExtra("url",health_bean);
                startActivity(webHealthBean);
                break;
            case R.id.button_edit_info://编辑资料
                Intent editInfo = new Intent(SettingActivity.this, EditUserInfoActivity.class);
                startActivity(editInfo);
                break;
            case R.id.layout_unbing_device://解绑设备
                unBindDevice();
                break;
            case R.id.layout_message://消息设置
                Intent message = new Intent(SettingActivity.this, MessageSettingActivity.class);
                startActivity(message);
                break;
            case R.id.layout_instructions://使用说明
                String instructions = Urls.host + "tlxy/523.jhtml";
                Intent webInstructions = new Intent(SettingActivity.this, WebActivity.class);
                webInstructions.putExtra("title", "使用说明");
                webInstructions.putExtra("url",instructions);
                startActivity(webInstructions);
                break;
            case R.id.layout_feedback://意见反馈
                // Clearing the text removes the "new" mark set by checkNewMessage as soon as
                // feedback is opened. It is not set again until the activity is recreated.
                flag_feedback.setText("");
                Intent feedback = new Intent(SettingActivity.this, FeedBackHeadActivity.class);
                startActivity(feedback);
                break;
            case R.id.layout_about_us://关于我们
                String about_us = Urls.host + "tlxy/519.jhtml";
                Intent webAbout = new Intent(SettingActivity.this, WebActivity.class);
                webAbout.putExtra("title", "关于我们");
                webAbout.putExtra("url", about_us);
                startActivity(webAbout);
                break;
            case R.id.layout_grade:
                //跳转应用市场评分
                goToMarket(this,"com.hk.melretix");
                break;
            case R.id.button_logout://退出
                //SDS 登出
                sdsLogout(this);
                break;

        }
    }

    public static void goToMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }



    /**
     * 跳转应用详情
     */
    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg))
                return;

            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg); // 指定应用市场
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            HLog.toastShort(this, "您还没有安装应用宝");
            e.printStackTrace();
        }
    }

    /**
     * The uuid is the one SettingStatusActivity stores under "device_uuid" after binding or
     * fetching devices. An empty value means no device is known locally, so only a toast is shown.
     */
    private void unBindDevice() {
        String uuid = PreferenceUtil.getString(SettingActivity.this, "device_uuid", "");
        if (!TextUtils.isEmpty(uuid)) {
            MTopApiHelper.unBindDevice(SettingActivity.this, uuid);
        } else {
            HLog.toastShort(SettingActivity.this, "您还没有绑定设备");

        }
    }
    /**
     * SDS 账号登出
     */
    public void sdsLogout(final Context context) {
        // When the login SDK reports no login, the local cleanup runs at once without calling the
        // SDK logout. Otherwise the same cleanup waits for the SDK's onSuccess.
        if(!AlinkLoginBusiness.getInstance().isLogin()){
            HLog.e(TAG, "accountLogout", "SDS账号未登录");
            Toast.makeText(context,"SDS账号未登录",Toast.LENGTH_SHORT).show();
            // stopPush runs first, then the stored "sessionID" and "user_info" are blanked, and
            // only then is the in-memory session set to null.
            stopPush();
            PreferenceUtil.setString(SettingActivity.this, "sessionID", "");
            PreferenceUtil.setString(SettingActivity.this, "user_info", "");
            HkUserSession.setSession(null);
            Intent intentLogin = new Intent(SettingActivity.this,LoginActivity.class);
            startActivity(intentLogin);
            // The result intent carries logout=true so an activity that started this one for a
            // result can tell a logout apart from a plain back press.
            Intent intent = new Intent();
            intent.putExtra("logout", true);
            setResult(RESULT_OK, intent);
            finish();
        }else{
            AlinkLoginBusiness.getInstance().logout(context, new IAlinkLoginCallback() {
                @Override
                public void onSuccess() {
                    HLog.e(TAG, " accountLogout", "SDS账号登出成功");
                    stopPush();
                    PreferenceUtil.setString(SettingActivity.this, "sessionID", "");
                    PreferenceUtil.setString(SettingActivity.this, "user_info", "");
                    HkUserSession.setSession(null);
                    Intent intentLogin = new Intent(SettingActivity.this,LoginActivity.class);
                    startActivity(intentLogin);
                    Intent intent = new Intent();
                    intent.putExtra("logout", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    HLog.e(TAG, "accountLogout", "SDS账号登出失败");
                    // On failure the session, preferences and push alias are all kept. The screen
                    // just closes and the user stays signed in locally.
                    finish();
                }
            });
        }
    }

    /**
     * 注销推送
     */
    private void stopPush() {
        // The alias call needs an int sequence. A digits-only userId that fits an int is used
        // as-is, and any other id falls back to 1000.
        int sequence = 1000;
        if (!TextUtils.isEmpty(userId) && TextUtils.isDigitsOnly(userId)) {
            try {
                // For example, "12345678901" is all digits but exceeds 2147483647, so parseInt
                // throws and 1000 is used.
                sequence = Integer.parseInt(userId);
            } catch (NumberFormatException e) {
                sequence = 1000;
            }
        }
        // Alias removal runs before push is stopped. Both calls use the application context held
        // by HkApplication rather than this activity.
        JPushInterface.deleteAlias(HkApplication.application, sequence);
        JPushInterface.stopPush(HkApplication.application);
    }

    /**
     * 从服务端获取信息
     */
    private void checkNewMessage() {
        // Without a session nothing is requested, since the query needs the session's token.
        if (HkUserSession.getSession() != null) {
            // Sends a GET to Urls.address with the app id, device MAC, platform "A", method
            // "NewGuestBookNum" and the session token as parameters. tag(this) labels the request
            // with this activity.
            GetBuilder builder = OkHttpUtils
                    .get(Urls.address);
            builder.addParams("requestId", HkApplication.getInstance().getAppId());//应用Id
            builder.addParams("deviceId", HkApplication.getMAC());//设备mac地址
            builder.addParams("platType", "A");//平台类型，安卓填：A
            builder.tag(this);
            builder.addParams("method", "NewGuestBookNum");
            builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
            //Build the request and queue it
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "checkNewMessage/", "onBefore=" + request.url());
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "checkNewMessage/", "response=" + response);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject responseJSON = new JSONObject(response);
                            String error = responseJSON.optString("error");
                            JSONObject result = responseJSON.optJSONObject("result");
                            // The mark is set only when "error" is absent, empty or the literal
                            // text "null", and a "result" object exists with isOpen true. Any
                            // other reply, or JSON that fails to parse, leaves the label
                            // unchanged.
                            if ((TextUtils.isEmpty(error) || error.equals("null")) && result != null) {
                                boolean isOpen = result.optBoolean("isOpen");
                                if (isOpen) {
                                    flag_feedback.setText("new");//有新信息
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // Request errors are only logged, and the feedback label stays as it was.
                    if (e != null)
                        HLog.e(TAG, "checkNewMessage/", "onError=" + e.toString());
                }

            });
        }
    }
}

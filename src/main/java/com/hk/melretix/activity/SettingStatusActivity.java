/*
 * Device status screen: it shows values handed over in intent extras (connection label, study
 * duration in minutes, remind mode, duration notification) and lets the user edit them and send
 * them to the bound device. Edits live in the on-screen labels and the duration field. btn_ok
 * reads them back, encodes them as OLS, RAS and OLF values and passes them to
 * MTopApiHelper.setDeviceStatus with the device uuid stored in preferences. That "device_uuid"
 * preference is written by getDevice at startup and by onActivityResult after the device
 * configuration flow that a Wi-Fi row tap starts. A successful send closes the screen.
 */
package com.hk.melretix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.page.pageroutor.ExtraBundle;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.help.PopStudyDurationHelper;
import com.hk.melretix.sds.EnvConfigure;
import com.hk.melretix.sds.MTopApiHelper;
import com.hk.melretix.sds.QRCodeHelper;
import com.hk.melretix.util.HLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingStatusActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SettingStatusActivity";
    private ImageView arrow_wifi;
    private TextView text_wifi;
    private RelativeLayout layout_wifi;
    private CheckBox switch_remind_mode;
    private TextView tv_remind_mode;
    private RelativeLayout layout_study_time;
    private TextView text_time;
    private PopStudyDurationHelper popStudyDurationHelper;
    /**
     * Total minutes. Set from the "duration" extra in init and from the picker in onDuration, and
     * read when btn_ok builds OLS.
     */
    private int duration;//学习时长
    /**
     * Links the navigateForResult call in wifiDeviceConfig to the matching branch in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_DEVICE = 0x2000;
    private TextView btn_ok;
    private TextView tv_study_time_notify;
    private CheckBox switch_study_time_notify;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_status);
        HkApplication.setStatus(this,true);
        //返回按钮
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        btn_ok = (TextView)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        layout_wifi = (RelativeLayout)findViewById(R.id.layout_wifi);
        layout_wifi.setOnClickListener(this);
        layout_study_time = (RelativeLayout)findViewById(R.id.layout_study_time);
        layout_study_time.setOnClickListener(this);
        switch_remind_mode = (CheckBox)findViewById(R.id.switch_remind_mode);
        switch_remind_mode.setOnClickListener(this);
        text_wifi = (TextView)findViewById(R.id.text_wifi);
        text_time = (TextView)findViewById(R.id.text_time);
        tv_remind_mode = (TextView) findViewById(R.id.tv_remind_mode);
        arrow_wifi = (ImageView) findViewById(R.id.arrow_wifi);
        tv_study_time_notify = (TextView) findViewById(R.id.tv_study_time_notify);
        switch_study_time_notify = (CheckBox) findViewById(R.id.switch_study_time_notify);
        switch_study_time_notify.setOnClickListener(this);
        // getDevice, called after init, answers asynchronously, so until its reply arrives the
        // Wi-Fi row and btn_ok work with whatever uuid was already stored.
        initPopStudyDurationHelper();
        init();
        //根据用户获取绑定设备
        getDevice();

    }

    /**
     * 从信息页获取SDS字段存储的信息
     */
    private void init() {
        String remind = getIntent().getStringExtra("remind");
        duration = getIntent().getIntExtra("duration",0);
        String isOnline = getIntent().getStringExtra("isOnline");
        String durNotify = getIntent().getStringExtra("durNotify");
        text_wifi.setText(isOnline);
        // The arrow is hidden only for the exact 已连接 label. Any other or missing label leaves it
        // as laid out.
        if(!TextUtils.isEmpty(isOnline)&&"已连接".equals(isOnline)){
            arrow_wifi.setVisibility(View.INVISIBLE);
        }
        // Minutes are split for display: 45 shows as 45分钟, and 135 as 2小时15分钟 (135/60 = 2, 135%60
        // = 15).
        if(duration<60){
            text_time.setText(duration+"分钟");
        }else{
            text_time.setText(duration/60+"小时"+duration%60+"分钟");
        }
        // A missing extra leaves the label and the switch at their layout defaults. Otherwise the
        // switch is checked only for the exact 语音 or 打开 label.
        if(!TextUtils.isEmpty(remind)){
             tv_remind_mode.setText(remind);
            if(remind.equals("语音")){
                switch_remind_mode.setChecked(true);
            }else{
                switch_remind_mode.setChecked(false);
            }
        }
        if(!TextUtils.isEmpty(durNotify)){
            tv_study_time_notify.setText(durNotify);
            if(durNotify.equals("打开")){
                switch_study_time_notify.setChecked(true);
            }else{
                switch_study_time_notify.setChecked(false);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.layout_wifi:
                // The configuration flow starts only when no device uuid is stored; with one
                // stored, the tap does nothing.
                String uuid = PreferenceUtil.getString(this, "device_uuid","");
                if(TextUtils.isEmpty(uuid)){
                    wifiDeviceConfig();
                }
                break;
            case R.id.layout_study_time:
                // The background is dimmed to half alpha here and restored to full by the dismiss
                // listener set in initPopStudyDurationHelper.
                popStudyDurationHelper.backgroundAlpha(this, 0.5f);
                popStudyDurationHelper.show(layout_study_time);
                break;
            case R.id.btn_ok:
                // Sending is allowed only when the Wi-Fi label reads 已连接, which comes from the
                // isOnline extra or from a successful onActivityResult.
                if(text_wifi.getText().toString().equals("已连接")){
                    // The button is disabled to stop a second send. onFailed or a missing device
                    // uuid turns it back on, and success closes the screen.
                    btn_ok.setEnabled(false);
                    try{
                        //发送设备端更改数据
                        JSONObject params = new JSONObject();
                        JSONObject OLS = new JSONObject();
                        //学习时长间隔
                        OLS.put("value",String.valueOf(duration/5));
                        JSONObject RAS = new JSONObject();
                        //学习提示模式，语音:1，静音:0
                        String mode = tv_remind_mode.getText().toString();
                        // Values come from the labels, which onClick keeps in step with the
                        // switches. 语音 maps to "1" and anything else to "0".
                        if(!TextUtils.isEmpty(mode)&&mode.equals("语音")){
                            RAS.put("value","1");
                        }else{
                            RAS.put("value","0");
                        }
                        JSONObject OLF = new JSONObject();
                        //学习时长通知
                        String notify = tv_study_time_notify.getText().toString();
                        // Here the label 打开 maps to "0" and any other label to "1".
                        if(!TextUtils.isEmpty(notify)&&notify.equals("打开")){
                            OLF.put("value","0");
                        }else{
                            OLF.put("value","1");
                        }
                        params.put("OLS",OLS);
                        params.put("RAS",RAS);
                        params.put("OLF",OLF);
                        setDeviceStatus(params.toString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    HLog.toastShort(this,"网络未连接");
                }
                break;
            case R.id.switch_remind_mode:
                // The switch's new checked state is copied into its label, which is what btn_ok
                // reads.
                if(switch_remind_mode.isChecked()){
                    tv_remind_mode.setText("语音");
                }else{
                    tv_remind_mode.setText("静音");
                }
                break;
            case R.id.switch_study_time_notify:
                if(switch_study_time_notify.isChecked()){
                    tv_study_time_notify.setText("打开");
                }else{
                    tv_study_time_notify.setText("关闭");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the device-adding request code is handled here; other request codes are ignored.
        if (REQUEST_CODE_ADD_DEVICE == requestCode) {
            if (RESULT_OK == resultCode) {
                // 添加设备成功
                // 拿到添加成功的设备信息
                String uuid = data.getStringExtra("uuid");
                String model = data.getStringExtra("model");
                HLog.e(TAG, "onActivityResult/onCommand", "uuid=" + uuid);
                HLog.e(TAG, "onActivityResult/onCommand", "model=" + model);
                // Storing the uuid below makes later Wi-Fi row taps do nothing and lets
                // setDeviceStatus send to this device.
                text_wifi.setText("已连接");
                //保存绑定成功设备
                PreferenceUtil.setString(this,"device_uuid",uuid);
            } else {
                //有异常发生
                text_wifi.setText("未连接");
                // Any non-OK result marks the row 未连接 and forwards the result to QRCodeHelper.
                QRCodeHelper.onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    private void initPopStudyDurationHelper() {
        popStudyDurationHelper = new PopStudyDurationHelper(this);
        popStudyDurationHelper.setOnDurationListener(new PopStudyDurationHelper.OnDurationListener() {
            @Override
            public void onDuration(int hour, int minute) {
                // For example, hour 1 and minute 30 give a duration of 90 and the label 1小时30分钟.
                // Hour 0 leaves out the hours part.
                duration = (hour * 60) + minute;
                if(hour==0){
                    text_time.setText(minute+"分钟");
                }else{
                    text_time.setText(hour+"小时"+minute+"分钟");
                }
            }
        });
        popStudyDurationHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popStudyDurationHelper.backgroundAlpha(SettingStatusActivity.this, 1f);
            }
        });
    }
    /**
     * 设置设备状态
     */
    private void setDeviceStatus(String params) {
        HLog.e(TAG, "setDeviceStatus", params);
        // The uuid is read from preferences, so it reflects the latest write by getDevice or
        // onActivityResult.
        String uuid = PreferenceUtil.getString(this, "device_uuid","");
        // With no stored uuid nothing is sent, the user is told and btn_ok is enabled again.
        if (!TextUtils.isEmpty(uuid)) {
            MTopApiHelper.setDeviceStatus(uuid, params, new ALinkBusinessEx.IListener() {
                @Override
                public void onSuccess(TransitoryRequest transitoryRequest,
                                      TransitoryResponse transitoryResponse) {
                    HLog.i(TAG, "setDeviceStatus", "onSuccess");
                    // No result intent is set, so the caller sees an ordinary close.
                    finish();
                }

                @Override
                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                    // The failure message is only logged. The user sees no toast, only the button
                    // becoming usable again.
                    HLog.e(TAG, "setDeviceStatus", "onFailed:" + aError.getMsg());
                    btn_ok.setEnabled(true);
                }
            });
        } else {
            HLog.toastShort(this, "您还没有绑定设备");
            btn_ok.setEnabled(true);
        }
    }
    /**
     * 绑定设备
     */
    public void wifiDeviceConfig() {
        // MainActivity.configJson is a static config object. If it is null or has no
        // deviceConfigURL, the flow is not started.
        if (MainActivity.configJson == null || TextUtils.isEmpty(MainActivity.configJson.getString("deviceConfigURL"))) {
            //请等待配置加载完成再尝试本操作
            Toast.makeText(this,"配置获取失败或配置URL为空",Toast.LENGTH_SHORT).show();
            return;
        }
        String url = MainActivity.configJson.getString("deviceConfigURL");
        HLog.e(TAG, "wifiDeviceConfig", "url=" + url);

        // The target page receives one "extraParams" string holding JSON with the single key
        // deviceConfigMode, and its result comes back through onActivityResult under
        // REQUEST_CODE_ADD_DEVICE.
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("deviceConfigMode", EnvConfigure.deviceConfigMode);

        Bundle bundle = new Bundle(1);
        bundle.putString("extraParams", JSON.toJSONString(params));
        new ExtraBundle()
                .putExtras(bundle)
                .navigateForResult(this, url, REQUEST_CODE_ADD_DEVICE);
    }
    /**
     * 获取设备
     */
    private void getDevice() {
        MTopApiHelper.getDeviceByUser(new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest transitoryRequest,
                                  TransitoryResponse transitoryResponse) {
                HLog.i(TAG, "getDeviceByUser",
                        "onSuccess/transitoryResponse:" + transitoryResponse.toString());

                HLog.i(TAG, "getDeviceByUser", "onSuccess/data:" + transitoryResponse.data);
                // 请求成功
                if (transitoryResponse != null && transitoryResponse.data != null) {
                    try {
                        // A non-empty array takes the uuid of the first device only, storing "" if
                        // it has no uuid field. An empty array leaves the stored uuid and the
                        // arrow untouched, and parse errors are only printed.
                        JSONArray responce = new JSONArray(transitoryResponse.data.toString());
                        if (responce.length() > 0) {
                            arrow_wifi.setVisibility(View.INVISIBLE);
                            JSONObject device = responce.optJSONObject(0);
                            PreferenceUtil.setString(SettingStatusActivity.this, "device_uuid", device.optString("uuid"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    //未查到绑定设备
                    PreferenceUtil.setString(SettingStatusActivity.this, "device_uuid", "");
                    arrow_wifi.setVisibility(View.VISIBLE);

                }

            }

            //请求失败
            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                HLog.e(TAG, "getDeviceByUser", "onFailed");
                // A failed query shows the arrow but keeps any stored uuid.
                arrow_wifi.setVisibility(View.VISIBLE);
            }
        });
    }
}

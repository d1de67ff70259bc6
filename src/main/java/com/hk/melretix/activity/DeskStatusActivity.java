/*
 * Shows the live state of one paired desk device and leads on to the detail and settings screens.
 * On creation it registers a receiver for status broadcasts, then fetches the current status for
 * the device id kept in preferences. Both the fetched data and any pushed deviceStatusChange
 * message go through analysisCommand, which writes labels into the shared TextViews and sets the
 * duration field. Those labels and duration are later handed to SettingStatusActivity as extras. A
 * provisioning result arriving in onActivityResult stores the new uuid under the same preference
 * key the status fetch reads.
 */
package com.hk.melretix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.hk.melretix.sds.EnvConfigure;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.sds.MTopApiHelper;
import com.hk.melretix.sds.QRCodeHelper;
import com.hk.melretix.util.HLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeskStatusActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeskStatusActivity";
    /**
     * Intents with this action carry a JSON string in their "command" extra; the receiver
     * registered in onCreate listens for this action only.
     */
    public static String ACTION_STATUS_COMMAND = "com.hz.desk.action.status.command";

    private TextView text_wifi, text_remind, text_time, text_time_notify, text_seat_check;
    /**
     * Held in minutes as computed by analysisCommand, at five minutes per reported unit; it stays
     * 0 until a status with an OLS entry is parsed, and is passed on as the int "duration" extra.
     */
    private int duration=0;  //学习时间
    private CommandBroadcastReceiver mCommandBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desk_status);
        HkApplication.setStatus(this, true);

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        TextView btn_detail = (TextView) findViewById(R.id.btn_detail);
        btn_detail.setOnClickListener(this);

        Button button_set_status = (Button) findViewById(R.id.button_set_status);
        button_set_status.setOnClickListener(this);

        text_wifi = (TextView) findViewById(R.id.text_wifi);
        text_remind = (TextView) findViewById(R.id.text_remind);
        text_time = (TextView) findViewById(R.id.text_time);
        text_time_notify = (TextView) findViewById(R.id.text_time_notify);
        text_seat_check = (TextView) findViewById(R.id.text_seat_check);

        title.setText(HkUserSession.getSession().getNickName()+"的学习桌");

        // Registering before the first fetch means a status change pushed while that request is
        // still in flight is applied too; the receiver is released in onDestroy.
        registerStatusReceiver();

        getDeviceStatus();

    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_detail:
                Intent intent = new Intent(this, StatusDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.button_set_status:
                Intent intent1 = new Intent(this, SettingStatusActivity.class);
                // These extras carry the displayed labels, such as "已连接" or "静音", not the raw
                // device values; duration is the only numeric extra.
                intent1.putExtra("remind", text_remind.getText().toString());
                intent1.putExtra("duration", duration);
                intent1.putExtra("isOnline", text_wifi.getText().toString());
                intent1.putExtra("durNotify", text_time_notify.getText().toString());
                startActivity(intent1);
                break;
        }
    }



    /**
     * Used by wifiDeviceConfig's navigateForResult and matched in onActivityResult; results for
     * other request codes are ignored here.
     */
    private static final int REQUEST_CODE_ADD_DEVICE = 0x2000;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_ADD_DEVICE == requestCode) {
            if (RESULT_OK == resultCode) {
                String uuid = data.getStringExtra("uuid");
                String model = data.getStringExtra("model");
                HLog.e(TAG, "onActivityResult/onCommand", "uuid=" + uuid);
                HLog.e(TAG, "onActivityResult/onCommand", "model=" + model);

                // The uuid is saved under "device_uuid", the key getDeviceStatus reads;
                // getDeviceStatus runs only from onCreate, so the saved id is fetched the next
                // time this screen is created.
                text_wifi.setText("已连接");
                PreferenceUtil.setString(this, "device_uuid", uuid);

            } else {
                text_wifi.setText("未连接");
                QRCodeHelper.onActivityResult(DeskStatusActivity.this, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Asks MTopApiHelper for the status of the stored device and passes the response data, as a
     * string, to analysisCommand. With no stored id nothing is requested and the views keep their
     * layout text; a failed call is only logged, which also leaves the views unchanged.
     */
    private void getDeviceStatus() {
        String deviceId = PreferenceUtil.getString(DeskStatusActivity.this, "device_uuid", "");
        if (!TextUtils.isEmpty(deviceId)) {
            MTopApiHelper.getDeviceStatus(deviceId, new ALinkBusinessEx.IListener() {
                @Override
                public void onSuccess(TransitoryRequest transitoryRequest, TransitoryResponse transitoryResponse) {
                    HLog.i(TAG, "getDeviceStatus", "onSuccess/transitoryResponse:" + transitoryResponse);
                    HLog.i(TAG, "getDeviceStatus", "onSuccess/data:" + (transitoryResponse != null ? transitoryResponse.data : null));
                    if (transitoryResponse != null && transitoryResponse.data != null) {
                        analysisCommand(
                                transitoryResponse.data.toString()
                        );
                    } else {
                        HLog.toastShort(DeskStatusActivity.this, "获取状态失败");
                    }
                }

                @Override
                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                    HLog.e(TAG, "getDeviceByUser", "onFailed");
                }
            });
        }
    }

    /**
     * Expects a JSON object whose keys onlineState, RAS, OLF, DSW and OLS each hold an object with
     * a "value" string, and updates one TextView per key. An absent key leaves its view untouched,
     * so a partial push changes only what it contains. Keys are handled in the order written; if
     * something throws midway, the catch keeps the changes already made and skips the rest.
     */
    private void analysisCommand(String command) {
        try {
            JSONObject responce = new JSONObject(command);

            JSONObject onlineState = responce.optJSONObject("onlineState");   //设备是否在线
            JSONObject RAS = responce.optJSONObject("RAS");  //声音
            JSONObject OLF = responce.optJSONObject("OLF");  //休息提醒
            JSONObject DSW = responce.optJSONObject("DSW");  //护眼防近视
            JSONObject OLS = responce.optJSONObject("OLS");  //学习时长

            //设备在线状态
            if (null != onlineState) {
                // optString yields an empty string for a missing value, which takes the else
                // branch, so anything other than "on" shows as not connected.
                String value = onlineState.optString("value");
                if (null != value && value.equals("on")) {
                    text_wifi.setText("已连接");
                } else {
                    text_wifi.setText("未连接");
                }
            }

            //声音情况
            if (null != RAS) {
                String value = RAS.optString("value");
                if (null != value && value.equals("1")) {
                    text_remind.setText("语音");
                } else {
                    text_remind.setText("静音");
                }
            }

            //休息提醒设置
            if (null != OLF) {
                String value = OLF.optString("value");
                // Here "0" maps to 打开 and any other value to 关闭, the opposite of the RAS and DSW
                // checks, where "1" is the enabled value.
                if (null != value && value.equals("0")) {
                    text_time_notify.setText("打开");
                } else {
                    text_time_notify.setText("关闭");
                }
            }

            //护眼防近视
            if (null != DSW) {
                String value = DSW.optString("value");
                if (null != value && value.equals("1")) {
                    text_seat_check.setText("打开");
                } else {
                    text_seat_check.setText("关闭");
                }
            }
            //学习时长
            if (null != OLS) {
                String value = OLS.optString("value");
                if (!TextUtils.isEmpty(value)) {
                    // Example: value "14" gives 70 minutes and the text "1小时10分钟"; "11" gives 55
                    // and "55分钟". A non-numeric value makes parseInt throw before the assignment,
                    // so duration and text_time keep their previous contents.
                    duration = Integer.parseInt(value)*5;   //每个单位为5分钟
                    if (duration < 60) {
                        text_time.setText(duration + "分钟");
                    } else {
                        text_time.setText(duration/60 + "小时" + duration%60 + "分钟");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the provisioning page at MainActivity.configJson's "deviceConfigURL", passing the
     * configuration mode as a one-entry JSON string in the "extraParams" bundle field, shaped like
     * {"deviceConfigMode": mode}. The page's result returns through onActivityResult under
     * REQUEST_CODE_ADD_DEVICE; a missing config or empty URL only shows a toast.
     */
    public void wifiDeviceConfig() {
        if (MainActivity.configJson != null && !TextUtils.isEmpty(MainActivity.configJson.getString("deviceConfigURL"))) {
            String url = MainActivity.configJson.getString("deviceConfigURL");
            HLog.e(TAG, "wifiDeviceConfig", "url=" + url);
            Map<String,String> params = new HashMap<String,String>(1);
            params.put("deviceConfigMode", EnvConfigure.deviceConfigMode);
            Bundle bundle = new Bundle(1);
            bundle.putString("extraParams", JSON.toJSONString(params));
            new ExtraBundle()
                    .putExtras(bundle)
                    .navigateForResult(DeskStatusActivity.this, url, REQUEST_CODE_ADD_DEVICE);
        } else {
            Toast.makeText(DeskStatusActivity.this, "配置获取失败或配置URL为空", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterStatusReceiver();

        super.onDestroy();
    }

    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STATUS_COMMAND);

        mCommandBroadcastReceiver = new CommandBroadcastReceiver();
        registerReceiver(mCommandBroadcastReceiver, filter);
    }

    private void unregisterStatusReceiver() {
        if (null != mCommandBroadcastReceiver) {
            unregisterReceiver(mCommandBroadcastReceiver);
        }
    }

    /**
     * Only messages whose "method" is open.callback.unify.deviceStatusChange are used; their
     * params.data object has the same shape as the fetched status, so analysisCommand parses it.
     * An empty command, another method, missing params or data, or malformed JSON are dropped with
     * no UI change.
     */
    private class CommandBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ACTION_STATUS_COMMAND)) {
                String command = intent.getStringExtra("command");
                if (TextUtils.isEmpty(command)) {
                    return;
                }

                try {
                    JSONObject responce = new JSONObject(command);
                    String method = responce.optString("method");
                    if (method.equals("open.callback.unify.deviceStatusChange")) {
                        JSONObject params = responce.optJSONObject("params");
                        if (null != params) {
                            JSONObject data = params.optJSONObject("data");
                            if (null != data) {
                                analysisCommand(data.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

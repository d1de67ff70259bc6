/*
 * Lets the user add a desk device either by scanning a barcode or through a provisioning page. On
 * creation it downloads a JSON configuration with Volley; the parsed object supplies
 * wifiDeviceConfig's provisioning URL, and its "boneAppList" array fills the wifi list, whose item
 * clicks open each entry's "url". Results from the provisioning page and from the barcode scanner
 * both arrive in onActivityResult, which tells them apart by request code. The request queue lives
 * as long as the activity and is stopped in onDestroy.
 */
package com.hk.melretix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.page.pageroutor.ARouter;
import com.aliyun.alink.page.pageroutor.ExtraBundle;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.adapter.DeviceListAdapter;
import com.hk.melretix.adapter.WifiListAdapter;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.EnvConfigure;
import com.hk.melretix.sds.ListViewAdapter;
import com.hk.melretix.sds.QRCodeHelper;
import com.hk.melretix.util.HLog;
import com.hk.melretix.util.TextUtil;
import com.hk.zxing.CustomScanAct;

import java.util.HashMap;
import java.util.Map;

public class DeviceConnectActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceConnectActivity";

    private ListView dev_lv, wifi_lv;
    private DeviceListAdapter deviceListAdapter;
    private WifiListAdapter wifiListAdapter;
    private Button button_qr_again;
    private TextView text_auto_skip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connect);
        HkApplication.setStatus(this, true);

        ImageView scan_qr_code = (ImageView) findViewById(R.id.scan_qr_code);
        scan_qr_code.setOnClickListener(this);

        button_qr_again = (Button) findViewById(R.id.button_qr_again);
        button_qr_again.setOnClickListener(this);

        text_auto_skip = (TextView) findViewById(R.id.text_auto_skip);
        text_auto_skip.setText(TextUtil.getSpannable("自动跳转首页"));

        initDevList();
        initWifiList();

        loadListData();

    }

    private void initDevList() {
        dev_lv = (ListView) findViewById(R.id.dev_lv);
        deviceListAdapter = new DeviceListAdapter(this);
    }

    private void initWifiList() {
        wifi_lv = (ListView) findViewById(R.id.wifi_lv);
        wifiListAdapter = new WifiListAdapter(this);
        wifi_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // listJson is set only in loadListData's success callback, just before the list
                // gets its adapter, so a clickable row means it is non-null; the clicked position
                // is used directly as an index into listJson.
                String url = listJson.getJSONObject(position).getString("url");
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(DeviceConnectActivity.this, "配置URL为空", Toast.LENGTH_SHORT).show();
                } else {
                    ARouter.navigate(DeviceConnectActivity.this, url);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_qr_again:
                wifiDeviceConfig();
                break;
            case R.id.scan_qr_code:
                startQR();
                break;
        }
    }

    /**
     * The scanner accepts every barcode format, uses CustomScanAct as its capture screen and may
     * rotate; the scanned text comes back through onActivityResult's else branch.
     */
    private void startQR() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(DeviceConnectActivity.this);
        intentIntegrator
                .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .setPrompt("请扫码产品上方的二维码")
                .setOrientationLocked(false)
                .setCaptureActivity(CustomScanAct.class)
                .initiateScan();
    }

    private static final int REQUEST_CODE_ADD_DEVICE = 0x2000;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_ADD_DEVICE == requestCode) {
            // A successful provisioning result is only logged; nothing is stored.
            if (RESULT_OK == resultCode) {
                String uuid = data.getStringExtra("uuid");
                String model = data.getStringExtra("model");
                HLog.e(TAG, "onActivityResult/onCommand", "uuid=" + uuid);
                HLog.e(TAG, "onActivityResult/onCommand", "model=" + model);
            } else {
                QRCodeHelper.onActivityResult(DeviceConnectActivity.this, requestCode, resultCode, data);
            }
        } else {
            // parseActivityResult returns null for request codes that are not the scanner's, so
            // those fall through to super; a non-null result with null contents means the scan was
            // cancelled.
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data); //必须加，否则无法接收扫码返回数据
            if (intentResult != null) {
                if (intentResult.getContents() == null) {
                    // 未获取到数据 取消扫描
                } else {
                    // 解析扫描的数据
                    String ScanResult = intentResult.getContents();
                    HLog.toastShort(this, ScanResult);
                }
            } else {
                //其他或未知异常导致的
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void wifiDeviceConfig() {
        // configJson is filled by loadListData, so until its response arrives, or after a failed
        // download or an unparsable body, this only shows the toast.
        if (null != configJson && !TextUtils.isEmpty(configJson.getString("deviceConfigURL"))) {
            String url = configJson.getString("deviceConfigURL");
            HLog.e(TAG, "wifiDeviceConfig", "url=" + url);
            Map<String,String> params = new HashMap<String,String>(1);
            params.put("deviceConfigMode", EnvConfigure.deviceConfigMode);
            Bundle bundle = new Bundle(1);
            bundle.putString("extraParams", JSON.toJSONString(params));
            new ExtraBundle()
                    .putExtras(bundle)
                    .navigateForResult(DeviceConnectActivity.this, url, REQUEST_CODE_ADD_DEVICE);
        } else {
            Toast.makeText(DeviceConnectActivity.this, "配置获取失败或配置URL为空", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created lazily in loadListData and stopped in onDestroy.
     */
    private RequestQueue requestQueue = null;
    private JSONObject configJson = null;
    private JSONArray listJson = null;

    private void loadListData() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        // Volley delivers both the response and the error callback on the main thread, so they can
        // touch views and show toasts directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                Urls.deviceConfig,
                response -> {
                    try {
                        // configJson is assigned before boneAppList is read: if the body parses
                        // but has no such array, listJson stays null, toJSONString throws into the
                        // catch and the list gets no adapter, yet wifiDeviceConfig can still use
                        // the URL from configJson.
                        configJson = JSON.parseObject(response);
                        listJson = configJson.getJSONArray("boneAppList");
                        HLog.e(TAG, "response", response);
                        HLog.e(TAG, "loadListData", listJson.toJSONString());
                        wifi_lv.setAdapter(new ListViewAdapter(DeviceConnectActivity.this, listJson));
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.e(TAG, "loadListData", "error = " + e.toString());
                        Toast.makeText(DeviceConnectActivity.this, "配置解析失败", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(DeviceConnectActivity.this, "加载配置失败", Toast.LENGTH_SHORT).show());
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue keeps it from dispatching further requests after the screen is
        // destroyed.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }
}

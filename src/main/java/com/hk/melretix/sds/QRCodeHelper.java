package com.hk.melretix.sds;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.hk.melretix.util.HLog;

/**
 * Handles the device-config page coming back without a bound device.
 */
public class QRCodeHelper {
    private static final String TAG = "QRCodeHelper";

    /**
     * Shows the page's message ("msg"), or that no device was added when the user left the page.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        String msg = data == null ? null : data.getStringExtra("msg");
        HLog.w(TAG, "onActivityResult", "requestCode=" + requestCode + " resultCode=" + resultCode + " msg=" + msg);
        HLog.toastShort(activity, TextUtils.isEmpty(msg) ? "未添加设备" : msg);
    }
}

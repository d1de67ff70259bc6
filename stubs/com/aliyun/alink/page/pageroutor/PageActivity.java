/*
 * Plain stand-in for the pages the IoT SDK's router opens (not served). The device-config page
 * (a URL whose last path part is "deviceConfig") binds the stand-in cloud's desk to the signed-in account
 * and returns its uuid and model, as the real page does when the user finishes setting the desk up; when the
 * desk cannot be bound it returns "msg". Any other page shows its URL until the user goes back.
 */
package com.aliyun.alink.page.pageroutor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.login.AlinkLoginBusiness;

import cloud.IotCloud;

public class PageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getIntent().getData();
        if (url != null && "deviceConfig".equals(url.getLastPathSegment())) {
            JSONObject device = IotCloud.get().bind(AlinkLoginBusiness.getInstance().getUserID());
            Intent result = new Intent();
            if (device != null) {
                result.putExtra("uuid", device.getString("uuid"));
                result.putExtra("model", device.getString("model"));
                setResult(RESULT_OK, result);
            } else {
                result.putExtra("msg", "设备已被其他账号绑定");
                setResult(RESULT_CANCELED, result);
            }
            finish();
            return;
        }
        TextView text = new TextView(this);
        text.setText(String.valueOf(url));
        setContentView(text);
    }
}

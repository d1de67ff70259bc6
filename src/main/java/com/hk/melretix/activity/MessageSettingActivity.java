/*
 * Shows one push switch whose starting position comes from the "push_message" preference, which is
 * on when nothing is stored. Each change is stored back and applied to JPush at once, stopping or
 * resuming delivery. The back button only closes the screen.
 */
package com.hk.melretix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import cn.jpush.android.api.JPushInterface;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.db.PreferenceUtil;

/**
 * 消息设置：推送消息开关，保存在偏好设置中，关闭时停止推送，打开时恢复推送。
 */
public class MessageSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_setting);
        HkApplication.setStatus(this, true);
        //返回按钮
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        //推送消息开关
        Switch switch_push = (Switch) findViewById(R.id.switch_push);
        // The stored state is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged and does not stop or resume push again.
        switch_push.setChecked(PreferenceUtil.getBoolean(this, "push_message", true));
        switch_push.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_back) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This stored value is what onCreate reads on the next visit; JPush itself is switched
        // separately below.
        PreferenceUtil.setBoolean(this, "push_message", isChecked);
        if (isChecked) {
            JPushInterface.resumePush(getApplicationContext());
        } else {
            JPushInterface.stopPush(getApplicationContext());
        }
    }
}

/*
 * A single-field input screen opened for a result, whose mode comes from the integer extra "type".
 * Type 1 shows a password field with a join button, and type 2 shows a nickname field prefilled
 * from the "nickname" extra and filtered as the user types. Only type 2 returns anything: save
 * checks the nickname and returns it under the key "nickName" with RESULT_OK, while in type 1 the
 * save button does nothing.
 */
package com.hk.melretix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.util.CheckString;
import com.hk.melretix.util.HLog;

/**
 * 输入界面
 */

public class InputActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "InputActivity";
    private TextView title;
    private TextView btn_save;
    private EditText et_input_pwd;
    private EditText et_input_nick;
    /**
     * Read from the intent in init; 0 matches neither mode, so no fields change visibility and
     * save does nothing.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        HkApplication.setStatus(this, true);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        title = (TextView) findViewById(R.id.title);
        btn_save = (TextView) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        et_input_pwd = (EditText) findViewById(R.id.et_input_pwd);
        et_input_nick = (EditText) findViewById(R.id.et_input_nick);
        init();
    }

    private void init() {
        type = getIntent().getIntExtra("type", 0);
        if (type == 1) {
            title.setText("密码");
            btn_save.setText("加入");
            et_input_pwd.setVisibility(View.VISIBLE);
            et_input_nick.setVisibility(View.GONE);
        } else if (type == 2) {
            title.setText("昵称");
            btn_save.setText("保存");
            // The prefill is set before the watcher is added, so the initial text is not run
            // through the filter.
            et_input_nick.setText(getIntent().getStringExtra("nickname"));
            et_input_pwd.setVisibility(View.GONE);
            et_input_nick.setVisibility(View.VISIBLE);
            et_input_nick.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The whole field is filtered on every change; setText fires this listener
                    // again, and the repeat stops once the filter leaves the text unchanged.
                    String name = et_input_nick.getText().toString();
                    String str = CheckString.stringFilter(name);
                    if (!name.equals(str)) {
                        et_input_nick.setText(str);
                        //设置新的光标所在位置
                        et_input_nick.setSelection(str.length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_save:
                save();
                break;
            default:
                break;
        }
    }

    /**
     * 保存
     */
    private void save() {
        // Other types fall through without result or finish.
        if (type == 2) {//昵称
            String name = et_input_nick.getText().toString();
            // Both checks use the trimmed text, but the untrimmed text is what gets returned, so
            // surrounding spaces are kept.
            if (TextUtils.isEmpty(name.trim())) {
                HLog.toastShort(this, getString(R.string.input_nick_hint));
            } else if (!CheckString.isNickRight(name.trim())) {
                HLog.toastShort(this, getString(R.string.input_nick_error));
            } else {
                Intent intent = new Intent();
                // The result key is "nickName", while the prefill extra read in init is
                // "nickname".
                intent.putExtra("nickName", name);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}

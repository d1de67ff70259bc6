/*
 * A dialog that only shows a fixed message layout and closes when its OK button is pressed.
 */
package com.hk.melretix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hk.melretix.R;

public class CanNotAddDialog extends Dialog implements View.OnClickListener {
    private TextView tv_title;
    private Button btn_ok;

    public CanNotAddDialog(Context paramContext) {
        super(paramContext, R.style.closeDialog);
    }

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // The title view is looked up but never given text, so the layout's own text is what
        // appears.
        setContentView(getLayoutInflater().inflate(R.layout.dialog_can_not_add, null));
        initView();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        btn_ok = (Button) findViewById(R.id.button_ok);
        btn_ok.setOnClickListener(this);
    }

    /**
     * Any view id other than the OK button is ignored.
     */
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.button_ok:
                dismiss();
                break;
            default:
                break;
        }
    }
}

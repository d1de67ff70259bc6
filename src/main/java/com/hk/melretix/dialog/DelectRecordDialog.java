/*
 * A confirm dialog for deleting one item. The caller passes a title, the item's position and a
 * listener. OK reports that position to the listener and then closes the dialog. Cancel only
 * closes it.
 */
package com.hk.melretix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.hk.melretix.R;

public class DelectRecordDialog extends Dialog implements View.OnClickListener {

    private TextView tv_title;
    private TextView btn_ok;
    private TextView btn_cancle;

    private DelectStatusListener mDelectStatusListener;
    private String title;
    private int position;

    /**
     * The position is stored as given and handed back unchanged, so the caller chooses what it
     * indexes.
     */
    public DelectRecordDialog(Context paramContext, String title, int position, DelectStatusListener
            mDelectStatusListener) {
        super(paramContext, R.style.closeDialog);
        this.mDelectStatusListener = mDelectStatusListener;
        this.title = title;
        this.position = position;
    }

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(getLayoutInflater().inflate(R.layout.delect_record_dialog, null));
        initView();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        btn_ok = (TextView) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_cancle = (TextView) findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(this);
        // A null or empty title keeps the layout's default text.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }

    }

    /**
     * Receives the position from the constructor when OK is pressed.
     */
    public interface DelectStatusListener {
        void delect(int position);
    }

    @Override
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.btn_ok:
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing; a null listener just closes the dialog.
                if (mDelectStatusListener != null) {
                    mDelectStatusListener.delect(position);
                }
                dismiss();
                break;
            case R.id.btn_cancle:
                dismiss();
                break;
            default:
                break;
        }
    }
}

/*
 * A progress dialog with one text label. The label is set from the constructor title when the
 * dialog is created, and setName can change it afterwards.
 */
package com.hk.melretix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.hk.melretix.R;

public class LoadingDialog extends Dialog {

    private TextView progress_name;
    private String title;

    public LoadingDialog(Context paramContext, String title) {
        super(paramContext, R.style.closeDialog);
        this.title = title;
    }

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(getLayoutInflater().inflate(R.layout.loading_dialog, null));
        progress_name = (TextView) findViewById(R.id.progress_name);
        // A null or empty title leaves the layout's default text.
        if (!TextUtils.isEmpty(title)) {
            progress_name.setText(title);
        }
    }

    /**
     * The label exists only after onCreate, so a name set before the dialog is first shown is
     * dropped silently.
     */
    public void setName(String name) {
        if (progress_name != null) {
            progress_name.setText(name);
        }
    }


    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void show() {
        super.show();
    }
}

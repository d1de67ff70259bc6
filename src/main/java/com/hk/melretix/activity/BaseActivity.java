/*
 * Base for the app's activities. Each one adds itself to the shared GVariable.activities list on
 * creation and removes itself on destruction, and a subclass may ask for a transparent, light
 * status bar.
 */
package com.hk.melretix.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hk.melretix.config.GVariable;

public class BaseActivity extends FragmentActivity {
    /**
     * Read only in onCreate, so a subclass must call setBlackBar before calling super.onCreate for
     * it to take effect.
     */
    private boolean isBlackBar = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate, ahead of any content view.
        if(isBlackBar) {
            initStatusBar();
        }
        super.onCreate(savedInstanceState);
        GVariable.activities.add(this);

    }

    @Override
    protected void onDestroy(){
        GVariable.activities.remove(this);
        super.onDestroy();
    }

    protected void setBlackBar(boolean isBlackBar){
        this.isBlackBar = isBlackBar;
    }
    /**
     * 初始化状态栏：透明背景、浅色状态栏
     */
    private void initStatusBar(){
        Window win = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The translucent flag added just above is cleared again, leaving the layout flags and
            // the drawn bar background in effect.
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 0 is a fully transparent color.
                win.setStatusBarColor(0);
            }
        }
    }
}

/*
 * A splash screen that waits at least 2 seconds and then routes by the "action" extra. "1001"
 * opens login, "1002" opens the user info screen with the session's nickname and image, and any
 * other value returns RESULT_OK at once. While the screen is in the background, the handler
 * re-checks every 400 ms until it is in the foreground or destroyed. When a child screen returns
 * RESULT_OK, this screen passes RESULT_OK back and finishes, and the back key is swallowed
 * throughout.
 */
package com.hk.melretix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.sds.HkUserSession;

/**
 * 启动界面
 */
public class LauncherActivity extends BaseActivity {
    private static final String TAG = "LauncherActivity";
    private boolean isForeground = false;
    private boolean isExit = false;
    private String action = "";
    /**
     * Runs only from the messages posted in onCreate and by its own re-posts; it decides nothing
     * until isForeground is true.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isForeground) {
                // The isEmpty check also covers a null action when the extra is absent.
                if (!TextUtils.isEmpty(action) && action.equals("1001")) {
                    Intent intent = new Intent(LauncherActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 2001);
                } else if (!TextUtils.isEmpty(action) && action.equals("1002")) {
                    Intent intent = new Intent(LauncherActivity.this, SetUserInfoActivity.class);
                    intent.putExtra("nickName", HkUserSession.getSession().getNickName());
                    intent.putExtra("userImg", HkUserSession.getSession().getUserImg());
                    startActivityForResult(intent, 2002);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                // Keeps polling every 400 ms while paused, and stops once onDestroy has set
                // isExit.
                if (!isExit) {
                    handler.sendEmptyMessageDelayed(1, 400);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isExit = false;
        setContentView(R.layout.activity_launcher);
        HkApplication.setStatus(this, true);
        // The first check runs 2000 ms after creation, which is the minimum time the splash stays
        // visible.
        handler.sendEmptyMessageDelayed(1, 2000);
        action = getIntent().getStringExtra("action");
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isExit = true;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result from either child leaves this screen open, and no new handler message is
        // queued.
        if (requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 2002) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the press and the release of the back key are consumed, so back never closes this
        // screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

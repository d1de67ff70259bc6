/*
 * Plain stand-in for ShareSDK (not served): a sign-in platform. showUser signs in its one stand-in
 * account (no outside service is asked) and reports it to the listener on the main thread; after
 * that the authorisation stays valid for the process.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return db.userId != null;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored in this stub; in ShareSDK, true turns off sign-in through the client app.
     */
    public void SSOSetting(boolean disable) {
    }

    public void showUser(String account) {
        db.userId = name.toLowerCase() + "_standin_user";
        db.userName = name + "用户";
        db.userGender = "m";
        db.userIcon = "";
        final HashMap<String, Object> res = new HashMap<>();
        res.put("id", db.userId);
        res.put("nickname", db.userName);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(Platform.this, 0, res);
                }
            }
        });
    }
}

/*
 * install registers a new adaptor with the AlinkLoginBusiness singleton and returns it, so tests
 * change the public fields to change the user, session or login state the SDK reads. login and
 * logout report success at once; refreshSession only counts.
 */
package com.aliyun.alink;

import android.content.Context;

import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginAdaptor;
import com.aliyun.alink.business.login.IAlinkLoginCallback;

/** Test login for the SDK: a signed-in account with a session, counting session refreshes. */
public class SdkLogin implements IAlinkLoginAdaptor {

    public String userId = "7";
    public String sessionId = "sid-7";
    public boolean login = true;
    public int refreshes;

    public static SdkLogin install() {
        SdkLogin adaptor = new SdkLogin();
        AlinkLoginBusiness.getInstance().init(adaptor);
        return adaptor;
    }

    @Override public void setInitResultCallback(IAlinkLoginCallback callback) { }
    @Override public void login(Context context, IAlinkLoginCallback callback) { callback.onSuccess(); }
    @Override public void logout(Context context, IAlinkLoginCallback callback) { callback.onSuccess(); }
    @Override public String getSessionID() { return sessionId; }
    @Override public String getUserID() { return userId; }
    @Override public String getNickName() { return "n"; }
    @Override public String getAvatarUrl() { return null; }
    @Override public boolean isLogin() { return login; }
    /**
     * Lets tests assert how often the SDK asked for a refresh; the callback is never called, so no
     * refresh ever completes here.
     */
    @Override public void refreshSession(Context context, int type, IAlinkLoginCallback callback) { refreshes++; }
    @Override public String getAccountType() { return "test"; }
}

/*
 * Contract a login backend implements so AlinkLoginBusiness can forward login, logout, session
 * refresh and account queries to it. The two constants are the type values passed to
 * refreshSession.
 */
package com.aliyun.alink.business.login;

import android.content.Context;

public interface IAlinkLoginAdaptor {
    /**
     * 登上时自动续登
     */
    int AUTO_REFRESH_SESSION = 0;
    /**
     * sessionID过期后手动续登
     */
    int MANUALLY_REFRESH_SESSION = 1;

    void setInitResultCallback(IAlinkLoginCallback callback);

    void login(Context context, IAlinkLoginCallback callback);

    void logout(Context context, IAlinkLoginCallback callback);

    String getSessionID();

    String getUserID();

    String getNickName();

    String getAvatarUrl();

    boolean isLogin();

    void refreshSession(Context context, int type, IAlinkLoginCallback callback);

    String getAccountType();
}

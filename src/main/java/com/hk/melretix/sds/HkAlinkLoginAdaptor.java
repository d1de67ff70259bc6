/*
 * Supplies the SDK login interface from the app's own HkUserSession. The identity getters read the
 * current session object or the static HkUserSession.sessionID. login and refreshSession mark an
 * already-filled session as logged in, and logout clears the session. init configures the
 * OpenAccount SDK and starts it asynchronously, reporting the result both to the caller's callback
 * and to any callback stored earlier through setInitResultCallback.
 */
package com.hk.melretix.sds;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.openaccount.ConfigManager;
import com.alibaba.sdk.android.openaccount.Environment;
import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.callback.InitResultCallback;
import com.aliyun.alink.business.login.IAlinkLoginAdaptor;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.hk.melretix.util.HLog;

public class HkAlinkLoginAdaptor implements IAlinkLoginAdaptor {
    private static final String TAG = "HkAlinkLoginAdaptor";

    //阿里生活的登录初始化回调
    IAlinkLoginCallback initCallback;

    public HkAlinkLoginAdaptor() {
    }

    /**
     * 阿里 IOT 后台所使用的 sessionId
     */
    @Override
    public String getSessionID() {
        // An empty session id is returned as null, not as an empty string.
        if (!TextUtils.isEmpty(HkUserSession.sessionID)) {
            return HkUserSession.sessionID;
        }
        return null;
    }

    @Override
    public String getUserID() {
        String hkId = null;
        HkUserSession session = HkUserSession.getSession();
        if (session != null) {
            hkId = session.getUserId();
        }
        return hkId;
    }

    @Override
    public String getNickName() {
        HkUserSession session = HkUserSession.getSession();
        String nick = null;
        if (null != session && null != session.getNickName()) {
            HLog.i(TAG, "getNickName", "session.getNickName()=" + session.getNickName());
            nick = session.getNickName();
        }
        return nick;
    }

    @Override
    public String getAvatarUrl() {
        HkUserSession session = HkUserSession.getSession();
        String avatarUrl = null;
        if (null != session && null != session.getUserImg()) {
            avatarUrl = session.getUserImg();
        }
        return avatarUrl;
    }

    @Override
    public boolean isLogin() {
        HkUserSession session = HkUserSession.getSession();
        if (null != session && session.isLogin()) {
            return true;
        }
        return false;
    }

    @Override
    public void refreshSession(Context context, int refreshSessionType, IAlinkLoginCallback callback) {

        HkUserSession session = HkUserSession.getSession();
        // A session counts as usable only if it exists and its token, the static sessionID and its
        // nickname are all non-empty; nothing is fetched or renewed here.
        if (session == null || TextUtils.isEmpty(session.getHkToken()) || TextUtils.isEmpty(HkUserSession.sessionID) || TextUtils.isEmpty(session.getNickName())) {
            // If either the context or the callback is null, the failure is not reported at all,
            // even when a callback was given.
            if (context == null || callback == null) {
                return;
            }

            callback.onFailure(24500, "重连失败");
            return;
        }

        HLog.i(TAG, "refreshSession", "已经重连了");

        // Success only sets the login flag on the existing session, after which isLogin returns
        // true.
        session.setLogin(true);


        if (callback != null) {
            callback.onSuccess();
        }

    }

    @Override
    public String getAccountType() {
        return "falanbabi";
    }

    /**
     * The callback must be non-null, because both result paths call it without a check; it is
     * called before initCallback.
     */
    public void init(Context context, Environment env, final IAlinkLoginCallback callback) {
        ConfigManager.getInstance().setEnvironment(env);

        // OpenSDK 提供了 log 组件，可以由宿主 App 控制内部 log 的打开与关闭
        if (env != Environment.ONLINE) {
            // Debug logging is turned on for every environment other than ONLINE.
            OpenAccountSDK.turnOnDebug();
        }

        OpenAccountSDK.asyncInit(context, new InitResultCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
                if (initCallback != null) {
                    initCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
                if (initCallback != null) {
                    initCallback.onFailure(code, message);
                }
            }
        });
    }

    @Override
    public void setInitResultCallback(IAlinkLoginCallback callback) {
        initCallback = callback;
    }

    @Override
    public void login(Context context, IAlinkLoginCallback callback) {
        HkUserSession session = HkUserSession.getSession();
        // Uses the same readiness check and failure code as refreshSession; only the message
        // differs.
        if (session == null || TextUtils.isEmpty(session.getHkToken()) || TextUtils.isEmpty(HkUserSession.sessionID) || TextUtils.isEmpty(session.getNickName())) {
            if (context == null || callback == null) {
                return;
            }

            callback.onFailure(24500, "登录失败");
            return;
        }

        session.setLogin(true);

        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void logout(final Context context, final IAlinkLoginCallback callback) {
        // The session is cleared with or without a callback.
        if (callback != null) {
            // The callback runs before the session is cleared, so during the callback getSession
            // still returns the old session.
            callback.onSuccess();
        }
        HkUserSession.setSession(null);

    }
}

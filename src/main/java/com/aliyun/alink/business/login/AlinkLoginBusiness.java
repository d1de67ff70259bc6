/*
 * Holds one process-wide login facade that forwards account calls to the adaptor installed by
 * init, and fans login-state changes out to registered listeners. Every method that reaches the
 * adaptor first runs checkAdaptor, so calling one before init throws a RuntimeException. login and
 * logout wrap the caller's callback in proxies that also receive this instance. notifyLoginChanged
 * records a tracking event and then queues a task that calls each listener off the caller's
 * thread. The listener map and that task share the class lock, so register and unregister wait
 * while a notification runs.
 */
package com.aliyun.alink.business.login;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.alink.LinkSDK;
import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.alink.ALinkEnv;
import com.aliyun.alink.linksdk.LoginCallbackProxy;
import com.aliyun.alink.linksdk.LogoutCallbackProxy;
import com.aliyun.alink.linksdk.TrackUtils;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlinkLoginBusiness {
    private static String TAG = ALog.makeLogTag(AlinkLoginBusiness.class);
    private IAlinkLoginAdaptor mAdaptor = null;
    /**
     * Used as a concurrent set of listeners; the Boolean value from registerLoginListener is
     * stored but the notification task reads only the keys. It stays null until the first
     * registration creates it.
     */
    private ConcurrentHashMap<IAlinkLoginStatusListener, Boolean> mLoginListeners = null;
    private AlinkLoginBusiness() {
    }

    public static AlinkLoginBusiness getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each call replaces any adaptor set before; a null adaptor is logged and tracked, then
     * rejected with IllegalArgumentException.
     */
    public void init(IAlinkLoginAdaptor adaptor) {
        if (adaptor == null) {
            ALog.e(TAG, "adaptor is null");
            TrackUtils.trackError("loginbusiness.init", -1, "adaptor is null");
            throw new IllegalArgumentException("adaptor is null");
        }
        mAdaptor = adaptor;
    }

    public IAlinkLoginAdaptor getLoginAdaptor() {
        return mAdaptor;
    }

    public void login(Context context, IAlinkLoginCallback callback) {
        checkAdaptor();
        // A null context falls back to the SDK-wide context from LinkSDK.
        if (context == null) {
            context = LinkSDK.getContext();
        }
        mAdaptor.login(context, new LoginCallbackProxy(this, callback));
    }

    public void logout(Context context, IAlinkLoginCallback callback) {
        checkAdaptor();
        if (context == null) {
            context = LinkSDK.getContext();
        }
        mAdaptor.logout(context, new LogoutCallbackProxy(this, callback));
    }

    public String getSessionID() {
        checkAdaptor();
        String userSessionID = mAdaptor.getSessionID();
        // A null or empty ID from the adaptor is logged and returned as null. In the Sandbox
        // environment an ID without the "sandbox_" prefix is rewritten with the prefix, the user
        // ID and the nick name; for example "abc" with user "42" and nick "tom" becomes
        // "sandbox_abc_42_tom". An ID that already has the prefix is returned as is, so repeated
        // calls do not stack prefixes.
        if (!TextUtils.isEmpty(userSessionID)) {
            if (ALinkConfigure.alinkEnv == ALinkEnv.Sandbox) {
                if (!userSessionID.startsWith("sandbox_")) {
                    userSessionID = "sandbox_" + userSessionID;
                    userSessionID += "_" + AlinkLoginBusiness.getInstance().getUserID();
                    userSessionID += "_" + AlinkLoginBusiness.getInstance().getNickName();
                }
            }
        } else {
            ALog.i(TAG, "session ID is null");
            userSessionID = null;
        }

        return userSessionID;
    }

    public String getUserID() {
        checkAdaptor();
        return mAdaptor.getUserID();
    }

    public String getNickName() {
        checkAdaptor();
        return mAdaptor.getNickName();
    }

    public String getAvatarUrl() {
        checkAdaptor();
        return mAdaptor.getAvatarUrl();
    }

    public boolean isLogin() {
        checkAdaptor();
        return mAdaptor.isLogin();
    }

    /**
     * Passes type AUTO_REFRESH_SESSION, with no context or callback.
     */
    public void refreshSession() {
        // Forwards to the adaptor with no context or callback.
        refreshSession(null, IAlinkLoginAdaptor.AUTO_REFRESH_SESSION, null);
    }

    public void refreshSession(Context context, int type, IAlinkLoginCallback callback) {
        checkAdaptor();
        // Unlike login and logout, a null context is passed to the adaptor unchanged.
        mAdaptor.refreshSession(context, type, callback);
    }

    public String getAccountType() {
        checkAdaptor();
        return mAdaptor.getAccountType();
    }

    public void registerLoginListener(IAlinkLoginStatusListener listener, Boolean force) {
        synchronized (AlinkLoginBusiness.class) {
            if (mLoginListeners == null) {
                mLoginListeners = new ConcurrentHashMap<IAlinkLoginStatusListener, Boolean>();
            }
            // Registering the same listener again keeps one entry and overwrites its force value.
            mLoginListeners.put(listener, force);
        }
    }

    public void unregisterLoginListener(IAlinkLoginStatusListener listener) {
        synchronized (AlinkLoginBusiness.class) {
            if (mLoginListeners != null && !mLoginListeners.isEmpty()) {
                // Removing a listener that was never registered changes nothing.
                mLoginListeners.remove(listener);
            }
        }
    }

    private void checkAdaptor() {
        if (mAdaptor == null) {
            ALog.e(TAG, "mAdaptor is null, AlinkLoginBusiness.init(...) is not called.");
            TrackUtils.trackError("loginbusiness.checkAdaptor",
                    -1, "adaptor is null");
            throw new RuntimeException("mAdaptor is null, AlinkLoginBusiness.init(...) is not called.");
        }
    }

    public final void notifyLoginChanged(boolean logined) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("state", String.valueOf(logined));
        TrackUtils.trackEvent("loginbusiness.Changed", args);
        // The listeners are called later on a ThreadTools task, not before this method returns.
        ThreadTools.submitTask(new NotifyLoginTask(logined), false);
    }

    class NotifyLoginTask implements Runnable {
        boolean loggedIn = false;

        public NotifyLoginTask(boolean logined) {
            loggedIn = logined;
        }

        @Override
        public void run() {
            // Callbacks run while the class lock is held, so a slow listener also delays register
            // and unregister. The try wraps the whole loop, so an exception from one listener
            // skips the listeners after it for this change.
            synchronized (AlinkLoginBusiness.class) {
                if (mLoginListeners == null || mLoginListeners.isEmpty()) {
                    return;
                }
                try {
                    for (IAlinkLoginStatusListener listner : mLoginListeners.keySet()) {
                        listner.onLoginChanged(loggedIn);
                    }
                } catch (Exception e) {
                    ALog.e(TAG, "NotifyLoginTask:" + e.getMessage());
                    TrackUtils.trackError("loginbusiness.ChangedNotify",
                            -1, e.getMessage());
                }
            }
        }
    }

    /**
     * The JVM initializes this holder once, on the first getInstance call, which creates the
     * single instance.
     */
    static class InstanceHolder {
        private static final AlinkLoginBusiness INSTANCE = new AlinkLoginBusiness();
    }
}

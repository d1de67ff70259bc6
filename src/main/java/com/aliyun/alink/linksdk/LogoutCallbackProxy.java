/*
 * Wraps a caller's logout callback. On success it tells the AlinkLoginBusiness listeners of the
 * logout first and then the caller. On failure it only forwards the code and message, so the login
 * state the listeners know is left unchanged.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;

/**
 * Passes a logout result on and tells the login business's listeners of a successful logout.
 */
public class LogoutCallbackProxy implements IAlinkLoginCallback {

    private final AlinkLoginBusiness business;
    private final IAlinkLoginCallback callback;

    public LogoutCallbackProxy(AlinkLoginBusiness business, IAlinkLoginCallback callback) {
        this.business = business;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // Runs even when callback is null, and before it, so the listeners already see the
        // logged-out state when the caller's onSuccess runs.
        business.notifyLoginChanged(false);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void onFailure(int code, String message) {
        if (callback != null) {
            callback.onFailure(code, message);
        }
    }
}

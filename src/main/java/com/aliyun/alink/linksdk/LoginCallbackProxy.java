/*
 * Wraps a caller's login callback. On success it tells the AlinkLoginBusiness listeners first and
 * then the caller. On failure it only forwards the code and message, so the listeners hear
 * nothing.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;

/**
 * Passes a login result on and tells the login business's listeners of a successful login.
 */
public class LoginCallbackProxy implements IAlinkLoginCallback {

    private final AlinkLoginBusiness business;
    private final IAlinkLoginCallback callback;

    public LoginCallbackProxy(AlinkLoginBusiness business, IAlinkLoginCallback callback) {
        this.business = business;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // Runs even when callback is null, and before it, so the listeners already see the
        // logged-in state when the caller's onSuccess runs.
        business.notifyLoginChanged(true);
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

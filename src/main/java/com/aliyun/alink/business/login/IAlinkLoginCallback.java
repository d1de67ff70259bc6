package com.aliyun.alink.business.login;

/**
 * Result of a login, logout or session refresh.
 */
public interface IAlinkLoginCallback {

    void onSuccess();

    /**
     * The login proxies pass the code and message through unchanged.
     */
    void onFailure(int code, String message);
}

package com.aliyun.alink.business.login;

/**
 * Told when the user logs in or out.
 */
public interface IAlinkLoginStatusListener {

    /**
     * The login proxies call this with true after a successful login and false after a successful
     * logout.
     */
    void onLoginChanged(boolean loggedIn);
}

package com.aliyun.alink.business.alink;

/**
 * Method names of the persistent channel that ALinkBusiness sends on its own.
 */
public class ALinkConstant {

    /** Asks the server's time (data.time, in seconds). */
    public static final String METHOD_GetAlinkTime = "getAlinkTime";

    /** Signs the channel in with the request's account and token. */
    public static final String METHOD_LoginUser = "loginUser";

    /**
     * Signs the channel out; the counterpart of METHOD_LoginUser.
     */
    public static final String METHOD_LogoutUser = "logoutUser";
}

package com.aliyun.alink.business.alink;

/**
 * Process-wide settings of the IoT SDK: environment, keys and the clock difference to the server.
 */
public class ALinkConfigure {

    /**
     * All fields are static, so one setting holds for the whole process; the environment starts as
     * Online.
     */
    public static ALinkEnv alinkEnv = ALinkEnv.Online;

    public static String appkey;

    public static String alinkKey;

    public static String alinkSecurity;

    public static String alinkHost;

    public static String appVersion = "1.0";

    /** Requests are signed through SecurityGuard instead of with alinkSecurity. */
    public static boolean isSecurityGuard = false;

    /** Server time minus local time, in seconds; ALinkBusiness sets it holding the ALinkConfigure class lock. */
    public static Long utcDiffWithServerTime = 0L;
}

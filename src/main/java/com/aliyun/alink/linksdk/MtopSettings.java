/*
 * Process-wide mutable Mtop settings; appKey stays null until set and is passed to every request
 * MTopBusiness builds.
 */
package com.aliyun.alink.linksdk;

public final class MtopSettings {
    public static String appKey = null;
    public static String apiPrefix = "mtop.openalink.";
    public static boolean enabled = false;
    public static String sandboxUrl = "http://sandbox.gateway.example";
}

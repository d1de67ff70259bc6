/*
 * Holds endpoint URLs as static strings, each taken from a JVM system property with a fixed
 * fallback. address and upload are built from host when the class initializes, so changing host
 * afterwards leaves them unchanged.
 */
package com.hk.melretix.net;

public class Urls {
    public static String host = System.getProperty("melretix.host", "http://203.0.113.10:8085/");

    public static String address = host + "client/desk/app.do?";

    public static String upload = host + "client/app/o_upload_image.do";

    public static String deviceConfig = System.getProperty("melretix.config", "https://gaic.alicdn.com/tms/boneDemoConfig.json");

    public static String taobaoAuthorize = System.getProperty("melretix.taobao.authorize", "https://oauth.taobao.com/authorize");

    public static String taobaoToken = System.getProperty("melretix.taobao.token", "https://oauth.taobao.com/token");
}

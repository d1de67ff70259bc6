/*
 * Replacement for the IoT SDK's log helper (not served): writes to Android's log.
 */
package com.aliyun.alink.linksdk.tools;

import android.util.Log;

public class ALog {

    public static String makeLogTag(Class<?> cls) {
        return "ALink_" + cls.getSimpleName();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}

package com.hk.melretix.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Log lines tagged with the class and the method they come from, and short toasts.
 */
public class HLog {

    private static String line(String method, String msg) {
        return "[" + method + "] " + msg;
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag, line(method, msg));
    }

    public static void w(String tag, String method, String msg) {
        Log.w(tag, line(method, msg));
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag, line(method, msg));
    }

    public static void d(String tag, String method, String msg) {
        Log.d(tag, line(method, msg));
    }

    public static void v(String tag, String method, String msg) {
        Log.v(tag, line(method, msg));
    }

    public static void toastShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}

package com.aliyun.alink.linksdk;

import com.aliyun.alink.linksdk.tools.ALog;

import java.util.Map;

/**
 * Records the SDK's events and errors; here they go to the log.
 */
public class TrackUtils {

    private static final String TAG = "ALink_Track";

    public static void trackEvent(String event, Map<String, String> args) {
        // A null args map is printed as "null".
        ALog.d(TAG, event + " " + args);
    }

    public static void trackError(String event, int code, String message) {
        ALog.e(TAG, event + " code=" + code + " " + message);
    }
}

/*
 * Replacement for the IoT SDK's entry point (not served): holds the application context the SDK uses.
 */
package com.aliyun.alink;

import android.content.Context;

public class LinkSDK {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

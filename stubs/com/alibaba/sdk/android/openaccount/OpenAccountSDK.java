/*
 * Plain stand-in for the OpenAccount sign-in SDK (not served): initialising always succeeds,
 * reported on the main thread as the SDK's asynchronous start would.
 */
package com.alibaba.sdk.android.openaccount;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.openaccount.callback.InitResultCallback;

public class OpenAccountSDK {

    private static boolean debug;

    public static void turnOnDebug() {
        debug = true;
    }

    public static void asyncInit(Context context, final InitResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }
}

/*
 * Replacement for the IoT SDK's thread helper (not served): the main thread, or a background pool.
 */
package com.aliyun.alink.linksdk.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadTools {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void runOnUiThread(Runnable task) {
        MAIN.post(task);
    }

    /** Runs the task on the main thread when uiSafe, else on a background thread. */
    public static void submitTask(Runnable task, boolean uiSafe) {
        if (uiSafe) {
            runOnUiThread(task);
        } else {
            POOL.execute(task);
        }
    }
}

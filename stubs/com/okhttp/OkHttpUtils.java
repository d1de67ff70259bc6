/*
 * Replacement for the renamed okhttputils library the app was built with (not served anywhere):
 * only the calls the app makes, over okhttp3, with callbacks delivered on the main thread.
 */
package com.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.okhttp.builder.GetBuilder;
import com.okhttp.builder.PostBuilder;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static OkHttpUtils instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public static GetBuilder get(String url) {
        return new GetBuilder(url);
    }

    public static PostBuilder post(String url) {
        return new PostBuilder(url);
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void runOnMain(Runnable task) {
        mainHandler.post(task);
    }

    /** Cancels every queued or running request made with this tag. */
    public void cancelTag(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}

/*
 * Replacement for okhttputils' request handle (see com.okhttp.OkHttpUtils): runs one built request.
 */
package com.okhttp.request;

import com.okhttp.OkHttpUtils;
import com.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {

    private final Request request;
    private final int id;

    public RequestCall(Request request, int id) {
        this.request = request;
        this.id = id;
    }

    /** Sends the request; onBefore, then onResponse or onError, then onAfter, all on the main thread. */
    public void execute(final StringCallback callback) {
        // A null callback is not replaced by a default as in okhttputils; here it throws on the
        // main thread.
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        utils.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onBefore(request, id);
            }
        });
        utils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliverError(callback, call, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A status outside 200–299 becomes an IOException such as "HTTP 404";
                        // okhttputils words this message differently.
                        deliverError(callback, call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    final String body = response.body().string();
                    utils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body, id);
                            callback.onAfter(id);
                        }
                    });
                } catch (IOException e) {
                    deliverError(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliverError(final StringCallback callback, final Call call, final Exception e) {
        OkHttpUtils.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
                callback.onAfter(id);
            }
        });
    }
}

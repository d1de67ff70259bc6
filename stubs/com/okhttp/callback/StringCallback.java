/*
 * Replacement for the okhttputils callback the app uses (see com.okhttp.OkHttpUtils).
 */
package com.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;

public abstract class StringCallback {

    public void onBefore(Request request, int id) {
    }

    public void onAfter(int id) {
    }

    public abstract void onResponse(String response, int id);

    public abstract void onError(Call call, Exception e, int id);
}

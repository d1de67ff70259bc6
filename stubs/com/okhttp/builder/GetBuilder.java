/*
 * Replacement for okhttputils' GET builder (see com.okhttp.OkHttpUtils): parameters go in the query.
 */
package com.okhttp.builder;

import com.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetBuilder {

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private Object tag;

    public GetBuilder(String url) {
        this.url = url;
    }

    public GetBuilder addParams(String key, String value) {
        params.put(key, value);
        return this;
    }

    public GetBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public RequestCall build() {
        HttpUrl.Builder target = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            target.addQueryParameter(param.getKey(), param.getValue());
        }
        // Every call gets id 0, since this builder has no id setter, unlike okhttputils' builders,
        // which take one.
        return new RequestCall(new Request.Builder().url(target.build()).tag(tag).build(), 0);
    }
}

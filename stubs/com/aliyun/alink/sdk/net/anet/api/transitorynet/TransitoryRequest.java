/*
 * Replacement for the IoT SDK's one-shot request (not served): an API name, its parameters, its sending options
 * and the caller's context.
 */
package com.aliyun.alink.sdk.net.anet.api.transitorynet;

import com.aliyun.alink.sdk.net.anet.api.ARequest;

import java.util.HashMap;

public class TransitoryRequest extends ARequest {

    private String method;
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private final HashMap<String, String> opts = new HashMap<String, String>();
    private Object invokedContext;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    public HashMap<String, String> getOpts() {
        return opts;
    }

    public void putOpt(String key, String value) {
        opts.put(key, value);
    }

    public Object getInvokedContext() {
        return invokedContext;
    }

    public void setInvokedContext(Object invokedContext) {
        this.invokedContext = invokedContext;
    }

    @Override
    public String toString() {
        return "TransitoryRequest{method=" + method + ", params=" + params + ", opts=" + opts + "}";
    }
}

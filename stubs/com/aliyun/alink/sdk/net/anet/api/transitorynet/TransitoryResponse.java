/*
 * Replacement for the IoT SDK's one-shot response (not served): the answer's text as data, its error (code 0 on
 * success) and the caller's context.
 */
package com.aliyun.alink.sdk.net.anet.api.transitorynet;

import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.AResponse;

public class TransitoryResponse extends AResponse {

    private AError error;
    private Object invokedContext;

    public AError getError() {
        return error;
    }

    public void setError(AError error) {
        this.error = error;
    }

    public void setResponseString(String response) {
        this.data = response;
    }

    public Object getInvokedContext() {
        return invokedContext;
    }

    public void setInvokedContext(Object invokedContext) {
        this.invokedContext = invokedContext;
    }

    @Override
    public String toString() {
        return "TransitoryResponse{error=" + error + ", data=" + data + "}";
    }
}

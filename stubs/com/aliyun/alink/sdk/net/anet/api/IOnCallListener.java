/*
 * Replacement for the IoT SDK's call listener (not served): told once of a request's answer or error.
 */
package com.aliyun.alink.sdk.net.anet.api;

public interface IOnCallListener {

    void onSuccess(ARequest request, AResponse response);

    void onFailed(ARequest request, AError error);

    /** True when the listener wants to be called on the main thread. */
    boolean needUISafety();
}

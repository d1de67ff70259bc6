/*
 * Replacement for the IoT SDK's connection type (not served): one request in flight, its listener, its answer
 * and its state.
 */
package com.aliyun.alink.sdk.net.anet.api;

public class AConnect {

    public enum Status {
        waiting, completed
    }

    public ARequest request;
    public IOnCallListener listener;
    public AResponse response;
    public Status status = Status.waiting;

    public AConnect(ARequest request, IOnCallListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public ARequest getRequest() {
        return request;
    }

    public IOnCallListener getListener() {
        return listener;
    }
}

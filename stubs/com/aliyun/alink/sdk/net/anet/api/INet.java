/*
 * Replacement for the IoT SDK's network interface (not served): sends a request and resends a connection.
 */
package com.aliyun.alink.sdk.net.anet.api;

public interface INet {

    AConnect asyncSend(ARequest request, IOnCallListener listener);

    void retry(AConnect connect);
}

/*
 * Replacement for the IoT SDK's persistent-channel request (not served): the payload, the caller's context and
 * whether it is sent even when the channel is not ready.
 */
package com.aliyun.alink.sdk.net.anet.api.persistentnet;

import com.aliyun.alink.sdk.net.anet.api.ARequest;

public class PersistentRequest extends ARequest {

    public Object data;
    public Object context;
    public boolean force;
}

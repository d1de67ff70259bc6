/*
 * Replacement for the IoT SDK's network response base type (not served): the answer's data.
 */
package com.aliyun.alink.sdk.net.anet.api;

public class AResponse {

    public Object data;
}

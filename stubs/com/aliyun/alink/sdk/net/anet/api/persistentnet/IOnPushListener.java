/*
 * Plain stand-in for the IoT SDK's push listener (not served): takes the pushes whose method it accepts.
 */
package com.aliyun.alink.sdk.net.anet.api.persistentnet;

public interface IOnPushListener {

    void onCommand(String data);

    boolean filter(String method);
}

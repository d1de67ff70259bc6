/*
 * Replacement for the IoT SDK's persistent-channel error (not served): the network is not there.
 */
package com.aliyun.alink.sdk.net.anet.persistentnet;

public class BadNetworkException extends Exception {

    public BadNetworkException(String message) {
        super(message);
    }
}

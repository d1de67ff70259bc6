/*
 * Replacement for the IoT SDK's network request base type (not served): what every request sent through an INet is.
 */
package com.aliyun.alink.sdk.net.anet.api;

public class ARequest {
}

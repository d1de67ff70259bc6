package com.aliyun.alink.business.alink;

/**
 * The IoT cloud environments the SDK can talk to.
 */
public enum ALinkEnv {
    /**
     * Online is the value ALinkConfigure.alinkEnv starts with.
     */
    Online, Preview, Daily, Sandbox
}

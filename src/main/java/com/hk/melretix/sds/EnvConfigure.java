package com.hk.melretix.sds;

/**
 * Settings of the desk's device setup passed to the device-config page.
 */
public class EnvConfigure {

    /** How the config page brings the desk onto the Wi-Fi. */
    public static String deviceConfigMode = "smartConfig";
}

/*
 * Plain stand-in for the OpenAccount sign-in SDK (not served): holds the environment set by the app.
 */
package com.alibaba.sdk.android.openaccount;

public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private Environment environment = Environment.ONLINE;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}

/*
 * Plain stand-in for the OpenAccount sign-in SDK (not served): the environment the app picks.
 */
package com.alibaba.sdk.android.openaccount;

public enum Environment {
    ONLINE
}

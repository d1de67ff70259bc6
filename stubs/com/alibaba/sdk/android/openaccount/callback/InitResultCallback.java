/*
 * Plain stand-in for the OpenAccount sign-in SDK (not served): result of OpenAccountSDK.asyncInit.
 */
package com.alibaba.sdk.android.openaccount.callback;

public interface InitResultCallback {

    void onSuccess();

    void onFailure(int code, String message);
}

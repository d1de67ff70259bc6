/*
 * Plain stand-in for the WSF persistent-channel client (not served): told of one request's answer text or
 * failure.
 */
package com.alibaba.wsf.client.android.task;

public interface ICallBack {

    void handleSuccess(Object reserved, Object result);

    void handleFailed(Object reserved, Throwable tr);

    Class<?> getResultClass();
}

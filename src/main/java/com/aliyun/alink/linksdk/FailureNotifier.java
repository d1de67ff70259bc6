package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;

/**
 * Like SuccessNotifier, it resolves the listener at run time and tells no one if it was cleared
 * meanwhile.
 */
class FailureNotifier implements Runnable {
    final MtopFinishListenerWrapper listenerWrapper;
final IMTopRequest request;
    final MTopResponse response;
    FailureNotifier(MtopFinishListenerWrapper listenerWrapper, IMTopRequest request, MTopResponse response) {
    this.listenerWrapper = listenerWrapper;
    this.request = request;
    this.response = response;
}

    @Override
    public void run() {
    MTopBusiness.IListener listener = listenerWrapper.listener;
    if (listener != null) {
        listener.onFailed(request, response);
    }
}
}

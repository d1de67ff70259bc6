package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;

/**
 * Reads the listener when it runs, not when submitted, so after a destroy in between no one is told.
 */
class SuccessNotifier implements Runnable {
final MtopFinishListenerWrapper listenerWrapper;
    final IMTopRequest request;
    final MTopResponse response;

    SuccessNotifier(MtopFinishListenerWrapper listenerWrapper, IMTopRequest request, MTopResponse response) {
    this.listenerWrapper = listenerWrapper;
    this.request = request;
    this.response = response;
}

    @Override
    public void run() {
    MTopBusiness.IListener listener = listenerWrapper.listener;
    if (listener != null) {
        listener.onSuccess(request, response);
    }
}
}

package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopResponse;

/**
 * Reads the listener when it runs, not when submitted, so a destroy in between makes it throw.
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
    listenerWrapper.listener.onSuccess(request, response);
}
}

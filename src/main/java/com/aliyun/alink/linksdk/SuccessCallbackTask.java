/*
 * Runnable that delivers a TransitoryResponse built by ResultForwarder.onSuccess, which may still
 * carry error 4103, to that forwarder's callback through ThreadTools.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

class SuccessCallbackTask implements Runnable {
  final MtopDispatcher.ResultForwarder forwarder;
  final TransitoryResponse response;

  SuccessCallbackTask(MtopDispatcher.ResultForwarder forwarder, TransitoryResponse response) {
    this.forwarder = forwarder;
    this.response = response;
  }

  @Override
  public void run() {
    forwarder.callback.onResponse(response);
  }
}

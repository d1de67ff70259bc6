/*
 * Runnable that delivers a failure TransitoryResponse to the callback held by a ResultForwarder;
 * ResultForwarder.onFailure queues it through ThreadTools.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

class FailureCallbackTask implements Runnable {
  final MtopDispatcher.ResultForwarder forwarder;
  final TransitoryResponse response;

  FailureCallbackTask(MtopDispatcher.ResultForwarder forwarder, TransitoryResponse msg) {
    this.forwarder = forwarder;
    response = msg;
  }

  @Override
  public void run() {
    forwarder.callback.onResponse(response);
  }
}

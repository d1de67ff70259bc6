/*
 * Runnable that hands a prebuilt error response to a callback, so MtopDispatcher can report
 * validation failures through ThreadTools instead of calling back inline.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

class ErrorCallbackTask implements Runnable {
  final MtopDispatcher owner;
  final ResponseCallback callback;
  final TransitoryResponse response;

  ErrorCallbackTask(MtopDispatcher owner, ResponseCallback callback, TransitoryResponse response) {
    this.owner = owner;
    this.callback = callback;
    this.response = response;
  }

  @Override
  public void run() {
    callback.onResponse(response);
  }
}

/*
 * Runnable that delivers a parsed MTopResponse to the wrapper's listener, choosing onSuccess or
 * onFailure by the flag fixed at construction; MtopCallbackWrapper queues it through ThreadTools.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.mtop.MTopResponse;

class MtopResultTask implements Runnable {
  final MtopCallbackWrapper owner;
  final boolean success;
  final MTopResponse response;

  MtopResultTask(MtopCallbackWrapper owner, boolean success, MTopResponse response) {
    this.owner = owner;
    this.success = success;
    this.response = response;
  }

  @Override
  public void run() {
    if (success) {
      owner.listener.onSuccess(response);
    } else {
      owner.listener.onFailure(response);
    }
  }
}

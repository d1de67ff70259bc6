/*
 * Runnable that reports an AError to a WsfConnect2's listener, so a failed reply can be delivered
 * later on the UI thread.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.sdk.net.anet.api.AError;

class FailedNotifyTask implements Runnable {
  final WsfConnect2 owner;
  final AError error;

  FailedNotifyTask(WsfConnect2 owner, AError error) {
    this.owner = owner;
    this.error = error;
  }

  @Override
  public void run() {
    owner.listener.onFailed(owner.request, error);
  }
}

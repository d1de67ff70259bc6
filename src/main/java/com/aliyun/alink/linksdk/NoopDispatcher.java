/*
 * Dispatcher that drops every request; the callback is never invoked.
 */
package com.aliyun.alink.linksdk;

public class NoopDispatcher implements BusinessDispatcher {
  @Override
  public void dispatch(ApiRequest request, RequestContext context, ResponseCallback callback) {
    // just do nothing
  }
}

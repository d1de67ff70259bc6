package com.aliyun.alink.linksdk;

public interface BusinessDispatcher {
  /**
   * Sends one API request; the outcome is reported through the callback.
   */
  void dispatch(ApiRequest request, RequestContext context, ResponseCallback callback);
}

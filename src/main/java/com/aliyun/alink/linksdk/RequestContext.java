/*
 * Per-request holder pairing a TransitoryRequest with session id, user id and request id; API
 * name, params and opts are read through from the wrapped request.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;

import java.util.HashMap;

public class RequestContext {
  private String sessionId;
  private String userId;
  private TransitoryRequest request;
  private String requestId;

  // 这里是否要支持设置他业务需要用到的上下文信息？？？

  // 这个接口验证限制了RequestContext只能用于TransitoryRequest
  public static RequestContext from(TransitoryRequest request) {
    // A null request is accepted; the read-through getters then return null.
    RequestContext ctx = new RequestContext();
    ctx.request = request;
    return ctx;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getSessionId() {
    return this.sessionId;
  }

  public String getUserId() {
    return this.userId;
  }

  public String getApiName() {
    // The request's method serves as the API name that MtopDispatcher requires to be non-empty.
    return request != null ? request.getMethod() : null;
  }

  public HashMap<String, Object> getParams() {
    return request != null ? request.getParams() : null;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public HashMap<String, String> getOpts() {
    return request != null ? request.getOpts() : null;
  }
}

/*
 * Connection handle for a persistent WSF request that receives the WSF client's callbacks and
 * reports the outcome to the IOnCallListener. A failure is resent once through WSFNet; the second
 * consecutive failure completes the connect and reports code 4101 for a BadNetworkException or
 * 4201 otherwise. A successful reply is parsed as JSON: a non-zero result.code passes the raw text
 * on as the response, while a zero code, a missing result or an unparsable body ends as error
 * 4103. When the listener asks for UI safety, notifications go through WsfNotifyTask or
 * FailedNotifyTask on the UI thread.
 */
package com.aliyun.alink.linksdk;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.wsf.client.android.task.ICallBack;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.alink.sdk.net.anet.api.AConnect;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.AResponse;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.PersistentRequest;
import com.aliyun.alink.sdk.net.anet.persistentnet.BadNetworkException;
import com.aliyun.alink.sdk.net.anet.wsf.WSFNet;

public class WsfConnect2 extends AConnect implements ICallBack {
  /**
   * Counts consecutive failures; handleResult resets it to 0, so each reply restarts the
   * one-resend allowance.
   */
  private byte retryCount = 0;

  public WsfConnect2(PersistentRequest request, IOnCallListener listener) {
    super(request, listener);
  }

  @Override
  public void handleSuccess(Object reserved, Object result) {
    // The result is cast to String, matching getResultClass.
    this.handleResult(reserved, ((String) result));
  }

  @Override
  public void handleFailed(Object reserved, Throwable tr) {
    ALog.e("WSFConnect", "handleFailed(): request: " + (this.request == null ? "null" : ((PersistentRequest) this.request).data));
    ALog.e("WSFConnect", "handleFailed(): error: " + (tr == null ? "unknown" : tr.getMessage()));

    // 未达到2次，继续重试；达到2次放弃重试
    if(2 > (++retryCount)){
      // E.g. first failure: count 1, resent with no listener call; second failure: count 2, falls
      // through to the report below.
      WSFNet.getInstance().resend(this, true);
    }else if(this.listener != null) {
      this.status = Status.completed;
      String errMsg = (tr != null) ? tr.getMessage() : "WSFNet connect failed: unknown error";
      int code;
      if(tr instanceof BadNetworkException) {
        code = 3;
      }else{
        code = 2;
      }

      // The UI path hands code 3 or 2 and the message to WsfNotifyTask; the direct path maps 3 to
      // 4101 without a message and 2 to 4201 with it.
      if(this.listener.needUISafety()) {
        ThreadTools.runOnUiThread(new WsfNotifyTask(this, (byte)code, errMsg));
      }else if(code == 3) {
        AError err = new AError();
        err.setCode(4101);
        this.listener.onFailed(this.request, err);
      }else {
        AError err = new AError();
        err.setCode(4201);
        err.setMsg(errMsg);
        this.listener.onFailed(this.request, err);
      }
    }
  }

  @Override
  public Class<String> getResultClass() {
    return String.class;
  }

  void setStatus(Status status) {
    this.status = status;
  }

  /**
   * A reply with a result code is passed on as the response; one without, or an unparsable body,
   * maps to 4103.
   */
  public void handleResult(Object id, String result) {
    PersistentRequest request = (PersistentRequest)this.request;
    ALog.d("WSFConnect", "handleSuccess(): request: " + (request == null ? "null" : request.data));
    ALog.d("WSFConnect", "handleSuccess(): result: " + result);

    // Any reply ends the failure streak and completes the connect, even one reported below as an
    // error.
    this.retryCount = 0;
    this.setStatus(Status.completed);

    JSONObject ret = null;
    try {
      ret = JSONObject.parseObject(result);
    } catch (RuntimeException e) {
      // an unparsable body is reported as 4103 below
    }
    int resultCode = 0;
    if(ret == null) {
      ALog.e("WSFConnect", "handleSuccess receive invalid data");
    }else{
      JSONObject innerRet = ret.getJSONObject("result");
      if (innerRet != null) {
        // getIntValue yields 0 for a missing code, so a result object with no code ends as 4103
        // like an unparsable body.
        resultCode = innerRet.getIntValue("code");
        // Every coded reply goes to the listener, whose business layer (ALinkBusiness) judges the code.
        if (resultCode != 0) {
          if (this.response == null)
            this.response = new AResponse();
          // The raw reply text, not the parsed object, becomes the response data; e.g. a body
          // whose result.code is 1000 reaches onSuccess as that string.
          this.response.data = result;

          if (listener != null) {
            if (this.listener.needUISafety()) {
              ThreadTools.runOnUiThread(new WsfNotifyTask(this, (byte) 1, null));
            } else {
              this.listener.onSuccess(this.request, this.response);
            }
          }
          return;
        }
      }
    }

    // Builds the error for replies not passed on above; e.g. an unparsable body gets 4103.
    AError err = new AError();
    if(resultCode == 3083) {
      ALog.w("WSFConnect", "handleSuccess, but token is invalid!");
      err.setCode(4001);
    }else{
      ALog.e("WSFConnect", "handleSuccess, but receive error data, code="+resultCode);
      err.setCode(4103);
    }
    if(this.listener.needUISafety()){
      ThreadTools.runOnUiThread(new FailedNotifyTask(this, err));
    }else{
      this.listener.onFailed(this.request, err);
    }
  }
}

/*
 * Validates a request context, converts it into an MTOP request and sends it asynchronously, with
 * results returned as TransitoryResponse objects through a ResponseCallback. dispatch checks the
 * API name and opts, builds the MtopRequest, attaches the JSON-encoded params and, when both
 * session id and user id are set, registers them on the shared Mtop instance. The reply path runs
 * MtopCallbackWrapper, then ResultForwarder, which maps the gateway's MTopResponse to an AError
 * with codes, then a callback task submitted through ThreadTools. Validation errors skip the
 * network and reach the callback through ErrorCallbackTask.
 */
package com.aliyun.alink.linksdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.aliyun.alink.business.mtop.MTopResponse;

import java.util.HashMap;

import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;

public class MtopDispatcher implements BusinessDispatcher {
  /**
   * Receiver for parsed MTOP results; MtopCallbackWrapper passes isUiSafe to ThreadTools when it
   * queues each result.
   */
  public interface MtopListener {
    void onFailure(MTopResponse response);

    void onSuccess(MTopResponse response);

    boolean isUiSafe();
  }

  /**
   * Version comes from opts key "ver", default "1.0". needEcode defaults to true and is replaced
   * by opts "session" read with Boolean.parseBoolean, so any value other than a case-insensitive
   * "true" turns it off; e.g. "session" = "yes" gives false.
   */
  private final MtopRequest buildMtopRequest(RequestContext ctx) {
    boolean needEcode = true;

    MtopRequest mtopRequest = new MtopRequest();
    mtopRequest.setApiName(ctx.getApiName());

    HashMap<String, String> opts = ctx.getOpts();
    mtopRequest.setVersion((opts == null || !opts.containsKey("ver")) ? "1.0" : opts.get("ver"));
    if (opts == null || !opts.containsKey("session")) {
    } else {
      needEcode = Boolean.parseBoolean(opts.get("session"));
    }

    mtopRequest.setNeedEcode(needEcode);
    return mtopRequest;
  }

  /**
   * Adapts MtopListener results into TransitoryResponse objects for one request's
   * ResponseCallback; a new one is created on each dispatch.
   */
  class ResultForwarder implements MtopListener {
    ResponseCallback callback;
    RequestContext context;

    ResultForwarder(RequestContext context, ResponseCallback callback) {
      this.callback = callback;
      this.context = context;
    }

    @Override
    public void onSuccess(MTopResponse mtopResponse) {
      // Requires non-null data and data.code. Business code "1000" is the only success: error code
      // 0 and the data's string form as the response body.
      int subCode = 0;
      int errCode = 0;
      String errMsg = null;
      Object result = null;

      ALog.d("MtopBus", "MTop request onSuccess: " + mtopResponse.toString());
      TransitoryResponse resp = new TransitoryResponse();
      // Any other code gives error code 4103, a fixed message and the numeric business code as sub
      // code; e.g. code "2002" yields code 4103, sub code 2002, so the code must be numeric text
      // for the parseInt below.
      if (!mtopResponse.data.code.equals("1000")) {
        errCode = 4103;
        errMsg = "\u4eb2\uff0c\u4e1a\u52a1\u6267\u884c\u5931\u8d25\uff0c\u8bf7\u5206\u6790\u5177\u4f53\u539f\u56e0\uff01";
      } else {
        errCode = 0;
      }
      AError aErr = new AError();
      resp.setError(aErr);
      aErr.setCode(errCode);
      aErr.setMsg(errMsg);

      if (mtopResponse.data.code.equals("1000")) {
        result = mtopResponse.data.data;
        // A null data object leaves the response string unset while the error code stays 0.
        resp.setResponseString(result != null ? result.toString() : null);
      } else {
        subCode = Integer.parseInt(mtopResponse.data.code);
      }

      aErr.setSubDomain("mtopGateway");
      aErr.setSubCode(subCode);
      aErr.setSubMsg(mtopResponse.data.msg);

      // Submitted with true, the same value isUiSafe returns.
      ThreadTools.submitTask(new SuccessCallbackTask(this, resp), true);
    }

    @Override
    public void onFailure(MTopResponse mtopResponse) {
      // Maps the local or gateway code to a top-level code: 103 to 4101, 104 or 3083 to 4001, 2001
      // to 4102, anything else to 4201; e.g. an invalid session (104) becomes code 4001 with sub
      // code 104.
      ALog.e("MtopBus", "MTop request onFailed: " + mtopResponse.data.toString());
      TransitoryResponse resp = new TransitoryResponse();
      String errMsg = null;
      int subCode = 0;

      AError aErr = new AError();
      if (mtopResponse.data.code.equals("103")) {
        errMsg = "\u4eb2\uff0c\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8bbe\u7f6e\uff01";
        subCode = 4101;
      } else if (mtopResponse.data.code.equals("104") || mtopResponse.data.code.equals("3083")) {
        errMsg = "\u4eb2\uff0c\u767b\u5f55\u4fe1\u606f\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\uff01";
        subCode = 4001;
      } else if (mtopResponse.data.code.equals("2001")) {
        errMsg = "\u4eb2\uff0c\u5fd9\u4e0d\u8fc7\u6765\u4e86\uff0c\u7a0d\u540e\u518d\u8bd5\u8bd5\u5427\uff01";
        subCode = 4102;
      } else {
        errMsg = "\u51fa\u9519\u4e86\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01";
        subCode = 4201;
        // service error
      }

      resp.setError(aErr);
      aErr.setCode(subCode);
      aErr.setMsg(errMsg);
      aErr.setSubDomain("mtopGateway");
      // The original code is kept as the sub code, which requires data.code to be numeric text.
      aErr.setSubCode(Integer.parseInt(mtopResponse.data.code));
      aErr.setSubMsg(mtopResponse.data.msg);

      ThreadTools.submitTask(new FailureCallbackTask(this, resp), true);
    }

    @Override
    public boolean isUiSafe() {
      return true;
    }
  }


  @Override
  public void dispatch(ApiRequest request, RequestContext ctx, ResponseCallback callback) {
    String errMsg = null;
    do {
      String api = ctx.getApiName();
      if (api == null || api.length() <= 0) {
        errMsg = String.format(
                "{ 'code':'%d', 'message':'\u53c2\u6570\u4e3a\u7a7a', 'extra':{'type':'EMPTY_PARAMETER', 'parameter':'%s'}}",
                4300,
                "method");
        break;
      }

      HashMap<String, String> opts = ctx.getOpts();
      if (opts == null || opts.size() <= 0) {
        errMsg = String.format(
                "{ 'code':'%d', 'message':'\u53c2\u6570\u4e3a\u7a7a', 'extra':{'type':'EMPTY_PARAMETER', 'parameter':'%s'}}",
                4300,
                "opts");
        break;
      }

      MtopRequest mtopRequest = this.buildMtopRequest(ctx);
      ALog.d("MtopBus", "MTop Request: " + mtopRequest.toString());

      // The request body is ctx.getParams() serialized as a fastjson JSONObject string.
      String dataStr = new JSONObject(ctx.getParams()).toString();
      mtopRequest.setData(dataStr);

      String token = ctx.getSessionId();
      String userId = ctx.getUserId();
      // Session info is registered only when both token and user id are non-empty.
      if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)) {
        Mtop.instance(null).registerSessionInfo(token, userId);
        ALog.d("MtopBus", "MTop token: " + token + " userId:" + userId);
      }

      Mtop mtopInstance = Mtop.instance(null);
      // MtopSettings.appKey is read on every dispatch.
      MtopBuilder mtopBuilder = mtopInstance.build(mtopRequest, MtopSettings.appKey);
      mtopBuilder.addListener(new MtopCallbackWrapper(new ResultForwarder(ctx, callback)));
      // POST only when opts "post" is exactly "1"; any other value or no such key means GET.
      mtopBuilder.reqMethod(opts.containsKey("post") && opts.get("post").equals("1") ? MethodEnum.POST : MethodEnum.GET);
      mtopBuilder.asyncRequest();
    }
    while (false);

    // With a null callback a validation error is dropped without any report.
    if (errMsg != null && callback != null) {
      TransitoryResponse resp = new TransitoryResponse();
      AError aErr = new AError();
      aErr.setCode(4201);
      aErr.setMsg(errMsg);
      aErr.setSubDomain("mtopGateway");
      resp.setError(aErr);

      ThreadTools.submitTask(new ErrorCallbackTask(this, callback, resp), true);
    }
  }
}

/*
 * Turns an MTOP finish event into an MTopResponse and reports it at most once to an
 * MtopDispatcher.MtopListener as success or failure. onFinished first checks the transport result
 * in processMtopResponse; on transport failure that method builds a failure response with a local
 * code and dispatches it itself. On transport success the byte body is parsed as JSON into
 * MTopResponse, request metadata is copied onto it, and checkBusinessResult chooses failure (no
 * data or business code 2001) or success. Every report goes through dispatchResult, which queues
 * an MtopResultTask with ThreadTools, passing the listener's isUiSafe flag.
 */
package com.aliyun.alink.linksdk;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.business.mtop.MTopResponseData;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

public class MtopCallbackWrapper implements MtopCallback.MtopFinishListener {
  private static String TAG = "MTopFinishListenerWrapper";

  /**
   * When null, dispatchResult drops every result; MtopResultTask reads this field only when it
   * runs.
   */
  MtopDispatcher.MtopListener listener = null;

  public MtopCallbackWrapper(MtopDispatcher.MtopListener listener) {
    this.listener = listener;
  }

  @Override
  public void onFinished(MtopFinishEvent event, Object reqContext) {
    ALog.d(TAG, "onFinished()");
    // A null event is ignored: no result is dispatched.
    if (event != null) {
      MtopResponse originalMtopResponse = event.getMtopResponse();

      // A false return means processMtopResponse has already dispatched a failure, so nothing more
      // is sent here.
      if (this.processMtopResponse(originalMtopResponse, reqContext)) {
        MTopResponse mtopResponse = null;
        try {
          // Decoded with the platform default charset; any exception from reading or parsing is
          // only logged and falls through to an empty response.
          String dataStr = new String(originalMtopResponse.getBytedata());
          ALog.d(TAG, "data: " + dataStr);
          mtopResponse = JSON.parseObject(dataStr, MTopResponse.class);
        } catch (Exception e) {
          ALog.e(TAG, "onFinished()", e);
        }

        // An empty MTopResponse has null data, which checkBusinessResult turns into a code 101
        // failure.
        if (mtopResponse == null) {
          mtopResponse = new MTopResponse();
        }

        // Copied so the listener sees the caller's request context and the raw MTOP response
        // alongside the parsed body.
        mtopResponse.reqContext = reqContext;
        mtopResponse.originalMtopResponse = originalMtopResponse;
        mtopResponse.setApi(originalMtopResponse.getApi());
        mtopResponse.setV(originalMtopResponse.getV());
        boolean businessExecuteStus = this.checkBusinessResult(mtopResponse);
        if (businessExecuteStus) {
          dispatchResult(mtopResponse, true);
        }
      } else {
        ALog.d(TAG, "onFinished(): mtop request failed");
      }
    }
  }

  /**
   * Returns true only when the raw response exists and isApiSuccess; otherwise it builds and
   * dispatches the failure itself and returns false, so the caller must not dispatch again.
   */
  private boolean processMtopResponse(MtopResponse originalMtopResponse, Object reqContext) {
    if (originalMtopResponse != null) {
      ALog.d(TAG, "processMtopAPIResponse(): api: " + originalMtopResponse.getApi());
      ALog.d(TAG, "processMtopAPIResponse(): isApiSuccess(): " + originalMtopResponse.isApiSuccess());
      ALog.d(TAG, "processMtopAPIResponse(): retCode: " + originalMtopResponse.getRetCode());
      ALog.d(TAG, "processMtopAPIResponse(): retMsg: " + originalMtopResponse.getRetMsg());
    }

    boolean isSuccess = false;
    // Codes are picked in this order: null response 101, illegal sign 102, 41X results keep the
    // gateway retCode, network error or no network 103, invalid session 104, anything else the
    // gateway retCode. E.g. a response whose isNoNetwork is true gets 103 and the fixed message
    // below, unless an earlier check matched first.
    if (originalMtopResponse == null || !originalMtopResponse.isApiSuccess()) {
      MTopResponse mtopResponse = new MTopResponse();
      mtopResponse.reqContext = reqContext;
      mtopResponse.data = new MTopResponseData();
      mtopResponse.data.data = null;
      // The gateway retMsg is the default message; the null and network branches below overwrite
      // it with fixed text.
      if (originalMtopResponse != null) {
        mtopResponse.data.msg = originalMtopResponse.getRetMsg();
        mtopResponse.data.description = originalMtopResponse.getRetMsg();
      }

      // 1. network not available.
      // 2. mtop internal error.

      if (originalMtopResponse == null) {
        mtopResponse.data.msg = "\u672a\u77e5\u9519\u8bef: \u65e0\u6570\u636e\u8fd4\u56de";
        mtopResponse.data.description = "\u672a\u77e5\u9519\u8bef: \u65e0\u6570\u636e\u8fd4\u56de";
        mtopResponse.data.code = "101";
      } else if (originalMtopResponse.isIllegelSign()) {
        mtopResponse.data.code = "102";// 非法签名
      } else if (originalMtopResponse.is41XResult()) {
        mtopResponse.data.code = originalMtopResponse.getRetCode();
      } else if (originalMtopResponse.isNetworkError() || originalMtopResponse.isNoNetwork()) {
        mtopResponse.data.msg = "\u7f51\u7edc\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00";
        mtopResponse.data.description = "\u7f51\u7edc\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00";
        mtopResponse.data.code = "103";//网络连接已经断开
      } else if (originalMtopResponse.isSessionInvalid()) {//session无效
        ALog.d(TAG, "onFinished(): session invalid");
        mtopResponse.data.code = "104";
      } else {
        mtopResponse.data.code = originalMtopResponse.getRetCode();
      }

      mtopResponse.originalMtopResponse = originalMtopResponse;
      if (originalMtopResponse != null) {
        mtopResponse.setApi(originalMtopResponse.getApi());
        mtopResponse.setV(originalMtopResponse.getV());
      }

      this.dispatchResult(mtopResponse, false);
    } else {
      isSuccess = true;
    }

    return isSuccess;
  }

  /**
   * Missing data or code 2001 is dispatched as a failure (missing data first gets code 101) and
   * returns false; any other code, including error codes, returns true and is reported by the
   * caller as success, leaving ResultForwarder.onSuccess to check for 1000.
   */
  private boolean checkBusinessResult(MTopResponse mtopResponse) {
    boolean isSuccess = false;
    if (mtopResponse.data == null || "2001".equals(mtopResponse.data.code)) {
      if (mtopResponse.data == null) {
        mtopResponse.data = new MTopResponseData();
        mtopResponse.data.code = "101";
        mtopResponse.data.description = "\u672a\u77e5\u9519\u8bef: \u65e0\u6570\u636e\u8fd4\u56de";
        mtopResponse.data.msg = "\u672a\u77e5\u9519\u8bef: \u65e0\u6570\u636e\u8fd4\u56de";
      }

      this.dispatchResult(mtopResponse, false);
    } else {
      isSuccess = true;
    }
    return isSuccess;
  }

  /**
   * With no listener the result is dropped; otherwise the listener's isUiSafe flag is passed to
   * ThreadTools.submitTask along with the task.
   */
  private void dispatchResult(MTopResponse resp, boolean success) {
    if (listener != null) {
      ThreadTools.submitTask(new MtopResultTask(this, success, resp), listener.isUiSafe());
    }
  }

}

/*
 * Turns each finished Mtop call into at most one onSuccess or onFailed on the caller's listener,
 * in two stages. First the SDK-level outcome is checked: a missing response or a failed API result
 * becomes an error MTopResponse with a code and message and is reported as a failure. A
 * session-invalid response also triggers an automatic session refresh through AlinkLoginBusiness.
 * Otherwise the body bytes are parsed with fastjson into an MTopResponse, and the ALink-level code
 * is checked, where only "1000" counts as success. Callbacks are queued on ThreadTools on the
 * thread kind the listener asks for through needUISafety.
 */
package com.aliyun.alink.linksdk;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.business.mtop.MTopResponseData;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

public class MtopFinishListenerWrapper implements MtopCallback.MtopFinishListener {
    /**
     * Public so MTopBusiness can swap or clear it. One wrapper serves all requests of its
     * MTopBusiness, so a change here reaches every callback not yet run.
     */
    public MTopBusiness.IListener listener = null;
    private static String TAG = "MTopFinishListenerWrapper";

    public MtopFinishListenerWrapper(MTopBusiness.IListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinished(MtopFinishEvent mtopFinishEvent, Object object) {
        ALog.d(TAG, "onFinished()");

        // A null event produces no callback at all.
        if (mtopFinishEvent == null) {
            return;
        }

        IMTopRequest request = null;
        Object requestContext = null;

        // The cast relies on the tag set by MTopBusiness.request; an object of any other type
        // throws ClassCastException here.
        ALinkRequestContext aLinkRequestContext = (ALinkRequestContext) object;
        if (aLinkRequestContext != null) {
            request = aLinkRequestContext.request;
        }

        if (aLinkRequestContext != null) {
            requestContext = aLinkRequestContext.requestContext;
        }
        MtopResponse originalMtopResponse = mtopFinishEvent.getMtopResponse();

        // 第1步：处理Mtop API返回的基本错误（错误由Mtop SDK返回，例如：网络连接错误，会话过期，或返回API结果总体结构不正确等）
        boolean apiProcessResult_Ret = processMtopResponse(originalMtopResponse, request, requestContext);

        // SESSION失效错误：尝试重新登录，并将错误信息返回给调用者
        if (!apiProcessResult_Ret) {
            // The failure is already queued by processMtopResponse; the refresh uses the automatic
            // type with no callback, and the caller gets no second result.
            if (originalMtopResponse != null && originalMtopResponse.isSessionInvalid()) {
                ALog.d(TAG, "onFinished(): session invalid");
                AlinkLoginBusiness.getInstance().refreshSession();
            }
            return;
        }


        // 第2步：处理ALINK API返回的基本错误（错误由ALINK返回，例如：用户不存在）
        MTopResponse mTopResponse = null;
        // 第3步：对于API调用成功的情况，解析返回的JSON结果数据
        try {
            // Reached only when processMtopResponse returned true, which needs a non-null
            // response. The bytes are decoded with the platform default charset. A parse error or
            // an empty parse result leaves an empty MTopResponse, whose missing data
            // processALinkResponse then reports as code "101".
            String responeData = new String(originalMtopResponse.getBytedata());
            ALog.d(TAG, "data: " + responeData);
            mTopResponse = JSON.parseObject(responeData, MTopResponse.class);

        } catch (Exception e) {
            ALog.e(TAG, "onFinished()", e);
            mTopResponse = null;
        }
        if (mTopResponse == null) {
            mTopResponse = new MTopResponse();
        }

        // Like the rest of this method, this takes the caller's context only when one is attached.
        mTopResponse.reqContext = requestContext;
        mTopResponse.originalMtopResponse = originalMtopResponse;
        // Api and version always come from the SDK response and overwrite whatever the body held.
        mTopResponse.setApi(originalMtopResponse.getApi());
        mTopResponse.setV(originalMtopResponse.getV());

        boolean apiProcessResult_ALink = processALinkResponse(mTopResponse, request, requestContext);
        if (apiProcessResult_ALink) {
            notifySuccess(request, mTopResponse);
        }
    }


    /**
     * 处理Mtop API返回的基本错误
     * 该错误由Mtop SDK返回，例如：网络连接错误，会话过期，或返回API结果总体结构不正确等
     */
    private boolean processMtopResponse(MtopResponse originalMtopResponse, IMTopRequest request, Object requestContext) {
        // Returns true only when the SDK response exists and isApiSuccess is true. Otherwise it
        // builds an error response, queues onFailed and returns false; for example a network error
        // gives code "INVOKE_NET_ERROR" and false. The branches are tested in order, so a response
        // that is both an illegal sign and a 41X result gets the fixed code "3084". The last
        // branch keeps the SDK's own ret code and message.
        MTopResponse mTopResponse = null;
        if (originalMtopResponse != null) {
            ALog.d(TAG, "processMtopAPIResponse(): api: " + originalMtopResponse.getApi());
            ALog.d(TAG, "processMtopAPIResponse(): isApiSuccess(): " + originalMtopResponse.isApiSuccess());
            ALog.d(TAG, "processMtopAPIResponse(): retCode: " + originalMtopResponse.getRetCode());
            ALog.d(TAG, "processMtopAPIResponse(): retMsg: " + originalMtopResponse.getRetMsg());
        }

        // MTOP执行的结果为null
        if (originalMtopResponse == null) {
            // No api or version can be copied in this case, which is why the copy below checks for
            // null.
            mTopResponse = new MTopResponse();
            mTopResponse.reqContext = requestContext;
            mTopResponse.data = new MTopResponseData();
            mTopResponse.data.data = null;
            mTopResponse.data.msg = "未知错误: 无数据返回";
            mTopResponse.data.description = "未知错误: 无数据返回";
            mTopResponse.data.code = "101";

            // API执行返回错误（由Mtop SDK返回），包括：非法访问、网络连接错误，会话过期，或返回API结果总体结构不正确等
        } else if (!originalMtopResponse.isApiSuccess()) {
            if (originalMtopResponse.isIllegelSign()) {
                mTopResponse = new MTopResponse();
                mTopResponse.reqContext = requestContext;
                mTopResponse.data = new MTopResponseData();
                mTopResponse.data.data = null;
                mTopResponse.data.msg = originalMtopResponse.getRetMsg();
                mTopResponse.data.description = originalMtopResponse.getRetMsg();
                mTopResponse.data.code = "3084";
            } else if (originalMtopResponse.is41XResult()) {
                mTopResponse = new MTopResponse();
                mTopResponse.reqContext = requestContext;
                mTopResponse.data = new MTopResponseData();
                mTopResponse.data.data = null;
                mTopResponse.data.msg = originalMtopResponse.getRetMsg();
                mTopResponse.data.description = originalMtopResponse.getRetMsg();
                mTopResponse.data.code = originalMtopResponse.getRetCode();

            } else if (originalMtopResponse.isNetworkError()) {
                mTopResponse = new MTopResponse();
                mTopResponse.reqContext = requestContext;
                mTopResponse.data = new MTopResponseData();
                mTopResponse.data.data = null;
                mTopResponse.data.msg = "网络连接已经断开";
                mTopResponse.data.description = "网络连接已经断开";
                mTopResponse.data.code = "INVOKE_NET_ERROR";
            } else {
                mTopResponse = new MTopResponse();
                mTopResponse.reqContext = requestContext;
                mTopResponse.data = new MTopResponseData();
                mTopResponse.data.data = null;
                mTopResponse.data.msg = originalMtopResponse.getRetMsg();
                mTopResponse.data.description = originalMtopResponse.getRetMsg();
                mTopResponse.data.code = originalMtopResponse.getRetCode();
            }
        }


        if (mTopResponse != null) {
            mTopResponse.originalMtopResponse = originalMtopResponse;
            if (originalMtopResponse != null) {
                mTopResponse.setApi(originalMtopResponse.getApi());
                mTopResponse.setV(originalMtopResponse.getV());
            }
            notifyFailed(request, mTopResponse);
        }

        ALog.d(TAG, "processMtopAPIResponse(): ret: " + (mTopResponse == null));
        return mTopResponse == null ? true : false;
    }

    /**
     * 处理ALINK API返回的基本错误
     */
    private boolean processALinkResponse(MTopResponse alinkResponse, IMTopRequest request, Object requestContext) {
        // A missing response or missing data is filled in as code "101" and reported as a failure.
        // Any code other than "1000", including a null code, is reported with the body's code and
        // message untouched; for example code "2000" queues onFailed and returns false. A
        // replacement object made here is the one sent to the listener, not the caller's.
        boolean success = false;

        // ALink执行的结果为null
        if (alinkResponse == null || alinkResponse.data == null) {
            if (alinkResponse == null) {
                alinkResponse = new MTopResponse();
            }
            if (alinkResponse.data == null) {
                alinkResponse.data = new MTopResponseData();
            }
            alinkResponse.data.code = "101";
            alinkResponse.data.description = "未知错误: 无数据返回";
            alinkResponse.data.msg = "未知错误: 无数据返回";

            // API执行成功
        } else if ("1000".equals(alinkResponse.data.code)) {
            success = true;
        }

        alinkResponse.reqContext = requestContext;
        if (!success) {
            notifyFailed(request, alinkResponse);
        }
        ALog.d(TAG, "processALinkAPIResponse(): ret: " + success);
        return success;
    }

    private void notifySuccess(final IMTopRequest request, final MTopResponse response) {
        // Nothing is queued if no listener is set at this moment. needUISafety is read now, at
        // submit time, while the notifier reads the listener again when it runs.
        if (listener != null) {
            ThreadTools.submitTask(new SuccessNotifier(this, request, response), listener.needUISafety());
        }
    }

    private void notifyFailed(final IMTopRequest request, final MTopResponse errorResponse) {
        if (listener != null) {
            ThreadTools.submitTask(new FailureNotifier(this, request, errorResponse), listener.needUISafety());
        }
    }
}

/*
 * Wraps MtopNet's asynchronous send so callers get typed callbacks. request() logs the request and
 * passes it to MtopNet.asyncSend with an anonymous IOnCallListener. That listener casts the
 * generic request and response back to their transitory types and forwards them to the IListener
 * given at construction. Failures are logged before they are forwarded, and a null IListener drops
 * both outcomes.
 */
package com.aliyun.alink.business.alink;

import com.aliyun.alink.linksdk.MtopNet;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.AResponse;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

/**
 * Sends one-shot cloud API requests through MtopNet and tells the listener of the answer on the main
 * thread (MtopNet's dispatcher delivers there).
 */
public class ALinkBusinessEx {

    private static final String TAG = ALog.makeLogTag(ALinkBusinessEx.class);

    public interface IListener {

        void onSuccess(TransitoryRequest request, TransitoryResponse response);

        void onFailed(TransitoryRequest request, AError error);
    }

    /**
     * May be null; both callbacks check it before use.
     */
    private IListener listener;

    public ALinkBusinessEx(IListener listener) {
        this.listener = listener;
    }

    public void request(TransitoryRequest request) {
        ALog.d(TAG, "request(): " + request);
        MtopNet.getInstance().asyncSend(request, new IOnCallListener() {
            @Override
            public void onSuccess(ARequest request, AResponse response) {
                if (listener != null) {
                    // The casts expect MtopNet to hand back the same TransitoryRequest it was
                    // given, together with a TransitoryResponse; any other response type throws
                    // ClassCastException here.
                    listener.onSuccess((TransitoryRequest) request, (TransitoryResponse) response);
                }
            }

            @Override
            public void onFailed(ARequest request, AError error) {
                ALog.d(TAG, "onFailed(): " + error);
                if (listener != null) {
                    listener.onFailed((TransitoryRequest) request, error);
                }
            }

            @Override
            public boolean needUISafety() {
                // true asks for the UI-safe delivery that the class comment relies on.
                return true;
            }
        });
    }
}

/*
 * Singleton INet that sends each TransitoryRequest through the dispatcher NetSelector picks,
 * filling its RequestContext with the logged-in session, user and a fresh request id. init stores
 * the Android context, applies the configured ALink environment and defaults the channel to the
 * MTOP tag, which selects transport and protocol type 1 and configures the global MTOP
 * environment. Replies come back through MtopRequestCallback, which routes them to the caller's
 * IOnCallListener by error code. setEnv reconfigures MTOP only once the channel is the MTOP tag,
 * so on the first init the environment is applied by setChannel, not by setEnv.
 */
package com.aliyun.alink.linksdk;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.alink.ALinkEnv;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.sdk.net.anet.api.AConnect;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.INet;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

import java.util.concurrent.atomic.AtomicLong;

import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopSetting;

public class MtopNet implements INet {
    /**
     * Shared by all calls; getAndIncrement gives each call its own counter value for
     * nextRequestId.
     */
    private static AtomicLong sequence = new AtomicLong();
    private static String mtopTag = "MTOP";
    private Context context;
    private ALinkEnv env;

    private String channel;

    public static MtopNet getInstance() {
        return Holder.instance;
    }

    public void init(Context context) {
        this.context = context;
        this.setEnv(ALinkConfigure.alinkEnv);

        if (TextUtils.isEmpty(channel)) {
            setChannel(mtopTag);
        }
    }

    //asyncSend
    @Override
    public AConnect asyncSend(ARequest request, IOnCallListener onCallListener) {
        // Both arguments must be non-null and the request a TransitoryRequest; otherwise a
        // RuntimeException is thrown before anything is sent.
        if (request == null || onCallListener == null) {
            throw new RuntimeException("parameter is null");
        }

        if (!(request instanceof TransitoryRequest)) {
            throw new RuntimeException("request Must be TransitoryRequest");
        }

        // The returned connect carries the request and listener that retry reuses; replies go
        // through MtopRequestCallback, not through it.
        WsfConnect connect = new WsfConnect(request, onCallListener);
        TransitoryRequest transitoryReq = (TransitoryRequest) request;
        RequestContext ctx = RequestContext.from(transitoryReq);
        ctx.setSessionId(AlinkLoginBusiness.getInstance().getSessionID());
        ctx.setUserId(AlinkLoginBusiness.getInstance().getUserID());
        ctx.setRequestId(nextRequestId());

        ResponseCallback cb = new MtopRequestCallback(transitoryReq, onCallListener);

        // NetSelector.getProtocol() fills the ApiRequest argument, which MtopDispatcher does not
        // read; it takes everything from ctx.
        NetSelector.getTransport().dispatch(NetSelector.getProtocol(), ctx, cb);

        return connect;
    }


    @Override
    public void retry(AConnect aConnect) {
        // A retry is a new send with a new request id and the current session, not a resend of the
        // same context.
        asyncSend(aConnect.getRequest(), aConnect.getListener());
    }

    private String nextRequestId() {
        long seqno = sequence.getAndIncrement();
        // Past 9999 the suffix wraps to 1, not 0, so it stays four digits; each counter value maps to
        // its own suffix, so neither the next call nor a concurrent one repeats it.
        if (seqno >= 10000) {
            // E.g. counter 42 gives the current millis followed by "0042"; counter 10000 gives
            // suffix 0001 and 19998 gives 9999.
            seqno = (seqno - 1) % 9999 + 1;
        }
        String requestId = String.format("%04d", seqno);
        requestId = System.currentTimeMillis() + requestId;
        return requestId;
    }

    public void setEnv(ALinkEnv env) {
        this.env = env;
        if (this.channel != null && this.channel.equals(mtopTag)) {
            this.applyEnvMode();
        }
    }

    /**
     * Daily maps to TEST, Preview to PREPARE, any other environment, null included, to ONLINE; the
     * global mode is set before Mtop.instance is obtained with the stored context.
     */
    private void applyEnvMode() {
        EnvModeEnum eme = EnvModeEnum.ONLINE;

        if (this.env == ALinkEnv.Daily) {
            eme = EnvModeEnum.TEST;
        } else if (this.env == ALinkEnv.Preview) {
            eme = EnvModeEnum.PREPARE;
        }

        SDKConfig.getInstance().setGlobalEnvMode(eme);
        MtopSetting.setAppKeyIndex(0, 2);
        Mtop.instance(this.context);
    }

    /**
     * Only the MTOP tag is accepted: it is stored, transport type 1 selected and MTOP configured;
     * any other value leaves the channel unchanged. Protocol type 1 is set in every case.
     */
    public void setChannel(String channel) {
        if (channel != null && channel.equals(mtopTag)) {
            this.channel = channel;

            NetSelector.setTransportType(1);

            this.applyEnvMode();
        }

        NetSelector.setProtocolType(1);
    }

    /**
     * Success means error code 0; anything else goes to onFailed with the AError, so
     * result.getError() must be non-null, as it is for every response MtopDispatcher builds.
     */
    class MtopRequestCallback implements ResponseCallback {
        IOnCallListener listener;
        TransitoryRequest request;

        private MtopRequestCallback(TransitoryRequest request, IOnCallListener listener) {
            this.listener = listener;
            this.request = request;
        }

        @Override
        public void onResponse(TransitoryResponse result) {
            if (listener != null) {
                // The request's invoked context is copied onto the response before the listener
                // sees it.
                result.setInvokedContext(request.getInvokedContext());
                if (result.getError().getCode() == 0) {
                    listener.onSuccess(request, result);
                } else {
                    listener.onFailed(request, result.getError());
                }
            }
        }
    }

    /**
     * The instance is created by class initialization on the first getInstance call, which the JVM
     * runs once even under concurrent access.
     */
    static class Holder {
        private static final MtopNet instance = new MtopNet();
    }

}

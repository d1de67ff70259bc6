/*
 * Plain stand-in for the mtop gateway SDK (not served): one call being sent. The gateway's checks (network, app
 * key to sign with, session) come first, then the stand-in cloud answers; the listener is told on a
 * background thread, as the gateway's network thread does.
 */
package mtopsdk.mtop.intf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cloud.IotCloud;
import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

public class MtopBuilder {

    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    private final Mtop mtop;
    private final MtopRequest request;
    private final String appKey;
    private MtopCallback.MtopFinishListener listener;
    private Object reqContext;
    private MethodEnum method = MethodEnum.GET;

    MtopBuilder(Mtop mtop, MtopRequest request, String appKey) {
        this.mtop = mtop;
        this.request = request;
        this.appKey = appKey;
    }

    public MtopBuilder addListener(MtopCallback.MtopFinishListener listener) {
        this.listener = listener;
        return this;
    }

    public MtopBuilder reqContext(Object reqContext) {
        this.reqContext = reqContext;
        return this;
    }

    /**
     * The method is kept, but send never reads it; the real gateway SDK sends the call by GET or
     * POST as set here.
     */
    public MtopBuilder reqMethod(MethodEnum method) {
        this.method = method;
        return this;
    }

    /**
     * Returns nothing, where the real SDK's asyncRequest returns an ApiID that can cancel the
     * call.
     */
    public void asyncRequest() {
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                MtopResponse response = send();
                if (listener != null) {
                    listener.onFinished(new MtopFinishEvent(response), reqContext);
                }
            }
        });
    }

    private MtopResponse send() {
        String api = request.getApiName();
        String v = request.getVersion();
        if (!networkConnected(mtop.context)) {
            return new MtopResponse(api, v, MtopResponse.NO_NETWORK, "网络不可用", null);
        }
        if (appKey == null && MtopSetting.onlineAppKeyIndex < 0) {
            return new MtopResponse(api, v, MtopResponse.ILLEGAL_SIGN, "非法签名", null);
        }
        String userId = null;
        if (request.isNeedEcode()) {
            if (mtop.sid == null || !IotCloud.get().sessionValid(mtop.sid)) {
                return new MtopResponse(api, v, MtopResponse.SESSION_EXPIRED, "Session过期", null);
            }
            userId = mtop.userId;
        }
        JSONObject params = JSON.parseObject(request.getData());
        JSONObject result = IotCloud.get().call(api, params == null ? new JSONObject() : params, userId);
        if (result == null) {
            return new MtopResponse(api, v, MtopResponse.API_NOT_FOUND, "API不存在", null);
        }
        JSONObject body = new JSONObject(true);
        body.put("api", api);
        body.put("v", v);
        JSONArray ret = new JSONArray();
        ret.add(MtopResponse.SUCCESS + "::调用成功");
        body.put("ret", ret);
        body.put("data", result);
        return new MtopResponse(api, v, MtopResponse.SUCCESS, "调用成功",
                body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean networkConnected(Context context) {
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

/*
 * Sends asynchronous requests through the Mtop SDK and routes every result to one finish-listener
 * wrapper owned by this object. Each request first gets a fresh ALink context JSON set on it, then
 * is built with the configured app key. It is tagged with an ALinkRequestContext holding the
 * request and the caller's context object, and sent. The wrapper later reads that tag back to tell
 * the listener which request finished. Changing the listener affects results still in flight,
 * because the notifiers read the wrapper's field when they run.
 */
package com.aliyun.alink.business.mtop;

import com.aliyun.alink.LinkSDK;
import com.aliyun.alink.linksdk.TokenProvider;
import com.aliyun.alink.linksdk.MtopSettings;
import com.aliyun.alink.linksdk.MtopFinishListenerWrapper;
import com.aliyun.alink.linksdk.ALinkRequestContext;

import java.util.concurrent.atomic.AtomicLong;

import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;

import org.json.JSONObject;

public class MTopBusiness {
    /**
     * 调用MTop API失败时所返回的结果报文
     */
    public final static String ERROR_RESPONSE_MTOP_API_FAILED =
            "{\"api\": \"mtop.taobao.alink.app.health.queryKpiSetting\", \"v\": \"1.0\", \"ret\": [\"success::2000\"], \"data\": { \"item\": { \"code\": \"9999\", \"msg\": \"FAILED\", \"description\": \"MTOP-API调用失败\" }}}";


    /**
     * Shared by every request this object sends. After destroy it is null, so setListener must not
     * be called then, and getListener returns null.
     */
    private MtopFinishListenerWrapper finishListenerWrapper;
    private static final String TAG = "MTopBusiness";
    /**
     * Static, so request IDs count up by one across all instances in the process, starting at 0.
     */
    private static AtomicLong requestId = new AtomicLong();

    /**
     * 使用默认的Listener构造一个新的MTopBusiness对象
     */
    public MTopBusiness() {
        this(null);
    }

    /**
     * 使用指定的Listener构造一个新的MTopBusiness对象
     *
     * @param listener 用户自定义的处理异步请求结果的监听器
     */
    public MTopBusiness(IListener listener) {
        finishListenerWrapper = new MtopFinishListenerWrapper(listener);
    }

    /**
     * 销毁该MTopBusiness对象
     *
     * 注： 这里的销毁，表示将该对象对Listener的引用切断
     */
    public void destroy() {
        // Clearing the listener first matters because requests in flight still hold the wrapper;
        // their notifiers then find null and call no one.
        finishListenerWrapper.listener = null;
        finishListenerWrapper = null;
    }

    public void setListener(IListener listener) {
        finishListenerWrapper.listener = listener;
    }

    public IListener getListener() {
        if (finishListenerWrapper != null) {
            return finishListenerWrapper.listener;
        }
        return null;
    }
    /**
     * 针对指定的MTopAPI请求（使用GET方式发送请求），发送一个Mtop异步请求
     *
     * @param mtopRequest 对应IMTopRequest子类的对象
     */
    public void request(IMTopRequest mtopRequest, Object requestContext) {
        request(mtopRequest, MethodEnum.GET, requestContext);
    }

    /**
     * 针对指定的MTopAPI请求，发送一个Mtop异步请求
     *
     * @param mtopRequest 对应IMTopRequest子类的对象
     * @param methodEnum 请求方法，例如GET, POST, 详见{@link MethodEnum}
     */
    public void request(final IMTopRequest mtopRequest, final MethodEnum methodEnum, final Object requestContext) {
        // MTopBusiness需要上传上下文信息
        if (mtopRequest != null) {
            // A null request skips this step but is still handed to the builder.
            mtopRequest.setRequestContext(generateALinkRequestContent());
        }
        final MtopBuilder mtopBuilder = Mtop.instance(LinkSDK.getContext()).build(mtopRequest, MtopSettings.appKey);

        ALinkRequestContext aLinkRequestContext = new ALinkRequestContext();
        aLinkRequestContext.request = mtopRequest;
        aLinkRequestContext.requestContext = requestContext;

        // Listener, context tag and method are all set before asyncRequest, so the result can
        // always be matched to this request.
        mtopBuilder.addListener(finishListenerWrapper);
        mtopBuilder.reqContext(aLinkRequestContext);
        mtopBuilder.reqMethod(methodEnum);

        // 请求发送
        mtopBuilder.asyncRequest();
    }

    public interface IListener {
        void onSuccess(IMTopRequest request, MTopResponse response);

        boolean needUISafety();
        void onFailed(IMTopRequest request, MTopResponse response);
    }

    /**
     * 生成ALink请求中所需的requestContent字段的内容
     *
     * @return 返回ALink请求中所需的requestContent字段的内容
     */
    public static String generateALinkRequestContent() {
        JSONObject object = new JSONObject();
        try {
            object.put("alink", "1.0");
            // The ID and the time are stored as strings; for example the third call in a process
            // carries requestId "2". If a put throws, the trace is printed and the fields added so
            // far are still returned.
            object.put("requestId", "" + requestId.getAndIncrement());
            object.put("requestTime", "" + System.currentTimeMillis());
            object.put("jsonrpc", "2.0");
            object.put("lang", "en");
            object.put("token", TokenProvider.getToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return object.toString();
    }
}

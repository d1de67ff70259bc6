/*
 * Sends ALinkRequest objects over the persistent connection and turns the replies into listener
 * callbacks, recovering from some server result codes on its own. request() wraps a request in a
 * PersistentRequest and lets the global watcher and then the instance watcher see it. It then
 * hands the request to WsfNetManager together with the instance's ResponseCallback. The callback
 * parses the reply and branches on its result code; a login or time-sync code sends a follow-up
 * ContextRequest that carries the original, which is rebuilt and resent when the follow-up
 * succeeds. Listener calls can be moved to the UI thread.
 */
package com.aliyun.alink.business.alink;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.linksdk.WsfNetManager;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.AResponse;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.PersistentRequest;

public class ALinkBusiness {

    private static final String TAG = ALog.makeLogTag(ALinkBusiness.class);
    /**
     * Shared by every instance. It starts as a DefaultGlobalRequestWatcher and can be replaced or
     * set to null, in which case only the instance watcher is told about requests.
     */
    private static IRequestWatcher globalRequestWatcher = new DefaultGlobalRequestWatcher();
    private IRequestWatcher requestWatcher = null;
    private IListener listener = null;
    /**
     * One callback per instance. sendRequest registers it only while a listener is set.
     */
    private IOnCallListener callListener = null;
    /**
     * Canned replies in the server's result format. They are parsed with ALinkResponse.parse to
     * report locally detected failures through the same onFailed path as server errors.
     */
    public static final String ERROR_RESPONSE_NETWORK_LOSTED = "{\"result\":{\"msg\": \"网络连接已经断开\",\"code\": \"INVOKE_NET_ERROR\"}}";
    public static final String ERROR_RESPONSE_WSF_NEEDLOGIN = "{\"result\":{\"msg\": \"Need Login First.\",\"code\": \"3084\"}}";
    public static final String ERROR_RESPONSE_WSF_BADREQUEST = "{\"result\":{\"msg\": \"wsf request failed.\",\"code\": \"INVOKE_SERVER_ERROR\"}}";
    public static final String ERROR_RESPONSE_WSF_BADRESPONSE = "{\"result\":{\"msg\": \"wsf response error.\",\"code\": \"INVOKE_SERVER_ERROR\", \"description\":\"网络不给力\"}}";
    public static final String ERROR_RESPONSE_WSF_ILLEGAL_SID = "{\"result\": {\"code\": \"3084\", \"msg\": \"login token illegal\"}}";
    public static final String ERROR_RESPONSE_PARAM_BAD = "{\"result\":{\"msg\": \"param error.\",\"code\": \"102\"}}";
    public static final String ERROR_RESPONSE_UNKNOWN = "{\"result\":{\"msg\": \"app unknown error.\",\"code\": \"101\"}}";

    /**
     * Receives the outcome of each request. needUISafety is asked at delivery time and decides
     * whether onSuccess/onFailed run on the UI thread or on the thread that delivered the network
     * callback.
     */
    public interface IListener {

        boolean needUISafety();
        void onSuccess(ALinkRequest request, ALinkResponse response);
        void onFailed(ALinkRequest request, ALinkResponse response);

    }

    public ALinkBusiness(IListener listener) {

        this.listener = listener;
        this.callListener = new ResponseCallback();

    }

    public ALinkBusiness() {

        this(null);

    }

    /**
     * A null request is ignored. The request's own context object is copied to the
     * PersistentRequest so that extractRequest can put it back on the request the listener sees.
     * force is passed through unchanged.
     */
    public void request(ALinkRequest data) {

        ALog.d(TAG, "request()");

        if (data == null) {
            return;
        }

        this.notifyWatchers(data);

        PersistentRequest request = new PersistentRequest();
        request.data = data;
        request.context = data.getContext();
        request.force = data.force;
        this.sendRequest(request);

    }

    /**
     * Replacing or clearing the listener also affects callbacks already posted to the UI thread,
     * because they read the listener again when they run.
     */
    public void setListener(IListener listener) {

        this.listener = listener;

    }

    public IListener getListener() {

        return this.listener;

    }

    public void setRequestWatcher(IRequestWatcher watcher) {

        this.requestWatcher = watcher;

    }

    public IRequestWatcher getRequestWatcher() {

        return this.requestWatcher;

    }

    public static void setGlobalRequestWatcher(IRequestWatcher watcher) {

        ALinkBusiness.globalRequestWatcher = watcher;

    }

    public static IRequestWatcher getGlobalRequestWatcher() {

        return ALinkBusiness.globalRequestWatcher;

    }

    /**
     * The result code drives the behaviour. 1000 is success; 3083 and 3084 refresh the session and
     * then fail; 3002 and 3071 start a LoginUser or GetAlinkTime follow-up; any other code fails.
     */
    public class ResponseCallback implements IOnCallListener {

        @Override
        public void onSuccess(ARequest request, AResponse response) {

            PersistentRequest persistentRequest = (PersistentRequest)request;

            ALog.d("ALinkConnectWrapper", "onSuccess(): request: " + (request != null ? persistentRequest.data : "null"));
            ALog.d("ALinkConnectWrapper", "onSuccess(): response: " + (response != null ? response.data : "null"));

            // Either value may be null. A reply whose data is not a string, or whose result has no
            // code, falls through to the bad-response failure below.
            ALinkRequest innerRequest = extractRequest(persistentRequest);
            ALinkResponse innerResponse = parseResponse(response);
            String method = innerRequest != null ? innerRequest.getMethod() : null;
            ALinkResponse.Result result = innerResponse != null ? innerResponse.getResult() : null;

            if (result != null && !TextUtils.isEmpty(result.code)) {

                if ("1000".equals(result.code)) {

                    // The server time is taken from every successful GetAlinkTime reply, including
                    // the follow-ups sent for code 3071.
                    if (ALinkConstant.METHOD_GetAlinkTime.equals(method)) {
                        updateUtcDiffWithServerTime(innerResponse);
                    }

                    if (request != null && request instanceof ContextRequest) {

                        // For a follow-up, context holds the caller's original request.
                        // generateRequest gives it a new id, the current account and token, and a
                        // fresh time and signature before it goes back through request(), which
                        // notifies the watchers again. The listener never hears about the
                        // follow-up's own success.
                        ALinkRequest oldRequest = (ALinkRequest)persistentRequest.context;
                        if (oldRequest != null) {
                            oldRequest.generateRequest();
                            request(oldRequest);
                        }

                    } else {

                        this.notifyListenerSuccess(innerRequest, innerResponse);

                    }

                } else if ("3083".equals(result.code)
                           || "3084".equals(result.code)) {

                    // Refreshing the session does not resend the request; the caller still gets
                    // the failure.
                    AlinkLoginBusiness.getInstance().refreshSession();
                    this.notifyListenerFailed(innerRequest, innerResponse);

                } else if ("3002".equals(result.code)) {

                    // A follow-up that itself gets 3002 fails the original instead of starting
                    // another login, so login attempts cannot chain. Clearing context drops the
                    // link to the original.
                    if (request != null && request instanceof ContextRequest) {

                        this.notifyListenerFailed((ALinkRequest)persistentRequest.context, innerResponse);
                        persistentRequest.context = null;

                    } else {

                        // A login or logout call that gets 3002 is reported as failed rather than
                        // answered with another login.
                        if (ALinkConstant.METHOD_LoginUser.equals(method)
                            || ALinkConstant.METHOD_LogoutUser.equals(method)) {

                            this.notifyListenerFailed(innerRequest, innerResponse);

                        } else {

                            // The follow-up keeps the force flag, and the watchers see it like any
                            // other request. When it succeeds, the 1000 branch resends
                            // innerRequest.
                            ALinkRequest loginRequest = new ALinkRequest(ALinkConstant.METHOD_LoginUser);
                            loginRequest.force = persistentRequest.force;
                            ALinkBusiness.this.notifyWatchers(loginRequest);

                            ContextRequest contextRequest = new ContextRequest();
                            contextRequest.data = loginRequest;
                            contextRequest.context = innerRequest;
                            contextRequest.force = innerRequest.force;

                            sendRequest(contextRequest);

                        }

                    }

                } else if ("3071".equals(result.code)) {

                    if (request != null && request instanceof ContextRequest) {

                        this.notifyListenerFailed((ALinkRequest)persistentRequest.context, innerResponse);
                        persistentRequest.context = null;

                    } else {

                        // A time request is not answered with another time request. Without a
                        // login, the time sync is skipped and the failure is passed on.
                        if (ALinkConstant.METHOD_GetAlinkTime.equals(method)) {
                            this.notifyListenerFailed(innerRequest, innerResponse);
                        } else if (!AlinkLoginBusiness.getInstance().isLogin()) {
                            this.notifyListenerFailed(innerRequest, innerResponse);
                        } else {

                            ALinkRequest getTimeRequest = new ALinkRequest(ALinkConstant.METHOD_GetAlinkTime);
                            getTimeRequest.force = persistentRequest.force;
                            ALinkBusiness.this.notifyWatchers(getTimeRequest);

                            ContextRequest contextRequest = new ContextRequest();
                            contextRequest.data = getTimeRequest;
                            contextRequest.context = innerRequest;
                            contextRequest.force = innerRequest.force;

                            sendRequest(contextRequest);

                        }

                    }

                } else {

                    this.notifyListenerFailed(innerRequest, innerResponse);

                }

            } else {

                this.notifyListenerFailed(innerRequest, ALinkResponse.parse(ERROR_RESPONSE_WSF_BADRESPONSE));

            }

        }

        @Override
        public void onFailed(ARequest request, AError error) {

            String response = null;

            // Code 4101 becomes the network-lost reply, and every other error becomes the
            // bad-response reply. error is expected to be non-null.
            if (error.getCode() == 4101) {
                ALog.d("ALinkConnectWrapper", "onBadNetwork()");
                response = ALinkBusiness.ERROR_RESPONSE_NETWORK_LOSTED;
            } else {
                ALog.d("ALinkConnectWrapper", "onFailed()");
                response = ALinkBusiness.ERROR_RESPONSE_WSF_BADRESPONSE;
            }

            // No follow-up is tried after a transport failure. For a ContextRequest, the listener
            // receives the extracted login or time request, not the original.
            this.notifyListenerFailed(extractRequest((PersistentRequest)request), ALinkResponse.parse(response));

        }

        @Override
        public boolean needUISafety() {

            return false;

        }

        private ResponseCallback() {

        }

        private void notifyListenerSuccess(final ALinkRequest request, final ALinkResponse response) {

            if (ALinkBusiness.this.getListener() == null) {
                return;
            }

            // needUISafety is read on this thread. The posted Runnable reads the listener again,
            // so a listener cleared in between receives nothing and a replacement receives the
            // result.
            if (ALinkBusiness.this.getListener().needUISafety()) {
                ThreadTools.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        IListener listener = ALinkBusiness.this.getListener();
                        if (listener != null) {
                            listener.onSuccess(request, response);
                        }
                    }

                });
            } else {
                ALinkBusiness.this.getListener().onSuccess(request, response);
            }

        }

        private void notifyListenerFailed(final ALinkRequest request, final ALinkResponse response) {

            if (ALinkBusiness.this.getListener() == null) {
                return;
            }

            if (ALinkBusiness.this.getListener().needUISafety()) {
                ThreadTools.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        IListener listener = ALinkBusiness.this.getListener();
                        if (listener != null) {
                            listener.onFailed(request, response);
                        }
                    }

                });
            } else {
                ALinkBusiness.this.getListener().onFailed(request, response);
            }

        }

        /**
         * Stores, in seconds, how far the server clock is ahead of the local one; ALinkRequest
         * adds this offset to each time it sends. Example: a time of "5000" read at local 4990250
         * ms gives 5000 - 4990 = 10. result.data is serialized and reparsed so the time can be
         * read whatever type it arrived as. A missing or empty time leaves the offset unchanged,
         * and a non-numeric one throws NumberFormatException, which is logged.
         */
        private void updateUtcDiffWithServerTime(ALinkResponse response) {

            ALog.d("ALinkConnectWrapper", "updateUTCDiffWithServerTime()");

            try {

                if (response == null) {
                    return;
                }

                ALinkResponse.Result result = response.getResult();
                if (result == null || result.data == null) {
                    return;
                }

                String serverTime = null;

                String dataString = JSONObject.toJSONString(result.data);
                if (TextUtils.isEmpty(dataString)) {
                    return;
                }

                JSONObject dataObject = JSONObject.parseObject(dataString);
                if (dataObject == null) {
                    return;
                }

                String key = "time";
                if (dataObject.containsKey(key)) {
                    serverTime = dataObject.getString(key);
                }
                if (TextUtils.isEmpty(serverTime)) {
                    return;
                }

                ALog.d("ALinkConnectWrapper", "updateUTCDiffWithServerTime(): time: " + serverTime);

                synchronized (ALinkConfigure.class) {
                    ALinkConfigure.utcDiffWithServerTime = Long.parseLong(serverTime) - System.currentTimeMillis()/1000;
                }

                ALog.d("ALinkConnectWrapper", "updateUTCDiffWithServerTime(): diff: " + ALinkConfigure.utcDiffWithServerTime);

            } catch (Exception e) {
                ALog.e("ALinkConnectWrapper", "updateUTCDiffWithServerTime()", e);
            }

        }

    }

    /**
     * Marks a follow-up sent by the callback. Its data is the LoginUser or GetAlinkTime request,
     * and its context is the caller's original ALinkRequest.
     */
    static class ContextRequest extends PersistentRequest {

        private ContextRequest() {

        }

    }

    /**
     * Recovers the ALinkRequest from the data that was sent. A JSON string is parsed with
     * ALinkRequest.parse, an ALinkRequest is used as is, and any other type gives null. When
     * context is an ALinkRequest, as in a ContextRequest, its caller context is copied onto the
     * result, so a follow-up reports the original caller's context.
     */
    private static ALinkRequest extractRequest(PersistentRequest request) {

        ALinkRequest fixedRequest = null;

        if (request != null && request.data != null) {

            if (request.data instanceof String) {
                fixedRequest = ALinkRequest.parse((String)request.data);
            } else if (request.data instanceof ALinkRequest) {
                fixedRequest = (ALinkRequest)request.data;
            } else {
                fixedRequest = null;
            }

            if (fixedRequest != null
                && request.context instanceof ALinkRequest) {
                fixedRequest.setContext(((ALinkRequest)request.context).getContext());
            }

        }

        return fixedRequest;

    }

    /**
     * Only string data is parsed; any other reply yields null.
     */
    private static ALinkResponse parseResponse(AResponse response) {

        return (response != null
                && response.data != null
                && response.data instanceof String) ? ALinkResponse.parse((String)response.data) : null;

    }

    /**
     * Without a listener at send time, no callback is registered. The reply is then dropped and
     * none of the code-based follow-ups happen.
     */
    private void sendRequest(PersistentRequest request) {

        if (request != null) {
            WsfNetManager.getInstance().asyncSend(request, this.listener != null ? this.callListener : null);
        }

    }

    /**
     * Each watcher call is guarded separately. An exception in the global watcher is logged and
     * stops neither the instance watcher nor the send.
     */
    private void notifyWatchers(ALinkRequest request) {

        try {
            if (ALinkBusiness.globalRequestWatcher != null) {
                ALinkBusiness.globalRequestWatcher.onRequest(request);
            }
        } catch (Exception e) {
            ALog.e(TAG, "globalRequestWatcher.onRequest()", e);
        }

        try {
            if (this.requestWatcher != null) {
                this.requestWatcher.onRequest(request);
            }
        } catch (Exception e) {
            ALog.e(TAG, "requestWatcher.onRequest()", e);
        }

    }

}

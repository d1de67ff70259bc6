/*
 * Plain stand-in for the IoT cloud's persistent channel (WSF, not served). init opens the channel and destroy
 * closes it. Each request's text (the request's own toString) is answered on the channel's thread through a
 * WsfConnect2 callback, as {"id": .., "result": {"code": .., "msg": .., "data": ..}}:
 * getAlinkTime answers the server time (seconds); a request whose time is more than 5 minutes off gets 3071;
 * an empty token 3084, a token the cloud has ended 3083; loginUser and logoutUser sign the channel in and
 * out; any other method on a channel not signed in to the request's account gets 3002, else the stand-in
 * cloud (cloud.IotCloud) answers it. With the channel closed or no network the callback fails with
 * BadNetworkException.
 */
package com.aliyun.alink.sdk.net.anet.wsf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.wsf.client.android.task.ICallBack;
import com.aliyun.alink.linksdk.WsfConnect2;
import com.aliyun.alink.sdk.net.anet.api.AConnect;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.INet;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.PersistentRequest;
import com.aliyun.alink.sdk.net.anet.persistentnet.BadNetworkException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cloud.IotCloud;

public class WSFNet implements INet {

    private static final WSFNet INSTANCE = new WSFNet();
    private static final long TIME_WINDOW = 300;

    private final ExecutorService channel = Executors.newSingleThreadExecutor();
    private Context context;
    private volatile boolean open;
    private volatile String account;

    public static WSFNet getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        open = true;
    }

    public void destroy() {
        open = false;
        account = null;
    }

    @Override
    public AConnect asyncSend(ARequest request, IOnCallListener listener) {
        WsfConnect2 connect = new WsfConnect2((PersistentRequest) request, listener);
        resend(connect, false);
        return connect;
    }

    @Override
    public void retry(AConnect connect) {
        resend(connect, true);
    }

    public void resend(final AConnect connect, boolean force) {
        final ICallBack callBack = (ICallBack) connect;
        final Object data = ((PersistentRequest) connect.getRequest()).data;
        channel.execute(new Runnable() {
            @Override
            public void run() {
                if (!open || !networkConnected()) {
                    callBack.handleFailed(null, new BadNetworkException("网络连接已经断开"));
                } else {
                    callBack.handleSuccess(null, answer(String.valueOf(data)));
                }
            }
        });
    }

    private boolean networkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private String answer(String text) {
        JSONObject message = JSON.parseObject(text);
        JSONObject system = message.getJSONObject("system");
        JSONObject request = message.getJSONObject("request");
        String method = message.getString("method");
        String token = request == null ? null : request.getString("token");
        String user = request == null ? null : request.getString("account");
        long now = System.currentTimeMillis() / 1000;
        JSONObject result;
        if ("getAlinkTime".equals(method)) {
            JSONObject time = new JSONObject();
            time.put("time", String.valueOf(now));
            result = result("1000", "success", time);
        } else if (system == null || Math.abs(system.getLongValue("time") - now) > TIME_WINDOW) {
            result = result("3071", "time out of sync", null);
        } else if (token == null || token.isEmpty()) {
            result = result("3084", "login token illegal", null);
        } else if (!IotCloud.get().sessionValid(token)) {
            result = result("3083", "login token expired", null);
        } else if ("loginUser".equals(method)) {
            account = user;
            result = result("1000", "success", null);
        } else if ("logoutUser".equals(method)) {
            account = null;
            result = result("1000", "success", null);
        } else if (account == null || !account.equals(user)) {
            result = result("3002", "need login", null);
        } else {
            Object params = message.get("params");
            result = IotCloud.get().call(method, params instanceof JSONObject ? (JSONObject) params : new JSONObject(), user);
            if (result == null) {
                result = result("3404", "method not found", null);
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("id", message.get("id"));
        answer.put("result", result);
        return answer.toJSONString();
    }

    private static JSONObject result(String code, String msg, Object data) {
        JSONObject result = new JSONObject(true);
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}

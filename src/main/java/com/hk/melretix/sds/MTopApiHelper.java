package com.hk.melretix.sds;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.util.HLog;

/**
 * The desk's cloud calls: the account's devices, a device's status, setting it and unbinding it. Each goes
 * out through ALinkBusinessEx with the user's session.
 */
public class MTopApiHelper {
    private static final String TAG = "MTopApiHelper";

    private static final String API_GET_DEVICE_BY_USER = "mtop.openalink.app.core.user.device.list";
    private static final String API_GET_DEVICE_STATUS = "mtop.openalink.app.core.device.status.get";
    private static final String API_SET_DEVICE_STATUS = "mtop.openalink.app.core.device.status.set";
    private static final String API_UNBIND_DEVICE = "mtop.openalink.app.core.user.device.unbind";

    /**
     * 获取账号下绑定的设备，结果为设备数组，没有设备时无数据
     */
    public static void getDeviceByUser(ALinkBusinessEx.IListener listener) {
        new ALinkBusinessEx(listener).request(newRequest(API_GET_DEVICE_BY_USER));
    }

    /**
     * 获取设备状态（onlineState、RAS、OLF、DSW、OLS）
     */
    public static void getDeviceStatus(String uuid, ALinkBusinessEx.IListener listener) {
        TransitoryRequest request = newRequest(API_GET_DEVICE_STATUS);
        request.putParam("uuid", uuid);
        new ALinkBusinessEx(listener).request(request);
    }

    /**
     * 设置设备状态，params 为属性的 JSON，如 {"RAS":{"value":"1"}}
     */
    public static void setDeviceStatus(String uuid, String params, ALinkBusinessEx.IListener listener) {
        TransitoryRequest request = newRequest(API_SET_DEVICE_STATUS);
        request.putParam("uuid", uuid);
        request.putParam("setParams", JSON.parseObject(params));
        request.putOpt("post", "1");
        new ALinkBusinessEx(listener).request(request);
    }

    /**
     * 解绑设备，成功后清除保存的设备
     */
    public static void unBindDevice(final Context context, String uuid) {
        TransitoryRequest request = newRequest(API_UNBIND_DEVICE);
        request.putParam("uuid", uuid);
        new ALinkBusinessEx(new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest transitoryRequest, TransitoryResponse transitoryResponse) {
                HLog.i(TAG, "unBindDevice", "onSuccess");
                PreferenceUtil.setString(context, "device_uuid", "");
                HLog.toastShort(context, "解绑成功");
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                HLog.e(TAG, "unBindDevice", "onFailed:" + aError);
                HLog.toastShort(context, "解绑失败");
            }
        }).request(request);
    }

    private static TransitoryRequest newRequest(String api) {
        TransitoryRequest request = new TransitoryRequest();
        request.setMethod(api);
        request.putOpt("ver", "1.0");
        request.putOpt("session", "true");
        return request;
    }
}

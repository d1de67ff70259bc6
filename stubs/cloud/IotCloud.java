/*
 * Plain stand-in for the IoT cloud behind the mtop gateway and the persistent channel (WSFNet): one desk,
 * bound to one account until it is unbound, with its attributes. Setting attributes pushes the new status
 * through EventDispatcher. The desk's uuid and model come from the settings melretix.desk.uuid and
 * melretix.desk.model.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;

import java.util.HashSet;
import java.util.Set;

public class IotCloud {

    public static final String API_DEVICE_LIST = "mtop.openalink.app.core.user.device.list";
    public static final String API_STATUS_GET = "mtop.openalink.app.core.device.status.get";
    public static final String API_STATUS_SET = "mtop.openalink.app.core.device.status.set";
    public static final String API_UNBIND = "mtop.openalink.app.core.user.device.unbind";
    public static final String PUSH_STATUS_CHANGE = "open.callback.unify.deviceStatusChange";
    /** Answer code of a call on a desk the account has not bound. */
    public static final String CODE_NOT_BOUND = "3201";

    private static final IotCloud INSTANCE = new IotCloud();

    private final String uuid = System.getProperty("melretix.desk.uuid", "HKDESK0001A2B3C4");
    private final String model = System.getProperty("melretix.desk.model", "HK_STUDY_DESK_V1");
    private String owner;
    private JSONObject status;
    private final Set<String> endedSessions = new HashSet<String>();

    private IotCloud() {
        reset();
    }

    public static IotCloud get() {
        return INSTANCE;
    }

    /** The desk unbound, its attributes at their first values, every session valid. */
    public synchronized void reset() {
        owner = null;
        status = new JSONObject(true);
        status.put("onlineState", value("on"));
        status.put("RAS", value("1"));
        status.put("OLF", value("0"));
        status.put("DSW", value("1"));
        status.put("OLS", value("9"));
        endedSessions.clear();
    }

    /** The cloud ends a session: calls carrying its token are refused from now on. */
    public synchronized void endSession(String token) {
        endedSessions.add(token);
    }

    public synchronized boolean sessionValid(String token) {
        return token != null && !token.isEmpty() && !endedSessions.contains(token);
    }

    /** Binds the desk to the account, as the device-config page does; null when another account holds it. */
    public synchronized JSONObject bind(String userId) {
        if (userId == null || userId.isEmpty() || (owner != null && !owner.equals(userId))) {
            return null;
        }
        owner = userId;
        return device();
    }

    /** Answers one API call made for the account: {"code", "msg", "data"}, or null for an unknown API. */
    public synchronized JSONObject call(String api, JSONObject params, String userId) {
        boolean owned = owner != null && owner.equals(userId);
        if (API_DEVICE_LIST.equals(api)) {
            JSONArray devices = null;
            if (owned) {
                devices = new JSONArray();
                devices.add(device());
            }
            return answer("1000", "success", devices);
        }
        if (!API_STATUS_GET.equals(api) && !API_STATUS_SET.equals(api) && !API_UNBIND.equals(api)) {
            return null;
        }
        if (!owned || !uuid.equals(params.getString("uuid"))) {
            return answer(CODE_NOT_BOUND, "设备未绑定", null);
        }
        if (API_UNBIND.equals(api)) {
            owner = null;
            return answer("1000", "success", null);
        }
        if (API_STATUS_SET.equals(api)) {
            Object set = params.get("setParams");
            JSONObject changes = set instanceof String ? JSON.parseObject((String) set) : (JSONObject) set;
            for (String key : changes.keySet()) {
                if (status.containsKey(key)) {
                    status.put(key, value(changes.getJSONObject(key).getString("value")));
                }
            }
            // The push is the whole message: its method and, under params.data, the new status.
            JSONObject pushParams = new JSONObject(true);
            pushParams.put("data", statusWithUuid());
            JSONObject push = new JSONObject(true);
            push.put("method", PUSH_STATUS_CHANGE);
            push.put("params", pushParams);
            EventDispatcher.getInstance().dispatch(PUSH_STATUS_CHANGE, push.toJSONString());
        }
        return answer("1000", "success", statusWithUuid());
    }

    private JSONObject device() {
        JSONObject device = new JSONObject(true);
        device.put("uuid", uuid);
        device.put("model", model);
        device.put("displayName", "学习桌");
        return device;
    }

    private JSONObject statusWithUuid() {
        JSONObject copy = new JSONObject(true);
        copy.put("uuid", uuid);
        copy.putAll(JSON.parseObject(status.toJSONString()));
        return copy;
    }

    private static JSONObject value(String value) {
        JSONObject attr = new JSONObject(true);
        attr.put("value", value);
        return attr;
    }

    private static JSONObject answer(String code, String msg, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }
}

/*
 * Part of the replacement backend (see BackendServer): the device config JSON the app loads (Urls.deviceConfig),
 * naming the device-config page and the list of devices that can be set up. The pages are the IoT SDK's
 * (opened by its router stand-in), so their addresses are not fetched.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DeviceConfig {

    public DeviceConfig(final BackendServer server) {
        server.page("/tms/boneDemoConfig.json", (exchange, params, files) -> {
            JSONObject config = new JSONObject(true);
            config.put("deviceConfigURL", server.host() + "page/deviceConfig");
            JSONArray apps = new JSONArray();
            JSONObject desk = new JSONObject(true);
            desk.put("name", "智能学习桌");
            desk.put("url", server.host() + "page/desk");
            apps.add(desk);
            config.put("boneAppList", apps);
            BackendServer.sendJson(exchange, config.toJSONString());
        });
    }
}

/*
 * Plain stand-in for the Taobao sign-in service (an outside host), served by the replacement backend
 * so the app's Taobao login runs locally (Urls.taobaoAuthorize / Urls.taobaoToken point here).
 * /oauth/authorize signs in its one stand-in user and redirects to redirect_uri with a one-time code;
 * /oauth/token answers that user's open_uid for the code.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TaobaoSignIn {

    private static final String OPEN_UID = "taobao_standin_user";

    private final Map<String, String> codes = new ConcurrentHashMap<>();

    public TaobaoSignIn(BackendServer server) {
        // Gives a code at once with no login or consent page, unlike the Taobao authorize page,
        // which asks the user first.
        server.page("/oauth/authorize", (exchange, params, files) -> {
            String redirect = params.get("redirect_uri");
            if (redirect == null || redirect.isEmpty()) {
                BackendServer.send(exchange, 400, "text/plain", "redirect_uri missing".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, OPEN_UID);
            String target = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + "&state=" + params.getOrDefault("state", "");
            exchange.getResponseHeaders().set("Location", target);
            BackendServer.send(exchange, 302, "text/plain", new byte[0]);
        });
        server.page("/oauth/token", (exchange, params, files) -> {
            String openUid = params.get("code") == null ? null : codes.remove(params.get("code"));
            JSONObject answer = new JSONObject(true);
            if (openUid == null) {
                answer.put("error", "invalid_grant");
                BackendServer.send(exchange, 400, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer.put("open_uid", openUid);
            BackendServer.sendJson(exchange, answer.toJSONString());
        });
    }
}

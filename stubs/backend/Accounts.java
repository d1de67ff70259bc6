/*
 * Part of the replacement backend (see BackendServer): accounts, profiles and their tokens.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    /** One account: its id, login, password, token and profile (the appUserInfoResult fields). */
    public static class User {
        public String id;
        public String phone;
        public String password;
        public String msgToken;
        public final JSONObject profile = new JSONObject(true);
    }

    private final Map<String, User> byToken = new ConcurrentHashMap<>();

    public Accounts(BackendServer server) {
    }

    /** The account that msgToken belongs to; an unknown or missing token is refused. */
    public User check(Map<String, String> params) throws BackendServer.Failure {
        User user = byToken.get(String.valueOf(params.get("msgToken")));
        if (user == null) {
            throw new BackendServer.Failure("登录已失效，请重新登录");
        }
        return user;
    }
}

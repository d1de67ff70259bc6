/*
 * Part of the replacement backend (see BackendServer): accounts, profiles and their tokens.
 * Methods: login, register (phone and password, or a third-party user by username and platForm),
 * sendSmsForgotPassword (the code is printed to the server log instead of texted), forgotPassword
 * (which checks that code), listUserInfo, editUserInfo. Every account answer is
 * {msgToken, isBindMobile, appUserInfoResult}.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    /** One account: its id, login, password, token and profile (the appUserInfoResult fields). */
    public static class User {
        public String id;
        public String phone;
        public String password;
        public String msgToken;
        public final JSONObject profile = new JSONObject(true);
        String smsCode;
    }

    private static final List<String> PLATFORMS = Arrays.asList("WEIXIN", "TAOBAO");
    private static final List<String> EDITABLE = Arrays.asList("nickName", "gender", "birthday", "height", "userImg", "city");

    private final Map<String, User> byToken = new ConcurrentHashMap<>();
    /** Phone accounts by phone number, third-party ones by "platForm:username". */
    private final Map<String, User> byLogin = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId = 1000;

    public Accounts(BackendServer server) {
        server.method("login", this::login);
        server.method("register", this::register);
        server.method("sendSmsForgotPassword", this::sendSmsForgotPassword);
        server.method("forgotPassword", this::forgotPassword);
        server.method("listUserInfo", params -> answer(check(params)));
        server.method("editUserInfo", this::editUserInfo);
    }

    /** The account that msgToken belongs to; an unknown or missing token is refused. */
    public User check(Map<String, String> params) throws BackendServer.Failure {
        User user = byToken.get(String.valueOf(params.get("msgToken")));
        if (user == null) {
            throw new BackendServer.Failure("登录已失效，请重新登录");
        }
        return user;
    }

    /** An account answer: the token, whether a phone is bound, and the profile. */
    public JSONObject answer(User user) {
        JSONObject result = new JSONObject(true);
        result.put("msgToken", user.msgToken);
        result.put("isBindMobile", user.phone == null ? "0" : "1");
        result.put("appUserInfoResult", user.profile);
        return result;
    }

    private Object login(Map<String, String> params) throws BackendServer.Failure {
        User user = phoneUser(params.get("mobile"));
        if (!user.password.equals(params.get("password"))) {
            throw new BackendServer.Failure("密码错误");
        }
        return answer(user);
    }

    private synchronized Object register(Map<String, String> params) throws BackendServer.Failure {
        String mobile = params.get("mobile");
        if (mobile != null) {
            if (isEmpty(params.get("password"))) {
                throw new BackendServer.Failure("请输入密码");
            }
            if (byLogin.containsKey(mobile)) {
                throw new BackendServer.Failure("该手机号已注册");
            }
            User user = create(mobile, mobile);
            user.phone = mobile;
            user.password = params.get("password");
            return answer(user);
        }
        String username = params.get("username");
        String platForm = params.get("platForm");
        if (isEmpty(username) || !PLATFORMS.contains(platForm)) {
            throw new BackendServer.Failure("第三方账号无效");
        }
        User user = byLogin.get(platForm + ":" + username);
        if (user == null) {
            String nickName = params.get("nickName");
            user = create(platForm + ":" + username, isEmpty(nickName) ? username : nickName);
            for (String key : Arrays.asList("gender", "userImg")) {
                if (!isEmpty(params.get(key))) {
                    user.profile.put(key, params.get(key));
                }
            }
        }
        return answer(user);
    }

    private Object sendSmsForgotPassword(Map<String, String> params) throws BackendServer.Failure {
        User user = phoneUser(params.get("mobile"));
        user.smsCode = String.format("%06d", random.nextInt(1000000));
        System.out.println("backend: SMS to " + user.phone + ": 验证码 " + user.smsCode);
        JSONObject result = new JSONObject(true);
        result.put("info", user.smsCode);
        return result;
    }

    private Object forgotPassword(Map<String, String> params) throws BackendServer.Failure {
        User user = phoneUser(params.get("mobile"));
        if (user.smsCode == null) {
            throw new BackendServer.Failure("请先获取验证码");
        }
        if (!user.smsCode.equals(params.get("code"))) {
            throw new BackendServer.Failure("验证码不正确");
        }
        if (isEmpty(params.get("password"))) {
            throw new BackendServer.Failure("请输入密码");
        }
        user.password = params.get("password");
        user.smsCode = null;
        JSONObject result = new JSONObject(true);
        result.put("info", "密码已重置，请登录");
        return result;
    }

    private Object editUserInfo(Map<String, String> params) throws BackendServer.Failure {
        User user = check(params);
        for (String key : EDITABLE) {
            if (params.containsKey(key)) {
                user.profile.put(key, params.get(key));
            }
        }
        return answer(user);
    }

    private User phoneUser(String mobile) throws BackendServer.Failure {
        User user = mobile == null ? null : byLogin.get(mobile);
        if (user == null || user.phone == null) {
            throw new BackendServer.Failure("该手机号未注册");
        }
        return user;
    }

    private User create(String login, String nickName) {
        User user = new User();
        user.id = String.valueOf(++lastId);
        user.msgToken = UUID.randomUUID().toString();
        user.profile.put("id", user.id);
        user.profile.put("nickName", nickName);
        user.profile.put("healthBean", "0");
        byLogin.put(login, user);
        byToken.put(user.msgToken, user);
        return user;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

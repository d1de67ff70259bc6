package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.login.AlinkLoginBusiness;

/**
 * The token sent with gateway calls: the signed-in user's session id.
 */
public class TokenProvider {

    public static String getToken() {
        // Read on every call, so it follows the session after a refresh or a logout.
        return AlinkLoginBusiness.getInstance().getSessionID();
    }
}

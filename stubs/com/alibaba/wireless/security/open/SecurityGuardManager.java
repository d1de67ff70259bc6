/*
 * Plain stand-in for SecurityGuard (not served): signs "INPUT" with HMAC-SHA1 under a key made of the app key
 * and the auth code, as lowercase hex. Needs a context; an empty app key or input is refused.
 */
package com.alibaba.wireless.security.open;

import android.content.Context;

import com.alibaba.wireless.security.open.securesignature.ISecureSignatureComponent;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityGuardManager {

    private static final SecurityGuardManager INSTANCE = new SecurityGuardManager();

    public static SecurityGuardManager getInstance(Context context) throws SecException {
        if (context == null) {
            throw new SecException("no context");
        }
        return INSTANCE;
    }

    public ISecureSignatureComponent getSecureSignatureComp() {
        return new ISecureSignatureComponent() {
            @Override
            public String signRequest(SecurityGuardParamContext paramContext, String authCode) throws SecException {
                // The stub never reads requestType, so every request gets the same HMAC-SHA1
                // signature; the real SecurityGuard chooses the kind of signature by requestType.
                String input = paramContext.paramMap == null ? null : paramContext.paramMap.get("INPUT");
                if (paramContext.appKey == null || paramContext.appKey.isEmpty() || input == null) {
                    throw new SecException("bad sign parameters");
                }
                try {
                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(new SecretKeySpec((paramContext.appKey + authCode).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : mac.doFinal(input.getBytes(StandardCharsets.UTF_8))) {
                        hex.append(String.format("%02x", b));
                    }
                    return hex.toString();
                } catch (Exception e) {
                    throw new SecException(e.getMessage());
                }
            }
        };
    }
}

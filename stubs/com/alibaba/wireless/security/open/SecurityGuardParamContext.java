/*
 * Plain stand-in for SecurityGuard (not served): what to sign (paramMap "INPUT"), for which app key and kind
 * of request.
 */
package com.alibaba.wireless.security.open;

import java.util.Map;

public class SecurityGuardParamContext {

    public String appKey;

    public Map<String, String> paramMap;

    public int requestType;
}

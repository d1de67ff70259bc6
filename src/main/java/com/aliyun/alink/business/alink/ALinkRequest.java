/*
 * Builds one JSON request from a method, params, a system map of protocol and signing fields, and
 * a request map of account, token, host and version, and caches its serialized form. The
 * constructors and parse fill both maps from ALinkConfigure and the login state. Setters and add
 * methods clear the cache, and generateRequest rebuilds it with a new id, the current account and
 * token, and a signature over the sorted request entries plus the time. toString reuses the cache
 * or generates it.
 */
package com.aliyun.alink.business.alink;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;
import com.alibaba.wireless.security.open.securesignature.ISecureSignatureComponent;
import com.aliyun.alink.LinkSDK;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.linksdk.tools.ALog;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ALinkRequest implements Serializable {

    /**
     * Shared by all requests. Ids start at 1 and each generateRequest call takes the next one, so
     * a regenerated request, such as one resent after a login, gets a new id.
     */
    private static AtomicLong atomicLong = new AtomicLong();
    private static final String TAG = "ALinkRequest";

    private String method = null;
    private Object params = null;
    private Map<String, Object> system = null;
    private Map<String, Object> request = null;
    private Map<String, Object> requestContext = null;

    private long id;
    /**
     * Transient fields are left out of Java serialization. force is handed to PersistentRequest,
     * context is caller data returned with the reply, and data caches the last generated JSON.
     */
    public transient boolean force = false;
    private transient Object context = null;
    private transient String data = null;

    /**
     * params and requestContext are set to empty maps so they are never null when serialized. A
     * system map triggers signing, which also rewrites the system time so that the time sent
     * matches the time signed.
     */
    public String generateRequest() {

        id = atomicLong.incrementAndGet();

        if (params == null) {
            params = new HashMap<String, Object>();
        }

        if (requestContext == null) {
            requestContext = new HashMap<String, Object>();
        }

        if (request != null) {
            String userID = AlinkLoginBusiness.getInstance().getUserID();
            request.put("account", TextUtils.isEmpty(userID) ? "" : userID);
            String token = AlinkLoginBusiness.getInstance().getSessionID();
            request.put("token", TextUtils.isEmpty(token) ? "" : token);
        }

        if (system != null) {
            String sign = sign();
            system.put("sign", sign);
        }

        data = JSON.toJSONString(this);

        ALog.d(TAG, "generateRequest(): return: " + data);

        return data;

    }

    @Override
    public String toString() {

        // On a fresh or modified request this generates the JSON, so it assigns a new id as a side
        // effect.
        return this.data == null ? generateRequest() : this.data;

    }

    /**
     * The map is created even when the key is empty and ignored. The returned map is the live one,
     * so changing it directly does not clear the cache.
     */
    public Map<String, Object> addRequestParam(String key, Object value) {

        if (this.request == null) {
            this.request = new HashMap<String, Object>();
        }

        if (!TextUtils.isEmpty(key)) {
            this.request.put(key, value);
        }

        this.data = null;

        return this.request;

    }

    public Map<String, Object> addSystemParam(String key, Object value) {

        if (this.system == null) {
            this.system = new HashMap<String, Object>();
        }

        if (!TextUtils.isEmpty(key)) {
            this.system.put(key, value);
        }

        this.data = null;

        return this.system;

    }

    /**
     * Returns null for empty input or any parse failure. After parsing, key, time, account, token,
     * host, hostType and version are overwritten with current values, while target and msgPriority
     * from the JSON are kept.
     */
    public static ALinkRequest parse(String json) {

        ALinkRequest request = null;

        if (!TextUtils.isEmpty(json)) {

            try {

                request = JSON.parseObject(json, ALinkRequest.class);
                if (request != null) {
                    request.prepareSystem();
                    request.prepareRequest();
                }

            } catch (Exception e) {
                ALog.e(TAG, "parse()", e);
                request = null;
            }

        }

        return request;

    }

    public long getId() {

        return this.id;

    }

    public String getMethod() {

        return this.method;

    }

    public Object getParams() {

        return this.params;

    }

    public Map<String, Object> getSystem() {

        return this.system;

    }

    public Map<String, Object> getRequest() {

        return this.request;

    }

    public Map<String, Object> getRequestContext() {

        return this.requestContext;

    }

    public Object getContext() {

        return this.context;

    }

    public void setMethod(String value) {

        this.method = value;

        this.data = null;

    }

    public void setParams(Object value) {

        this.params = value;

        this.data = null;

    }

    public void setSystemParams(Map<String, Object> value) {

        this.system = value;

        this.data = null;

    }

    public void setRequestParams(Map<String, Object> value) {

        this.request = value;

        this.data = null;

    }

    public void setRequestContext(Map<String, Object> value) {

        this.requestContext = value;

        this.data = null;

    }

    public void setContext(Object value) {

        this.context = value;

    }

    public ALinkRequest(String method) {
        this.method = method;

        init();
    }

    public ALinkRequest() {
        this(null);
    }

    private void init() {
        prepareSystem();
        prepareRequest();
    }

    /**
     * Relies on request being non-null, which the constructors and parse ensure. Entries are
     * joined in key order, and a null value adds nothing after its colon: {b=2, a=null} gives
     * "a:,b:2,". Unless SecurityGuard is on, or both alinkSecurity and alinkKey are set, the
     * result is null.
     */
    private String sign() {
        String result = null;
        //排序
        List<String> keyList = new ArrayList<String>();
        keyList.addAll(request.keySet());
        Collections.sort(keyList);

        //排序结果读入到toSign
        String toSign = "";
        for (String key : keyList) {
            toSign = appendStrs(toSign, key, ":", request.get(key), ",");
        }
        if (system == null) {
            prepareSystem();
        }
        // The time set here replaces the one set at construction, so the signature covers the time
        // actually sent.
        system.put("time", "" + (ALinkConfigure.utcDiffWithServerTime + System.currentTimeMillis()/1000));
        toSign = appendStrs(toSign, "time:", "" + system.get("time"));

        if (ALinkConfigure.isSecurityGuard) {
            result = signBySecurityGuard(toSign);
        } else if (!TextUtils.isEmpty(ALinkConfigure.alinkSecurity)
                   && !TextUtils.isEmpty(ALinkConfigure.alinkKey)) {
            toSign = appendStrs(toSign, ",secret:", ALinkConfigure.alinkSecurity);
            result = md5(toSign).toLowerCase(Locale.ENGLISH);
        } else {
            ALog.d(TAG, "sign: alinkkey or alinkSecurity is empty");
        }

        //{"asd":"1", "bdf":"2"} 所有key到Value的串
        //asd:1,bdf:2 若干逗号补充串
        //asd:1,bdf:2,time:1455530292 时间戳 上面是request，这个是system
        //asd:1,bdf:2,time:1455530292,secret:xxx 再取md5

        return result;
    }

    /**
     * Needs a non-empty appkey; otherwise it returns null without setting signType. A SecException
     * from the manager or the signer is printed and also yields null.
     */
    private String signBySecurityGuard(String str) {
        String result = null;

        if (!TextUtils.isEmpty(ALinkConfigure.appkey)) {
            system.put("signType", "SG_OPEN");
        } else {
            ALog.d(TAG, "signBySecurityGuard: appkey id empty");
            return result;
        }

        SecurityGuardManager securityGuardManager = null;
        try {
            securityGuardManager = SecurityGuardManager.getInstance(LinkSDK.getContext());
        } catch (SecException e) {
            e.printStackTrace();
            return result;
        }

        ISecureSignatureComponent signatureComp = securityGuardManager.getSecureSignatureComp();

        //这个reqeustMap是要去做signature的数据
        Map<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("INPUT", str); //签名时的key是INPUT

        SecurityGuardParamContext paramContext = new SecurityGuardParamContext();
        paramContext.appKey = ALinkConfigure.appkey;

        paramContext.paramMap = reqMap;
        paramContext.requestType = 4;  //设置RequestType

        try {
            result = signatureComp.signRequest(paramContext, "");  //注意最后是空串
        } catch (SecException e) {
            e.printStackTrace();
        }

        if (null != result) {
            ALog.d(TAG, result);
        }

        return result;

    }

    /**
     * Called from the constructor, from parse, and from sign if system is null. Each call
     * overwrites these fixed keys. The key is appkey when SecurityGuard signing is on and alinkKey
     * otherwise, matching the method sign chooses.
     */
    private void prepareSystem() {
        if (system == null) {
            system = new HashMap<String, Object>();
        }

        system.put("alink", "1.0");
        system.put("jsonrpc", "2.0");
        system.put("lang", "en");
        String key = ALinkConfigure.isSecurityGuard ? ALinkConfigure.appkey :  ALinkConfigure.alinkKey;
        system.put("key", key);
        // The time is local seconds plus the server offset; for example, local 4990 with an offset
        // of 10 gives 5000.
        system.put("time", "" + (ALinkConfigure.utcDiffWithServerTime + System.currentTimeMillis()/1000));
    }

    private void prepareRequest() {

        if (request == null) {
            request = new HashMap<String, Object>();
        }

        String token = AlinkLoginBusiness.getInstance().getSessionID();
        String account = AlinkLoginBusiness.getInstance().getUserID();

        // Missing login values become empty strings.
        request.put("account", TextUtils.isEmpty(account) ? "" : account);
        request.put("token", TextUtils.isEmpty(token) ? "" : token);
        request.put("host", ALinkConfigure.alinkHost);
        request.put("hostType", "app");
        request.put("version", ALinkConfigure.appVersion + "@Android");

        // target and msgPriority are only defaulted, so values already present survive.
        if (!request.containsKey("target")) {
            request.put("target", "");
        }

        if (!request.containsKey("msgPriority")) {
            request.put("msgPriority", "40");
        }

    }

    /**
     * Returns lowercase hex with two digits per byte, so a byte of 0x0a gives "0a". If hashing
     * fails, it returns an empty string.
     */
    private static String md5(String str) {

        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(str.getBytes("UTF-8"));
        } catch (Exception e) {
            ALog.e(TAG, "md5(): Exception: " + e.getMessage());
        }

        digest = null == digest ? new byte[0] : digest;

        // 转16进制字符串
        StringBuilder hexString = new StringBuilder(2 * digest.length);
        for (byte b : digest) {
            if ((0xFF & b) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(0xFF & b));
        }
        return hexString.toString();
    }

    /**
     * Null elements add nothing, and no arguments give an empty string.
     */
    private static String appendStrs(Object... objStrs) {

        String result = "";

        if (objStrs != null && objStrs.length > 0) {

            StringBuffer strBuilder = new StringBuffer();

            for (Object objStr : objStrs) {
                strBuilder.append(objStr != null ? objStr.toString() : "");
            }

            result = strBuilder.toString();

        }

        return result;

    }

}

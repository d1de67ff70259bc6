package com.aliyun.alink.business.alink;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.linksdk.tools.ALog;

/**
 * An answer of the persistent channel: {"result": {"code": .., "msg": .., "data": ..}}; code "1000" is
 * success.
 */
public class ALinkResponse {

    private static final String TAG = "ALinkResponse";

    public static class Result {

        public String code;

        public String msg;

        public Object data;
    }

    /**
     * Null when the text has no "result" object, so check it as well as the parsed response.
     */
    public Result result;

    public Result getResult() {
        return result;
    }

    /** Null for an empty or unparsable text. */
    public static ALinkResponse parse(String json) {
        // An empty text returns null without a log entry.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, ALinkResponse.class);
        } catch (Exception e) {
            ALog.e(TAG, "parse()", e);
            return null;
        }
    }
}

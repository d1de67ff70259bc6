/*
 * Replacement for the IoT SDK's network error type (not served): a code and message, with the sub-code and
 * message of the layer below.
 */
package com.aliyun.alink.sdk.net.anet.api;

public class AError {

    private int code;
    private String msg;
    private String subDomain;
    private int subCode;
    private String subMsg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public void setSubMsg(String subMsg) {
        this.subMsg = subMsg;
    }

    @Override
    public String toString() {
        return "AError{code=" + code + ", msg=" + msg + ", subDomain=" + subDomain + ", subCode=" + subCode
                + ", subMsg=" + subMsg + "}";
    }
}

package com.aliyun.alink.business.mtop;

import mtopsdk.mtop.domain.MtopResponse;

/**
 * A gateway answer as parsed from its body ({"api", "v", "ret", "data"}), with the caller's context and the
 * gateway's own response kept beside it.
 */
public class MTopResponse {

    private String api;

    private String v;

    private String[] ret;

    public MTopResponseData data;

    public transient Object reqContext;

    public transient MtopResponse originalMtopResponse;

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String[] getRet() {
        return ret;
    }

    public void setRet(String[] ret) {
        this.ret = ret;
    }

    @Override
    public String toString() {
        return "{api=" + api + ", v=" + v + ", data=" + data + "}";
    }
}

package com.aliyun.alink.business.mtop;

import mtopsdk.mtop.domain.MtopResponse;

/**
 * A gateway answer as parsed from its body ({"api", "v", "ret", "data"}; "ret" is not kept), with the
 * caller's context and the gateway's own response kept beside it.
 */
public class MTopResponse {

    private String api;

    private String v;

    public MTopResponseData data;

    /**
     * Transient, so it is neither read from nor written to the JSON body; set it after parsing.
     */
    public transient Object reqContext;

    public transient MtopResponse originalMtopResponse;

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public void setV(String v) {
        this.v = v;
    }

    @Override
    public String toString() {
        // The transient fields are left out of the text.
        return "{api=" + api + ", v=" + v + ", data=" + data + "}";
    }
}

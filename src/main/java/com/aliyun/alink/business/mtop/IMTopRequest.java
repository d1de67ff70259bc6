package com.aliyun.alink.business.mtop;

/**
 * A gateway call MTopBusiness sends: a data object whose API_NAME, VERSION and NEED_ECODE properties name
 * the call and whose other properties are its data. MTopBusiness gives it the request context (id, time and
 * token) before each send.
 */
public interface IMTopRequest {

    /**
     * Keep only the latest value; it carries the token for this send.
     */
    void setRequestContext(String requestContext);
}

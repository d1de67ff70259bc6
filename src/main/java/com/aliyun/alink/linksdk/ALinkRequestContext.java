package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.mtop.IMTopRequest;

/**
 * Travels with one MTopBusiness call: the request and the caller's context, given back with the answer.
 */
public class ALinkRequestContext {

    public IMTopRequest request;

    /**
     * Never read by the SDK; it comes back as MTopResponse.reqContext.
     */
    public Object requestContext;
}

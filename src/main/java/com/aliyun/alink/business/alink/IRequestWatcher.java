package com.aliyun.alink.business.alink;

/**
 * Sees each request ALinkBusiness sends, including the login and time requests it adds.
 */
public interface IRequestWatcher {

    /**
     * It gets every request, so it also sees the login request with its account and token.
     */
    void onRequest(ALinkRequest request);
}

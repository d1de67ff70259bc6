/*
 * Turns each request into an "alink.request" tracking event whose only argument, "method", is the
 * request's method name; TrackUtils writes it to the log.
 */
package com.aliyun.alink.business.alink;

import com.aliyun.alink.linksdk.TrackUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The watcher ALinkBusiness starts with: records each request's method.
 */
public class DefaultGlobalRequestWatcher implements IRequestWatcher {

    @Override
    public void onRequest(ALinkRequest request) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("method", request.getMethod());
        TrackUtils.trackEvent("alink.request", args);
    }
}

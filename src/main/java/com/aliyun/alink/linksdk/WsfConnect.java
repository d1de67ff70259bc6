/*
 * Connection handle for the WSF network that adds nothing to AConnect; it passes the request and
 * call listener straight to the base constructor.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.sdk.net.anet.api.AConnect;
import com.aliyun.alink.sdk.net.anet.api.ARequest;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;

public class WsfConnect extends AConnect {
    public WsfConnect(ARequest request, IOnCallListener onCallListener) {
        super(request, onCallListener);
    }

}

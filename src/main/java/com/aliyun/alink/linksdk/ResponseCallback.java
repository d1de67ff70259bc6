/*
 * Single-method callback that receives the final TransitoryResponse, whether it carries success or
 * an error code.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

public interface ResponseCallback {
  void onResponse(TransitoryResponse response);
}

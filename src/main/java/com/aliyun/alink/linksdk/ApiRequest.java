package com.aliyun.alink.linksdk;

/**
 * Marker for an API call description such as LoginApi.
 */
public interface ApiRequest {
  // ApiRequest是对目标需求的抽象
  // LoginApi
}

/*
 * Request type whose only state is a fixed MTOP API name string.
 */
package com.aliyun.alink.linksdk;

public class LoginApi implements ApiRequest {
  private final String apiName;

  public LoginApi() {
    apiName = "mtop.openalink.auth.user.login";
  }

}

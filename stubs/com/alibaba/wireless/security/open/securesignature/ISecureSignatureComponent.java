/*
 * Plain stand-in for SecurityGuard (not served): signs a request.
 */
package com.alibaba.wireless.security.open.securesignature;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;

public interface ISecureSignatureComponent {

    String signRequest(SecurityGuardParamContext paramContext, String authCode) throws SecException;
}

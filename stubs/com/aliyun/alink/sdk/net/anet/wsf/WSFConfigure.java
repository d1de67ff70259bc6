/*
 * Plain stand-in for the WSF persistent-channel client (not served): the host and certificate it would
 * connect with.
 */
package com.aliyun.alink.sdk.net.anet.wsf;

import java.io.InputStream;

public class WSFConfigure {

    public static String wsfHostAddress;

    public static InputStream wsfCertificationFile;
}

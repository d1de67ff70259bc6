/*
 * Plain stand-in for SecurityGuard (not served): its error.
 */
package com.alibaba.wireless.security.open;

public class SecException extends Exception {

    public SecException(String message) {
        super(message);
    }
}

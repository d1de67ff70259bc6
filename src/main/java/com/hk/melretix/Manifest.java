/*
 * Holds the app's custom permission name string for push messages.
 */
package com.hk.melretix;

public final class Manifest {
    public static final class permission{
        public static final String JPUSH_MESSAGE = "com.hk.melretix.permission.JPUSH_MESSAGE";
    }
}

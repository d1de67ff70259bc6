/*
 * Plain stand-in for the JPush client (not served): keeps in memory whether push is started or stopped and
 * the alias the device is known by; nothing is sent anywhere.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    private static boolean initialized;
    private static boolean stopped;
    private static String alias;

    public static void init(Context context) {
        initialized = true;
        stopped = false;
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return !initialized || stopped;
    }

    /** The alias last set and not deleted (stand-in state, for checks). */
    public static String getAlias() {
        return alias;
    }
}

/*
 * PLACEHOLDER, not the screen: lets the account screens that start MainActivity compile while the real
 * src/main/java/com/hk/melretix/activity/MainActivity.java is still on the pom's exclude list (another issue
 * brings it in). Delete this file when the real one comes off the list; javac then reports a duplicate
 * class here. (Kept outside its package folder so the exclude list, which names the real path, skips it.)
 * The static fields are the real screen's, for the desk screens, the status service and the push receiver.
 */
package com.hk.melretix.activity;

public class MainActivity extends BaseActivity {

    public static boolean isForeground = false;

    public static com.alibaba.fastjson.JSONObject configJson = null;

    public static String ACTION_STATUS_CHANGE = "com.hz.desk.action.status.change";
}

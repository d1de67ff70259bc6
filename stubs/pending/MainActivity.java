/*
 * PLACEHOLDER, not the screen: lets the account screens that start MainActivity compile while the real
 * src/main/java/com/hk/melretix/activity/MainActivity.java is still on the pom's exclude list (another issue
 * brings it in). Delete this file when the real one comes off the list; javac then reports a duplicate
 * class here. (Kept outside its package folder so the exclude list, which names the real path, skips it.)
 */
package com.hk.melretix.activity;

public class MainActivity extends BaseActivity {
}

/*
 * PLACEHOLDER, not the screen: lets EditUserInfoActivity, whose city row starts SelectCityActivity, compile while
 * the real src/main/java/com/hk/valbevik/SelectCityActivity.java is still on the pom's exclude list (the city-picker
 * issue brings it in). Delete this file when the real one comes off the list; javac then reports a duplicate class
 * here. (Kept outside its package folder so the exclude list, which names the real path, skips it.)
 */
package com.hk.valbevik;

import com.hk.melretix.activity.BaseActivity;

public class SelectCityActivity extends BaseActivity {
}

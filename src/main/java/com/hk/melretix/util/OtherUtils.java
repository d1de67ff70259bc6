package com.hk.melretix.util;

import android.content.Context;

/**
 * Screen size helpers.
 */
public class OtherUtils {

    /** The screen width in pixels. */
    public static int getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The screen height in pixels. */
    public static int getHeightInPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}

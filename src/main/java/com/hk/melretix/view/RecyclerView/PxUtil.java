package com.hk.melretix.view.RecyclerView;

import android.content.res.Resources;

/**
 * Converts dp and sp to pixels with the screen's density.
 */
public class PxUtil {

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(float sp) {
        return (int) (sp * Resources.getSystem().getDisplayMetrics().scaledDensity + 0.5f);
    }
}

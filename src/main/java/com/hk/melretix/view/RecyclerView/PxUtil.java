package com.hk.melretix.view.RecyclerView;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * dp and sp to pixels, on the screen's own display metrics.
 */
public class PxUtil {

    public static int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int sp2px(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }
}

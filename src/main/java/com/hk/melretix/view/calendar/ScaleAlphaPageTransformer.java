/*
 * Animates ViewPager pages so the centred page is full size and opaque, while neighbours shrink
 * and fade toward 0.6 as they move away. setType can switch either effect off, and each page's
 * text view is also recoloured by its distance from centre.
 */
package com.hk.melretix.view.calendar;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.hk.melretix.R;

public class ScaleAlphaPageTransformer implements ViewPager.PageTransformer {


    public static final float MAX_SCALE = 1f;
    public static final float MIN_SCALE = 0.6f;

    public static final float MAX_ALPHA = 1f;
    public static final float MIN_ALPHA = 0.6f;

    private int middle;
    private int side;
    private boolean alpha = true;
    private boolean scale = true;

    public ScaleAlphaPageTransformer(int middle, int side) {
        this.middle = middle;
        this.side = side;
    }

    @Override
    public void transformPage(View view, float position) {
        TextView textView = (TextView) view.findViewById(R.id.text);
        // Positions beyond one page are clamped to ±1, so far pages keep the minimum size and
        // alpha and get the side colour.
        if (position < -1) {
            position = -1;
            textView.setTextColor(side);
        } else if (position > 1) {
            position = 1;
            textView.setTextColor(side);
        } else {
            textView.setTextColor(middle);
        }

        // The factor is 1 minus the distance from centre: position -0.5 or 0.5 gives 0.5, so scale
        // and alpha become 0.6 + 0.5 × 0.4 = 0.8.
        float factor;
        if (position < 0) {
            factor = 1 + position;
        } else {
            factor = 1 - position;
        }

        if (scale) {
            float scaleFactor = MIN_SCALE + factor * (MAX_SCALE - MIN_SCALE);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }

        if (alpha) {
            float alphaFactor = MIN_ALPHA + factor * (MAX_ALPHA - MIN_ALPHA);
            view.setAlpha(alphaFactor);
        }
    }

    public void setType(boolean alpha, boolean scale) {
        this.alpha = alpha;
        this.scale = scale;
    }
}

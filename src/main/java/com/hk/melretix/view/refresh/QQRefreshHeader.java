/*
 * A single gray TextView that shows one text per state; RefreshLayout drives it through the
 * RefreshHeader callbacks, and the pull position is not used.
 */
package com.hk.melretix.view.refresh;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hk.melretix.view.RecyclerView.PxUtil;

/**
 * The pull-to-refresh header: one line telling what letting go does, then that it is refreshing.
 */
public class QQRefreshHeader extends FrameLayout implements RefreshHeader {

    private final TextView text;

    public QQRefreshHeader(Context context) {
        super(context);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.GRAY);
        // The text fills the width and is a fixed 50 dp high, so that is the header height
        // RefreshLayout measures and the distance a pull must pass to refresh.
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, PxUtil.dp2px(50)));
        // Starts on the reset text to match RefreshLayout's first state, RESET; changeState calls
        // no callback for the state it is already in.
        reset();
    }

    @Override
    public void pull() {
        text.setText("松开刷新");
    }

    @Override
    public void reset() {
        text.setText("下拉刷新");
    }

    @Override
    public void refreshing() {
        text.setText("正在刷新...");
    }

    @Override
    public void complete() {
        text.setText("刷新完成");
    }

    /**
     * Left empty: the text changes only with the state, not with how far the header has been
     * pulled.
     */
    @Override
    public void onPositionChange(float percent, float offset, float headerHeight, boolean isTouching, State currentStatus) {
    }
}

/*
 * Sees every touch before the children do, in dispatchTouchEvent, and while a pull is on it shifts
 * all children together through moveTo. offset is the shared distance the content sits below its
 * rest place, and onLayout uses it to put the header just above the content. changeState turns
 * each state change (RESET, PULL, LOADING) into one header callback. A release past the header's
 * height calls the listener once; while LOADING touches cannot pull, so the caller must end the
 * refresh with refreshComplete.
 */
package com.hk.melretix.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pull-to-refresh container around one content view. Pulling down while the content is at its
 * top brings the header down; let go past the header's height and it refreshes (the listener
 * runs) until refreshComplete() puts everything back.
 */
public class RefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * headerView and refreshHeader are the same object, seen as a View and as a RefreshHeader;
     * setRefreshHeader sets both.
     */
    private View headerView;
    private RefreshHeader refreshHeader;
    private OnRefreshListener refreshListener;
    private State state = State.RESET;
    /**
     * Pixels the children are shifted down: 0 at rest, and never below 0, since every moveTo call
     * gets 0, the header height or a value clamped by Math.max.
     */
    private int offset;
    private float lastY;
    /**
     * True from the move that starts a pull until the finger lifts; while it is true, moves in
     * either direction go to the header.
     */
    private boolean dragging;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public <T extends View & RefreshHeader> void setRefreshHeader(T header) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        refreshHeader = header;
        // Hidden unless the layout is already pulled down, the same rule moveTo applies.
        header.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Ends a refresh: the header says so and goes back up. */
    public void refreshComplete() {
        if (refreshHeader != null) {
            refreshHeader.complete();
        }
        // Back to the rest place, then RESET, so the next downward move at the top can pull again.
        moveTo(0);
        changeState(State.RESET);
    }

    /**
     * The first child that is not the header; with none, a pull never starts.
     */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != headerView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int headerHeight() {
        return headerView == null ? 0 : headerView.getMeasuredHeight();
    }

    /**
     * Callbacks fire only on a real change, so the many moves within one state do not set the same
     * text again and again.
     */
    private void changeState(State next) {
        if (state == next) {
            return;
        }
        state = next;
        if (refreshHeader == null) {
            return;
        }
        if (next == State.PULL) {
            refreshHeader.pull();
        } else if (next == State.LOADING) {
            refreshHeader.refreshing();
        } else if (next == State.RESET) {
            refreshHeader.reset();
        }
    }

    private void moveTo(int top) {
        // offsetTopAndBottom shifts by a difference, so the new offset is applied as a delta from
        // the old one: going from 40 to 100 moves every child down 60 px.
        int delta = top - offset;
        offset = top;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(delta);
        }
        if (headerView != null) {
            headerView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
        if (refreshHeader != null && headerHeight() > 0) {
            // percent is offset over header height, e.g. 75 px of a 150 px header gives 0.5;
            // skipped while the header is unmeasured, which avoids dividing by zero.
            refreshHeader.onPositionChange(offset / (float) headerHeight(), offset, headerHeight(), dragging, state);
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View content = content();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                // A pull starts only on a downward move while the content cannot scroll further
                // up, and never during LOADING.
                if (headerView != null && state != State.LOADING
                        && (dragging || (dy > 0 && content != null && !content.canScrollVertically(-1)))) {
                    if (!dragging) {
                        dragging = true;
                        // The children get a cancel copy of this event, so they drop the gesture
                        // they began before this layout takes over the rest of it.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // The header follows the finger at half its speed.
                    moveTo(Math.max(0, (int) (offset + dy / 2)));
                    // PULL once the header is fully shown, e.g. offset 160 with a 150 px header;
                    // pulling back under the height returns to RESET.
                    changeState(offset >= headerHeight() ? State.PULL : State.RESET);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Released past the header: keep it fully shown, enter LOADING, then tell the
                    // listener.
                    if (state == State.PULL) {
                        moveTo(headerHeight());
                        changeState(State.LOADING);
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    } else {
                        moveTo(0);
                    }
                    return true;
                }
                break;
        }
        // Events that are not part of a pull reach the children as usual.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == headerView) {
                // The header keeps its own height (unspecified), while the content is made exactly
                // the layout's size.
                measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The header's bottom edge and the content's top are both at offset, so at rest the
            // header lies above the visible area.
            int top = child == headerView ? offset - headerHeight() : offset;
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}

/*
 * Draws a vertical picker from a private LinearLayout of item views that is never added as a
 * child: onMeasure and onDraw rebuild it from the adapter around currentItem, measure it, and draw
 * it shifted by scrollingOffset. Touch moves go to doScroll, which turns pixels into a new current
 * item plus a leftover offset under half an item. On release a fling feeds doScroll through the
 * Scroller and the scrollStep runnable on the main looper, and settle ends with the current item
 * centred. currentItem is only changed in setCurrentItem, which also tells the listeners.
 */
package com.hk.melretix.view.timepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.hk.melretix.view.timepicker.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. It draws the adapter's item views for the visible items around the current
 * one (the current item in the middle, between two lines); a drag or fling moves the current item
 * and tells the changing listeners, and the wheel settles on the nearest item.
 */
public class WheelView extends View {

    /** Delay between two steps of a fling or of the settling, in ms. */
    private static final int SCROLL_STEP = 16;
    /**
     * Length in ms of the settling scroll that removes the leftover offset.
     */
    private static final int SETTLE_DURATION = 200;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    /**
     * Rows that fit the height; onMeasure asks for itemHeight times this. An even count still
     * centres one item, since half is count / 2.
     */
    private int visibleItems = 5;
    private boolean isCyclic = false;

    /**
     * Height of the first item view, used as every row's height; while it is 0, doScroll does
     * nothing.
     */
    private int itemHeight = 0;
    /** How far (px) the items are moved down from their rest place. */
    private int scrollingOffset = 0;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    /** Holds the item views of the items around the current one, measured and drawn by this view. */
    private final LinearLayout itemsLayout;
    private final Paint linePaint = new Paint();

    private final Scroller scroller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Obtained on the first event of a gesture and recycled on release.
     */
    private VelocityTracker velocityTracker;
    private float lastTouchY;
    /**
     * The Scroller's Y at the last step, so each step passes only the change since then to
     * doScroll.
     */
    private int lastScrollY;
    /**
     * True while the Scroller run belongs to settle, so its end does not start another settle.
     */
    private boolean settling;
    private final int minFlingVelocity;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            doScroll(y - lastScrollY);
            lastScrollY = y;
            if (more && !scroller.isFinished()) {
                handler.postDelayed(this, SCROLL_STEP);
            } else if (!settling && scrollingOffset != 0) {
                settle();
            } else {
                settling = false;
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Never added as a child of this view; it is measured, laid out and drawn by hand.
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        linePaint.setColor(0xFFCCCCCC);
        // Lines are at least 1 px thick, and one density-pixel thick on denser screens.
        linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // Drops the old adapter's views, so buildItems asks the new adapter for fresh ones.
        itemsLayout.removeAllViews();
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index the current item and tells the changing listeners when it changed. Out of range it
     * wraps on a cyclic wheel and is ignored otherwise.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!isCyclic) {
                return;
            }
            // e.g. with 12 items, -1 becomes 11 and 13 becomes 1.
            index = ((index % count) + count) % count;
        }
        // A call from outside shows the item centred; doScroll writes its own offset right after
        // this call.
        scrollingOffset = 0;
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Loops over a copy, so a listener may add listeners while it is being told.
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /** Fills itemsLayout with the views of the items from currentItem - half - 1 to currentItem + half + 1. */
    private void buildItems() {
        if (viewAdapter == null) {
            itemsLayout.removeAllViews();
            return;
        }
        int half = visibleItems / 2;
        int count = getItemsCount();
        // One extra slot at each end beyond the visible rows, so items sliding in during a scroll
        // are already there: 5 visible gives half 2, 7 slots, indices current-3 to current+3.
        int slots = half * 2 + 3;
        for (int i = 0; i < slots; i++) {
            int index = currentItem - half - 1 + i;
            // The view already in this slot goes back to the adapter as its convertView for reuse.
            View old = i < itemsLayout.getChildCount() ? itemsLayout.getChildAt(i) : null;
            View view;
            if (isCyclic && count > 0) {
                view = viewAdapter.getItem(((index % count) + count) % count, old, itemsLayout);
            } else if (index >= 0 && index < count) {
                view = viewAdapter.getItem(index, old, itemsLayout);
            } else {
                // Past the ends of a non-cyclic wheel the slot gets a blank view, so the other
                // items keep their rows.
                view = viewAdapter.getEmptyItem(old, itemsLayout);
            }
            // A different view replaces the slot's old one at the same index; removing first keeps
            // the later slots in place.
            if (view != old) {
                if (old != null) {
                    itemsLayout.removeViewAt(i);
                }
                if (view != null) {
                    // The adapter may return a view that already has a parent; it is detached
                    // before it is added here.
                    if (view.getParent() != null) {
                        ((LinearLayout) view.getParent()).removeView(view);
                    }
                    itemsLayout.addView(view, Math.min(i, itemsLayout.getChildCount()),
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        // When visibleItems shrinks there are fewer slots, and the extra views at the end are
        // removed.
        while (itemsLayout.getChildCount() > slots) {
            itemsLayout.removeViewAt(itemsLayout.getChildCount() - 1);
        }
    }

    private void measureItems(int width) {
        int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // onDraw and doScroll treat every row as this height.
        itemHeight = itemsLayout.getChildCount() > 0 ? itemsLayout.getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        buildItems();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Items take the exact width when one is given, else their own width.
        measureItems(widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : 0);
        int width = resolveSize(itemsLayout.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // e.g. 5 items of 40 px ask for 200 px plus padding.
        int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilt at every draw, so the views match a currentItem that a scroll changed without a
        // new layout pass.
        buildItems();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        measureItems(width);
        itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
        int half = visibleItems / 2;
        // Top of the middle row, where the current item sits between the two lines.
        int centerTop = (getHeight() - itemHeight) / 2;
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Slot half+1 holds the current item, so shifting up by half+1 rows puts it at centerTop.
        // With height 200, item 40 and half 2: centerTop 80, shift 80-120 = -40, slot 3 lands at
        // 80, then scrollingOffset moves everything.
        canvas.translate(getPaddingLeft(), centerTop - (half + 1) * itemHeight + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumed even when nothing can move, so the parent does not get the gesture.
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running fling or settle where it is.
                handler.removeCallbacks(scrollStep);
                scroller.forceFinished(true);
                settling = false;
                lastTouchY = event.getY();
                if (getParent() != null) {
                    // Stops the parent from taking over a drag that began here.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                doScroll((int) (event.getY() - lastTouchY));
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last bit of movement before the release counts too.
                doScroll((int) (event.getY() - lastTouchY));
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // Velocity is in px per second (computed over 1000 ms); above the system minimum
                // the wheel flings, otherwise it settles at once.
                if (Math.abs(velocity) > minFlingVelocity) {
                    lastScrollY = 0;
                    settling = false;
                    // The fling starts at 0 with bounds near the int range, so in practice only
                    // friction stops it; lastScrollY restarts at 0 to match.
                    scroller.fling(0, 0, 0, velocity, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
                    handler.postDelayed(scrollStep, SCROLL_STEP);
                } else {
                    settle();
                }
                break;
        }
        return true;
    }

    /** Moves the items by delta px; once an item passes the middle it becomes the current one. */
    private void doScroll(int delta) {
        int count = getItemsCount();
        if (itemHeight == 0 || count == 0) {
            scrollingOffset = 0;
            return;
        }
        int offset = scrollingOffset + delta;
        // Rounds the offset to whole items, half away from zero. With itemHeight 40: 25 gives
        // (25+20)/40 = 1, -25 gives (-25-20)/40 = -1, 15 gives 0. A positive (downward) offset
        // lowers the index.
        int steps = (offset + (offset > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
        int pos = currentItem - steps;
        if (isCyclic) {
            pos = ((pos % count) + count) % count;
        } else {
            // A non-cyclic wheel stops at its ends, and steps is recomputed so the offset keeps
            // only the rows actually moved.
            pos = Math.max(0, Math.min(count - 1, pos));
            steps = currentItem - pos;
        }
        offset -= steps * itemHeight;
        // Pushing past the first or last item leaves no offset and ends a fling there.
        if (!isCyclic && ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0))) {
            offset = 0;
            scroller.forceFinished(true);
        }
        // setCurrentItem zeroes scrollingOffset, so the new offset is written after the call.
        setCurrentItem(pos);
        scrollingOffset = offset;
        invalidate();
    }

    /** Scrolls the rest of the way so the current item stands in the middle. */
    private void settle() {
        handler.removeCallbacks(scrollStep);
        if (scrollingOffset == 0) {
            settling = false;
            return;
        }
        settling = true;
        lastScrollY = 0;
        // Scrolls by minus the offset: an offset of 12 moves up 12 px over 200 ms, back to the
        // centre.
        scroller.startScroll(0, 0, 0, -scrollingOffset, SETTLE_DURATION);
        handler.postDelayed(scrollStep, SCROLL_STEP);
    }
}

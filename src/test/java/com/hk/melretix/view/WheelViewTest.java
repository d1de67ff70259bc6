/*
 * Builds a WheelView of ten items, "0 cm" to "9 cm", with seven visible. It is measured at 300 px
 * wide and laid out by hand, then given touch sequences, after which the tests read its current
 * item and the changes the listener recorded. drag sends a down, evenly spaced moves and an up,
 * then idles the main looper for three seconds so any scroll or fling and the settling after it
 * finish.
 */
package com.hk.melretix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.hk.melretix.view.timepicker.WheelView;
import com.hk.melretix.view.timepicker.adapter.ArrayWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A drag or fling on the wheel moves its current item and tells the changing listeners. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /**
     * Filled by the listener that wheel adds; each entry reads "old>new" and the list is shared
     * across calls in a test.
     */
    private final List<String> changes = new ArrayList<>();

    private WheelView wheel(boolean cyclic) {
        String[] items = new String[10];
        for (int i = 0; i < items.length; i++) {
            items[i] = i + " cm";
        }
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setCyclic(cyclic);
        wheel.addChangingListener((w, oldValue, newValue) -> changes.add(oldValue + ">" + newValue));
        wheel.setViewAdapter(new ArrayWheelAdapter<>(RuntimeEnvironment.getApplication(), items));
        wheel.setVisibleItems(7);
        // The height is left unspecified so the wheel picks its own, and the tests take one item
        // as that height divided by 7.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, wheel.getMeasuredWidth(), wheel.getMeasuredHeight());
        return wheel;
    }

    /** Moves the finger from y0 to y1 in steps, each taking stepMs. */
    private static void drag(View view, float y0, float y1, int steps, long stepMs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, y0, 0));
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, MotionEvent.ACTION_MOVE, 150, y0 + (y1 - y0) * i / steps, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * stepMs, MotionEvent.ACTION_UP, 150, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void slowDragMovesByTheItemsPassedAndStopsAtTheEnds() {
        WheelView wheel = wheel(false);
        int item = wheel.getMeasuredHeight() / 7;
        assertTrue(item > 0);
        // Moves up 2.25 items slowly, in 20 steps of 100 ms each, so it lands on item 2 with one
        // change recorded per item passed.
        drag(wheel, 400, 400 - 2 * item - item / 4, 20, 100);
        assertEquals(2, wheel.getCurrentItem());
        assertEquals("[0>1, 1>2]", changes.toString());
        // Dragging down 30 items on a non-cyclic wheel stops at item 0.
        drag(wheel, 0, 30 * item, 60, 100);
        assertEquals(0, wheel.getCurrentItem());
        // An out-of-range index on a non-cyclic wheel leaves the current item at 0.
        wheel.setCurrentItem(12);
        assertEquals(0, wheel.getCurrentItem());
    }

    @Test
    public void flingGoesOnAfterTheFingerAndCyclicWraps() {
        WheelView wheel = wheel(true);
        int item = wheel.getMeasuredHeight() / 7;
        // Covering one item in 20 ms is fast enough to fling past item 1.
        drag(wheel, 400, 400 - item, 2, 10);
        assertTrue("fling went past the dragged item: " + wheel.getCurrentItem(), wheel.getCurrentItem() != 1);
        // The last recorded change ends at the item where the wheel stopped.
        assertTrue(changes.get(changes.size() - 1).endsWith(">" + wheel.getCurrentItem()));
        changes.clear();
        wheel.setCurrentItem(0);
        // On a cyclic wheel, dragging down one item from 0 wraps around to the last item, 9.
        drag(wheel, 100, 100 + item, 20, 100);
        assertEquals(9, wheel.getCurrentItem());
    }
}

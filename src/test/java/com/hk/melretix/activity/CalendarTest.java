package com.hk.melretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.view.calendar.CalendarCard;
import com.hk.melretix.view.calendar.CalendarViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The study calendar (issue 6), opened with the extras MainActivity passes. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private static CalendarActivity open(int year, int month, int day, String... marked) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)
                .putStringArrayListExtra("calendarList", new ArrayList<>(Arrays.asList(marked)))
                .putExtra("sYear", year).putExtra("sMonth", month).putExtra("sDay", day);
        return Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
    }

    /** The day cell with this text on the card the pager shows. */
    private static TextView day(CalendarActivity activity, String text) {
        ViewPager pager = activity.findViewById(R.id.vp_calendar);
        CalendarCard card = ((CalendarViewAdapter<CalendarCard>) pager.getAdapter()).getAllItems()[pager.getCurrentItem() % 3];
        return find(card, text);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.calendar_date)).getText().toString();
    }

    private static boolean marked(TextView cell) {
        return cell.getCurrentTextColor() == ContextCompat.getColor(cell.getContext(), R.color.white);
    }

    @Test
    public void marksRecordDaysAndReturnsOnlyATappedMarkedDay() {
        CalendarActivity activity = open(2026, 3, 17, "2026-03-05", "2026-03-17");
        assertEquals("2026年3月", header(activity));
        assertTrue(marked(day(activity, "5")));
        assertFalse(marked(day(activity, "4")));

        day(activity, "4").performClick();
        assertFalse(activity.isFinishing());
        day(activity, "5").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("2026-03-05", shadowOf(activity).getResultIntent().getStringExtra("date"));

        CalendarActivity closed = open(2026, 3, 17, "2026-03-05");
        closed.findViewById(R.id.sport_calendar_error).performClick();
        assertTrue(closed.isFinishing());
        assertEquals("", shadowOf(closed).getResultIntent().getStringExtra("INDEX"));
    }

    @Test
    public void pagesMonthByMonthFromJanuaryThreeYearsBackToDecemberThreeYearsOn() {
        CalendarActivity activity = open(2026, 3, 17, "2026-02-10", "2026-03-05");
        ViewPager pager = activity.findViewById(R.id.vp_calendar);
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        assertEquals("2026年2月", header(activity));
        assertTrue(marked(day(activity, "10")));
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertTrue(marked(day(activity, "5")));

        for (int i = 0; i < 50; i++) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2023年1月", header(activity));
        assertEquals(firstColumn(2023, 1), column(day(activity, "1")));
        assertEquals("31", lastDay(activity));

        for (int i = 0; i < 90; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2029年12月", header(activity));
        assertEquals(firstColumn(2029, 12), column(day(activity, "1")));
    }

    private static int firstColumn(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private static int column(TextView cell) {
        View cellFrame = (View) cell.getParent();
        return ((ViewGroup) cellFrame.getParent()).indexOfChild(cellFrame);
    }

    private static String lastDay(CalendarActivity activity) {
        for (int d = 31; d > 27; d--) {
            if (day(activity, String.valueOf(d)) != null) {
                return String.valueOf(d);
            }
        }
        return "";
    }
}

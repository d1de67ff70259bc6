/*
 * Drives CalendarActivity either with the extras it reads (marked dates, start year, month, day)
 * or through the main screen, which opens it for result from its history calendar button. Day
 * cells are found by their text on the card the pager shows and count as marked when their text
 * colour is white. One test builds a logged-in account with three records on the backend and
 * follows the chosen day back to the main screen; the others check closing without a day, the
 * default selection, and paging to both ends of the range, where column positions are compared
 * with java.util.Calendar.
 */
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
import com.hk.melretix.TestBackend;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.view.RecyclerView.HorizontalWheelRV;
import com.hk.melretix.view.calendar.CalendarCard;
import com.hk.melretix.view.calendar.CalendarViewAdapter;
import com.hk.melretix.view.calendar.CustomDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import backend.Records;

/** The study calendar, opened from the main screen or with the extras it passes. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Builds the calendar directly; month is one-based here, and the marked dates are strings in
     * the form the screen reads from calendarList.
     */
    private static CalendarActivity open(int year, int month, int day, String... marked) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)
                .putStringArrayListExtra("calendarList", new ArrayList<>(Arrays.asList(marked)))
                .putExtra("sYear", year).putExtra("sMonth", month).putExtra("sDay", day);
        return Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
    }

    /** The day cell with this text on the card the pager shows. */
    private static TextView day(CalendarActivity activity, String text) {
        ViewPager pager = activity.findViewById(R.id.vp_calendar);
        // The adapter holds three cards that are reused in turn, so the page at index 7 is drawn
        // by card 1.
        CalendarCard card = ((CalendarViewAdapter<CalendarCard>) pager.getAdapter()).getAllItems()[pager.getCurrentItem() % 3];
        return find(card, text);
    }

    private static TextView find(View view, String text) {
        // contentEquals compares the characters, as getText may return a styled CharSequence that
        // never equals a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Depth-first over children in order, so the first matching cell wins; the loop does not
        // run for a plain view.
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

    /**
     * Marked days are told apart by the white text colour alone.
     */
    private static boolean marked(TextView cell) {
        return cell.getCurrentTextColor() == ContextCompat.getColor(cell.getContext(), R.color.white);
    }

    /** From the main screen, on an account with records on the 1st, the 2nd and today: a tap on an unmarked
     * day does nothing, a tap on the 1st returns it and the main screen shows that day. */
    @Test
    public void returnsOnlyATappedMarkedDayToTheMainScreen() throws Exception {
        TestBackend.get();
        // Clears static state that an earlier test in the same JVM may have left in the activity
        // list and the main screen's configuration.
        GVariable.activities.clear();
        MainActivity.configJson = null;
        // Grants these permissions up front so the main screen runs with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        JSONObject user = TestBackend.register();
        String token = user.getString("msgToken");
        // A birthday on the account sends it to the main screen, as AccountTest shows for login.
        user.getJSONObject("appUserInfoResult").put("birthday", "2012-05-01");
        ApiUtil.parserUserInfo(user, token);
        // Stores the session and user data as a login would, and marks the app as not newly
        // installed.
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "sessionID", token);
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "user_info", user.toString());
        PreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "is_first_install", false);
        Records.Book book = Records.of(TestBackend.get()).book(Collections.singletonMap("msgToken", user.getString("msgToken")));
        Calendar today = Calendar.getInstance();
        int now = today.get(Calendar.DAY_OF_MONTH);
        synchronized (book) {
            book.segments.clear();
            // Records go back now-1 days, now-2 days and 0 days, one minute past the start of each
            // day and ten minutes long: on the 5th that is the 1st, the 2nd and the 5th. Math.max
            // keeps negative offsets at today, so on the 1st or 2nd the days overlap.
            for (int back : new int[]{now - 1, now - 2, 0}) {
                Records.Segment segment = new Records.Segment();
                segment.start = Records.dayStart(System.currentTimeMillis(), -Math.max(back, 0)) + 60000;
                segment.end = segment.start + 600000;
                book.segments.add(segment);
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waits for the study history list to load from the backend, then lets 400 ms of delayed
        // main-thread work run before the button is read.
        assertTrue(TestBackend.await(() -> ((HorizontalWheelRV) main.findViewById(R.id.study_history_rv)).getItemCount() > 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The test expects the calendar button enabled only when the three records fall on three
        // different days, which holds from the 3rd on.
        assertEquals(now >= 3, main.findViewById(R.id.history_calendar).isEnabled());
        main.findViewById(R.id.history_calendar).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, started.intent).setup().get();
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", header(activity));
        assertTrue(marked(day(activity, "1")));
        // The 3rd is marked when today is the 3rd, so the 4th is used as the unmarked day then.
        TextView unmarked = day(activity, now == 3 ? "4" : "3");
        assertFalse(marked(unmarked));

        unmarked.performClick();
        assertFalse(activity.isFinishing());
        day(activity, "1").performClick();
        assertTrue(activity.isFinishing());
        // The calendar's result is fed back to the main screen by hand, then the looper is idled
        // so it can update.
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The main screen must show the first of the current month, the day tapped above.
        String first = new SimpleDateFormat("yyyy-MM-01").format(today.getTime());
        assertEquals(first, ((TextView) main.findViewById(R.id.study_date)).getText().toString());
    }

    @Test
    public void closeIconReturnsNoDay() {
        CalendarActivity closed = open(2026, 3, 17, "2026-03-05");
        closed.findViewById(R.id.sport_calendar_error).performClick();
        assertTrue(closed.isFinishing());
        // The close icon finishes with an empty INDEX rather than no result.
        assertEquals("", shadowOf(closed).getResultIntent().getStringExtra("INDEX"));
    }

    @Test
    public void withoutDatesTodayIsSelected() {
        Calendar today = Calendar.getInstance();
        Robolectric.buildActivity(CalendarActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CalendarActivity.class).putStringArrayListExtra("calendarList", new ArrayList<>())).setup();
        // selectDate is static and its month is one-based, compared here with Calendar.MONTH plus
        // one.
        CustomDate selected = CalendarActivity.selectDate;
        assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE),
                selected.year + "-" + selected.month + "-" + selected.day);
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

        // 50 steps back from the third month is more than enough to hit the first page, which the
        // header shows as January three years before the opened year; further steps leave it
        // there.
        for (int i = 0; i < 50; i++) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2023年1月", header(activity));
        // The 1st must sit in the column of its weekday, and January must end on the 31st.
        assertEquals(firstColumn(2023, 1), column(day(activity, "1")));
        assertEquals("31", lastDay(activity));

        // 90 steps forward overshoot the 83 months from that January to December six years on, so
        // the pager must stop at the last page.
        for (int i = 0; i < 90; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2029年12月", header(activity));
        assertEquals(firstColumn(2029, 12), column(day(activity, "1")));
    }

    private static int firstColumn(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time fields so only year, month and day decide the weekday.
        c.clear();
        c.set(year, month - 1, 1);
        // DAY_OF_WEEK is 1 for Sunday, so Sunday maps to column 0 and Saturday to 6, the
        // Sunday-first week the calendar is expected to use.
        return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private static int column(TextView cell) {
        // Each day's text sits in a frame whose place in its week row is the column.
        View cellFrame = (View) cell.getParent();
        return ((ViewGroup) cellFrame.getParent()).indexOfChild(cellFrame);
    }

    private static String lastDay(CalendarActivity activity) {
        // Checks 31 down to 28 and returns the first found, or "" if none.
        for (int d = 31; d > 27; d--) {
            if (day(activity, String.valueOf(d)) != null) {
                return String.valueOf(d);
            }
        }
        return "";
    }
}

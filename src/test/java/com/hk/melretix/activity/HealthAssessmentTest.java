/*
 * Checks the health assessment screen against the backend, using accounts whose study records are
 * generated day by day. Each record has a known length and remind count, so every label, chart
 * count and score can be worked out. The tests switch between 3-, 7- and 15-day ranges, page back
 * until an empty page, and share the screen as a picture. They also feed made-up server answers to
 * the screen's private parser to check the score comment and eye grade thresholds. Helpers open
 * the screen and tap controls, then wait until the date range label changes, which marks a new
 * answer.
 */
package com.hk.melretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.TestBackend;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.util.OtherUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import backend.Records;

/** The health assessment and its share picture against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class HealthAssessmentTest {

    /** Logs a new account in whose records are one session on each of the last `days` days (today first):
     * day i back has 10 * (i + 1) minutes and i reminds, so its score is 100 - 2i. */
    private static void loginWithDays(int days) throws Exception {
        JSONObject result = TestBackend.register();
        // msgToken is both parserUserInfo's second argument and the key that finds the account's
        // record book.
        ApiUtil.parserUserInfo(result, result.getString("msgToken"));
        Records.Book book = Records.of(TestBackend.get()).book(Collections.singletonMap("msgToken", result.getString("msgToken")));
        synchronized (book) {
            // Clearing first drops whatever the backend holds for a new account, so only the
            // segments below exist.
            book.segments.clear();
            for (int i = 0; i < days; i++) {
                Records.Segment segment = new Records.Segment();
                // Each segment starts 10 hours after the start of day i back; for i = 2 it lasts
                // 30 minutes with 2 reminds and scores 96.
                segment.start = Records.dayStart(System.currentTimeMillis(), -i) + 10 * 3600000L;
                segment.end = segment.start + 10 * (i + 1) * 60000L;
                segment.reminds = i;
                book.segments.add(segment);
            }
        }
    }

    private static HealthAssessmentActivity open() throws Exception {
        HealthAssessmentActivity activity = Robolectric.setupActivity(HealthAssessmentActivity.class);
        // A filled date range label is the sign the first load has answered.
        assertTrue(TestBackend.await(() -> !text(activity, R.id.tv_record_date).isEmpty()));
        return activity;
    }

    /** Taps the view and waits until the answer changed the shown date range. */
    private static void tapAndAwait(HealthAssessmentActivity activity, int id) throws Exception {
        // The label before the tap lets the wait tell a new answer from the old one.
        String before = text(activity, R.id.tv_record_date);
        activity.findViewById(id).performClick();
        // The wait's result is not asserted here; the caller's own checks expose a page that never
        // arrived.
        TestBackend.await(() -> ReflectionHelpers.getField(activity, "historyList") != null
                && !text(activity, R.id.tv_record_date).equals(before));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String range(int fromDaysBack, int toDaysBack) {
        // Same pattern as the screen's label, so range(2, 0) is the label for the three days
        // ending today.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        long now = System.currentTimeMillis();
        return format.format(new Date(Records.dayStart(now, -fromDaysBack))) + "-"
                + format.format(new Date(Records.dayStart(now, -toDaysBack)));
    }

    private static int count(HealthAssessmentActivity activity, int chart) {
        // Item count of a chart's adapter, one item per day on the page.
        return ((RecyclerView) activity.findViewById(chart)).getAdapter().getItemCount();
    }

    @Test
    public void loadsTheLastThreeSevenAndFifteenDaysAndSelectsADayInBothCharts() throws Exception {
        TestBackend.get();
        loginWithDays(9);
        HealthAssessmentActivity activity = open();
        // The default page is today and 2 days back: scores 100, 98 and 96 give 98, minutes 10 +
        // 20 + 30 = 60 and reminds 0 + 1 + 2 = 3 give 60:3.
        assertEquals(range(2, 0), text(activity, R.id.tv_record_date));
        assertEquals("98", text(activity, R.id.tx_seat_score));
        assertEquals("60:3", text(activity, R.id.tv_ratio));
        assertEquals("95%", text(activity, R.id.percent_duration));
        assertEquals(3, count(activity, R.id.chart_study_duration));

        RecyclerView duration = activity.findViewById(R.id.chart_study_duration);
        RecyclerView remind = activity.findViewById(R.id.chart_study_remind);
        // Child 0 is the oldest day on the page, 2 days back, so both charts show its 30分钟 and 2次
        // while the other days hide their info.
        duration.getChildAt(0).performClick();
        // Lets the work queued by the click run, so the remind chart follows the selection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("30分钟", ((TextView) duration.getChildAt(0).findViewById(R.id.tv_info)).getText().toString());
        assertEquals("2次", ((TextView) remind.getChildAt(0).findViewById(R.id.tv_info)).getText().toString());
        assertEquals(View.INVISIBLE, remind.getChildAt(2).findViewById(R.id.tv_info).getVisibility());

        // The 7-day page covers days 6 to 0; days 7 and 8 are still older, and left stays enabled.
        tapAndAwait(activity, R.id.rb_date_7);
        assertEquals(range(6, 0), text(activity, R.id.tv_record_date));
        assertEquals("7", text(activity, R.id.tv_near_seat_days));
        assertEquals(7, count(activity, R.id.chart_study_remind));
        assertTrue(activity.findViewById(R.id.button_left).isEnabled());

        // The 15-day page would reach 14 days back, but the account has only 9, so the range
        // starts 8 back, 9 items show and left is disabled.
        tapAndAwait(activity, R.id.rb_date_15);
        assertEquals(range(8, 0), text(activity, R.id.tv_record_date));
        assertEquals(9, count(activity, R.id.chart_study_duration));
        assertFalse(activity.findViewById(R.id.button_left).isEnabled());
        // Scrolling one chart by 120 px must leave the other at the same horizontal offset.
        duration.scrollBy(-120, 0);
        assertEquals(duration.computeHorizontalScrollOffset(), remind.computeHorizontalScrollOffset());
    }

    @Test
    public void pagesBackUntilAnEmptyPageAndKeepsTheLastOne() throws Exception {
        TestBackend.get();
        loginWithDays(9);
        HealthAssessmentActivity activity = open();
        // Two pages back from the 3-day page: first days 5 to 3, then days 8 to 6.
        tapAndAwait(activity, R.id.button_left);
        tapAndAwait(activity, R.id.button_left);
        assertEquals(range(8, 6), text(activity, R.id.tv_record_date));
        assertTrue(activity.findViewById(R.id.button_left).isEnabled());

        // A third tap asks for days 11 to 9, which hold nothing.
        activity.findViewById(R.id.button_left).performClick();
        // the tap itself sets both arrows; the empty page's answer is handled once the loading dialog has closed
        assertTrue(TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing()
                && !activity.findViewById(R.id.button_left).isEnabled()
                && activity.findViewById(R.id.button_right).isEnabled()));
        // The label keeps the last page that had data.
        assertEquals(range(8, 6), text(activity, R.id.tv_record_date));
        RecyclerView duration = activity.findViewById(R.id.chart_study_duration);
        // Selecting a day on the kept page must not change how many days it shows.
        duration.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, duration.getChildCount());

        // Right then moves forward one page, to days 5 to 3.
        tapAndAwait(activity, R.id.button_right);
        assertEquals(range(5, 3), text(activity, R.id.tv_record_date));
    }

    @Test
    public void shareWritesTheSharePictureAndHandsItOn() throws Exception {
        TestBackend.get();
        // Three days of records show the share button; the second login below, with two days,
        // hides it.
        loginWithDays(3);
        HealthAssessmentActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_share).getVisibility());
        activity.findViewById(R.id.button_share).performClick();
        // The chooser starts only after the picture is written, so its start is awaited.
        assertTrue(TestBackend.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The EXTRA_STREAM Uri is a path to share.jpg; decoding it checks that its width equals
        // the screen width in pixels.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("share.jpg", file.getName());
        assertEquals(OtherUtils.getWidthInPx(activity), BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertTrue(activity.findViewById(R.id.button_share).isEnabled());

        // A second account replaces the session, and the screen is opened again for it.
        loginWithDays(2);
        assertEquals(View.INVISIBLE, open().findViewById(R.id.button_share).getVisibility());
    }

    /** Score comment and eye grade thresholds, fed to the screen's parser as the server answers them. */
    @Test
    public void scoreCommentAndEyeGradeFollowTheThresholds() throws Exception {
        TestBackend.get();
        loginWithDays(3);
        HealthAssessmentActivity activity = open();
        String[] comments = activity.getResources().getStringArray(R.array.score_comment);
        String[] suggests = activity.getResources().getStringArray(R.array.seat_suggest);
        // Each case is {score, score_comment index, index into grades, seat_suggest and thumbs};
        // e.g. 94 gives comment 2 and grade 注意, and only 100 reaches comment 4 while its grade
        // stays at 3.
        int[][] cases = {{79, 0, 0}, {80, 1, 1}, {89, 1, 1}, {90, 2, 2}, {94, 2, 2}, {95, 3, 3}, {99, 3, 3}, {100, 4, 3}};
        String[] grades = {"非常危险", "危险", "注意", "安全"};
        // Thumbs run from eye_thumb_4 for the lowest grade to eye_thumb_1 for the highest.
        int[] thumbs = {R.mipmap.eye_thumb_4, R.mipmap.eye_thumb_3, R.mipmap.eye_thumb_2, R.mipmap.eye_thumb_1};
        for (int[] c : cases) {
            // A one-day answer in which only currentScore varies; the day fields, a and b are
            // fixed.
            JSONObject result = new JSONObject("{\"mRecord\":{\"listDayRecord\":[{\"date\":\"2026-03-01\",\"totleTiming\":10,"
                    + "\"totleCount\":1}],\"currentScore\":" + c[0] + ",\"a\":10,\"b\":1}}");
            // Calls the private parser by reflection, so each threshold is checked without a
            // backend round trip.
            ReflectionHelpers.callInstanceMethod(activity, "parseDeskRecord",
                    ReflectionHelpers.ClassParameter.from(JSONObject.class, result));
            // Prefix for the assertion messages, naming the score that failed.
            String at = "score " + c[0];
            assertEquals(at, comments[c[1]], text(activity, R.id.tv_to_full));
            assertEquals(at, grades[c[2]], text(activity, R.id.eye_grade));
            assertEquals(at, suggests[c[2]], text(activity, R.id.tv_suggest));
            assertEquals(at, thumbs[c[2]], shadowOf(((ImageView) activity.findViewById(R.id.myopic_thumb)).getDrawable()).getCreatedFromResId());
        }
    }
}

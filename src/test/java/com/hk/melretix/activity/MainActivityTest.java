/*
 * Drives MainActivity from the launcher intent, against the backend and the account's record book.
 * The tests cover the splash and login round trip, the header, the day wheel, counter pages,
 * pull-to-refresh, choosing a day, the first-install guide, status-change broadcasts, the unseen
 * badge and the double back press. Each test starts signed out with the same granted permissions
 * and no config JSON. signIn registers an account and leaves the session and saved preferences as
 * login would. Expected values come from the backend's own records through monthDays and unseen,
 * so they hold on any day of the month.
 */
package com.hk.melretix.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.TestBackend;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.view.RecyclerView.HorizontalWheelRV;
import com.hk.melretix.view.RecyclerView.StudyInfoWheelRV;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import backend.Records;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared across tests in the JVM so each signIn gets a distinct phone, e.g. 13700550000 then
     * 13700550001.
     */
    private static int phones;
    /**
     * msgToken of the latest signIn; book() uses it to find that account's records.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        // Clearing the session, sessionID and tracked activities makes each test start signed out,
        // as on a fresh launch.
        HkUserSession.setSession(null);
        HkUserSession.sessionID = null;
        GVariable.activities.clear();
        // Pre-grants the storage and phone-state permissions, so permission requests stay out of
        // the flows under test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        // configJson is static and outlives a test, so it is reset here.
        MainActivity.configJson = null;
    }

    /** A new account registered as RegisterActivity does, left as login leaves it: session and saved info. */
    private void signIn() throws Exception {
        // The counter is zero-padded to four digits: phones = 12 gives 13700550012.
        String phone = "1370055" + String.format("%04d", phones++);
        JSONObject result = TestBackend.register();
        // A birthday is added before parsing, so the session has one; the saved user_info keeps it
        // until listUserInfo replaces it.
        result.getJSONObject("appUserInfoResult").put("birthday", "2012-05-01");
        ApiUtil.parserUserInfo(result, phone);
        // sessionID and user_info are the preferences a later start reads back as saved login
        // data.
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "sessionID", phone);
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "user_info", result.toString());
        token = result.getString("msgToken");
    }

    private Records.Book book() throws Exception {
        return Records.of(TestBackend.get()).book(Collections.singletonMap("msgToken", token));
    }

    /** The days of this month the backend holds for the account. */
    private List<Records.Day> monthDays() throws Exception {
        long now = System.currentTimeMillis();
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.setTimeInMillis(Records.dayStart(now, 0));
        first.set(java.util.Calendar.DAY_OF_MONTH, 1);
        // Runs from the first of this month up to the start of tomorrow, so today's records count.
        return Records.days(book(), first.getTimeInMillis(), Records.dayStart(now, 1));
    }

    private int unseen() throws Exception {
        int count = 0;
        for (Records.Note note : book().notes) {
            // Health-bean notes are left out, matching what the badge is expected to count.
            count += !note.isHealthBean() && !note.seen ? 1 : 0;
        }
        return count;
    }

    /** Starts the app from its launcher; guideSeen: as after the first start's guide. */
    private static MainActivity start(boolean guideSeen) {
        if (guideSeen) {
            // Only the true case writes the flag; false leaves whatever is stored.
            PreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "is_first_install", false);
        }
        // A launcher intent, the way the system starts the app.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity loaded(boolean guideSeen) throws Exception {
        MainActivity main = start(guideSeen);
        HorizontalWheelRV wheel = main.findViewById(R.id.study_history_rv);
        // A filled day wheel is the sign the records have answered.
        assertTrue(TestBackend.await(() -> wheel.getItemCount() > 0));
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The number on the page whose label is item. */
    private static String page(MainActivity main, String item) {
        ViewGroup pager = main.findViewById(R.id.study_viewpage);
        // Pages are matched by their label rather than their position; null if no laid-out page
        // has that label.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (item.equals(((TextView) page.findViewById(R.id.study_item)).getText().toString())) {
                return ((TextView) page.findViewById(R.id.study_score)).getText().toString();
            }
        }
        return null;
    }

    private static void pull(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        // Presses at y 10, moves down by dy in ten steps 20 ms apart and releases at 220 ms; dy
        // 300 passes 40, 70 and so on up to 310.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 10 + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running every task due within ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startOpensSplashAndLoginWithoutAccountAndLoadsAfterTheirResult() throws Exception {
        MainActivity main = start(true);
        // With no session, the main screen opens LauncherActivity for request 1001.
        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LauncherActivity.class.getName(), splash.intent.getComponent().getClassName());
        assertEquals(1001, splash.requestCode);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, splash.intent).setup().get();
        // Two seconds of looper time let the splash reach its login step.
        idle(2000);
        ShadowActivity.IntentForResult login = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // login done: the splash passes RESULT_OK back and the main screen loads
        signIn();
        // signIn ran first, so the main screen finds a session once the results come back.
        shadowOf(launcher).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(launcher.isFinishing());
        // Forwards the splash's result code, as its caller would receive it.
        shadowOf(main).receiveResult(splash.intent, shadowOf(launcher).getResultCode(), null);
        HorizontalWheelRV wheel = main.findViewById(R.id.study_history_rv);
        assertTrue(TestBackend.await(() -> wheel.getItemCount() == monthDays().size()));

        // saved accounts: without a birthday the splash opens the profile screen (1002), with one it only
        // shows itself (1003); either result loads the main screen
        for (int code : new int[] {1002, 1003}) {
            // For 1003, the saved user_info gets a birthday; for 1002 it has none, since the
            // server's profile replaced it earlier.
            if (code == 1003) {
                JSONObject saved = new JSONObject(PreferenceUtil.getString(main, "user_info", ""));
                saved.getJSONObject("appUserInfoResult").put("birthday", "2012-05-01");
                PreferenceUtil.setString(main, "user_info", saved.toString());
            }
            // Only the live session is cleared, so the next start must rely on the saved
            // preferences.
            HkUserSession.setSession(null);
            MainActivity again = start(true);
            splash = shadowOf(again).getNextStartedActivityForResult();
            assertEquals(code, splash.requestCode);
            // Only the 1002 start carries the action extra "1002".
            assertEquals(code == 1002 ? "1002" : null, splash.intent.getStringExtra("action"));
            shadowOf(again).receiveResult(splash.intent, Activity.RESULT_OK, null);
            HorizontalWheelRV wheel2 = again.findViewById(R.id.study_history_rv);
            assertTrue(TestBackend.await(() -> wheel2.getItemCount() == monthDays().size()));
        }
    }

    @Test
    public void mainScreenShowsHeaderRecordsCountersAndPullReloads() throws Exception {
        signIn();
        MainActivity main = start(true);

        List<Records.Day> days = monthDays();
        HorizontalWheelRV wheel = main.findViewById(R.id.study_history_rv);
        assertTrue(TestBackend.await(() -> wheel.getItemCount() == days.size()));
        Records.Day last = days.get(days.size() - 1);
        // the counter page shows today's reminds; just after midnight the last study day is yesterday
        int today = last.date.equals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())) ? last.reminds : 0;
        assertEquals(last.date, text(main, R.id.study_date));
        assertEquals("学习时长:" + last.minutes + "分", text(main, R.id.study_time_total));
        assertEquals("学习提醒:" + last.reminds + "次", text(main, R.id.study_remind_total));
        assertEquals(last.segments.size(), ((StudyInfoWheelRV) main.findViewById(R.id.study_info_rv)).getItemCount());
        assertEquals(String.valueOf(unseen()), text(main, R.id.desk_status_notify));
        idle(300);
        // The calendar and assessment buttons are expected enabled only with more than 2 study
        // days this month.
        assertEquals(days.size() > 2, main.findViewById(R.id.history_calendar).isEnabled());
        assertEquals(days.size() > 2, main.findViewById(R.id.btn_ping_gu).isEnabled());
        // listUserInfo replaces the saved profile with the server's, and the header shows it
        assertTrue(TestBackend.await(() -> !PreferenceUtil.getString(main, "user_info", "").contains("2012-05-01")));
        String nick = new JSONObject(PreferenceUtil.getString(main, "user_info", "")).getJSONObject("appUserInfoResult").getString("nickName");
        // Names longer than 5 characters keep their first and last character around ***, e.g.
        // abcdefg shows a***g.
        assertEquals(nick.length() > 5 ? nick.charAt(0) + "***" + nick.charAt(nick.length() - 1) : nick, text(main, R.id.user_name));

        ViewPager pager = main.findViewById(R.id.study_viewpage);
        // Page 2 is the reminds page: its dot must use m_shi, and it shows today's remind count.
        pager.setCurrentItem(2);
        idle(20);
        ImageView dot = (ImageView) ((ViewGroup) main.findViewById(R.id.layout_viewpage_index)).getChildAt(2);
        assertEquals(R.mipmap.m_shi, shadowOf(dot.getDrawable()).getCreatedFromResId());
        assertTrue(TestBackend.await(() -> String.valueOf(today).equals(page(main, "已提醒/次"))));

        // pulling down reloads the records and the counters
        Records.Book book = book();
        // A one-minute segment ending now with 4 reminds falls on today, so the counter rises by 4
        // even from 0.
        Records.Segment segment = new Records.Segment();
        segment.start = System.currentTimeMillis() - 60000;
        segment.end = System.currentTimeMillis();
        segment.reminds = 4;
        synchronized (book) {
            book.segments.add(segment);
        }
        Records.of(TestBackend.get()).addNote(book, System.currentTimeMillis(), "坐姿提醒", "坐姿不正");
        View refresh = main.findViewById(R.id.main_refreshlayout);
        // A 300 px downward drag on the refresh layout triggers the reload.
        pull(refresh, 300);
        assertTrue(TestBackend.await(() -> String.valueOf(unseen()).equals(text(main, R.id.desk_status_notify))
                && String.valueOf(today + 4).equals(page(main, "已提醒/次"))));
        assertEquals("学习提醒:" + (today + 4) + "次", text(main, R.id.study_remind_total));
    }

    @Test
    public void noRecordsShowNoDataAndKeepCalendarOff() throws Exception {
        signIn();
        Records.Book book = book();
        synchronized (book) {
            book.segments.clear();
        }
        MainActivity main = start(true);
        assertTrue(TestBackend.await(() -> main.findViewById(R.id.history_no_data).getVisibility() == View.VISIBLE));
        idle(300);
        assertFalse(main.findViewById(R.id.history_calendar).isEnabled());
        // With no records the minutes page reads 0.
        assertEquals("0", page(main, "已学习/分钟"));
    }

    @Test
    public void choosingADayByTapOrScrollShowsThatDay() throws Exception {
        signIn();
        MainActivity main = loaded(true);
        List<Records.Day> days = monthDays();
        HorizontalWheelRV wheel = main.findViewById(R.id.study_history_rv);
        // Scrolling to the start first lays out adapter position 1, so it has a view holder to
        // tap.
        wheel.scrollToPosition(0);
        idle(20);
        // adapter position 1 is the first day (a blank slot leads)
        wheel.findViewHolderForAdapterPosition(1).itemView.performClick();
        Records.Day first = days.get(0);
        assertEquals(first.date, text(main, R.id.study_date));
        assertEquals("学习时长:" + first.minutes + "分", text(main, R.id.study_time_total));
        // The score page must show that day's own score.
        assertEquals(String.valueOf(first.score()), page(main, "坐姿评分/分"));
        assertEquals(first.segments.size(), ((StudyInfoWheelRV) main.findViewById(R.id.study_info_rv)).getItemCount());

        idle(1000);
        // Scrolling by one item's width moves the wheel; getSelected is then used as the index
        // into days.
        wheel.smoothScrollBy(wheel.getChildAt(1).getWidth(), 0);
        idle(1000);
        Records.Day chosen = days.get(wheel.getSelected());
        assertEquals(chosen.date, text(main, R.id.study_date));
        assertEquals("学习提醒:" + chosen.reminds + "次", text(main, R.id.study_remind_total));

        // a reload goes back to the last day, in the wheel's middle slot as well
        main.sendBroadcast(new Intent(MainActivity.ACTION_STATUS_CHANGE));
        assertTrue(TestBackend.await(() -> days.get(days.size() - 1).date.equals(text(main, R.id.study_date))));
        idle(20);
        // After the blank slot the last day is at adapter position days.size(), so the first fully
        // visible item is the one just before it.
        assertEquals(days.size() - 1, ((android.support.v7.widget.LinearLayoutManager) wheel.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void firstInstallShowsFourGuideStepsThenLooksTheDeskUp() throws Exception {
        signIn();
        MainActivity main = loaded(false);
        int[] steps = {R.id.step_guid_1, R.id.step_guid_2, R.id.step_guid_3, R.id.step_guid_4};
        // Each step view is removed once tapped, and device_uuid stays unset until after the last
        // step.
        for (int step : steps) {
            assertNull(PreferenceUtil.getString(main, "device_uuid", null));
            main.findViewById(step).performClick();
            assertNull(main.findViewById(step));
        }
        // the device lookup stores the bound desk's uuid, empty when there is none
        assertTrue(TestBackend.await(() -> PreferenceUtil.getString(main, "device_uuid", null) != null));

        // With the uuid cleared and the session given a birthday, a second first-install start
        // must show no guide but still look the desk up.
        PreferenceUtil.setString(main, "device_uuid", null);
        HkUserSession.getSession().setBirthday("2012-05-01");
        MainActivity again = loaded(false);
        assertNull(again.findViewById(R.id.step_guid_1));
        // Preferences are app-wide, so reading them through main also sees what again stores.
        assertTrue(TestBackend.await(() -> PreferenceUtil.getString(main, "device_uuid", null) != null));
    }

    @Test
    public void statusChangeReloadsDeskButtonHidesBadgeAndBackTwiceExits() throws Exception {
        signIn();
        MainActivity main = loaded(true);
        // Adds a new unseen note; the broadcast then makes the badge count it.
        Records.of(TestBackend.get()).addNote(book(), System.currentTimeMillis(), "离座提醒", "离开书桌");
        main.sendBroadcast(new Intent(MainActivity.ACTION_STATUS_CHANGE));
        assertTrue(TestBackend.await(() -> String.valueOf(unseen()).equals(text(main, R.id.desk_status_notify))));

        // Opening the desk status screen is expected to hide the badge within 500 ms of looper
        // time.
        main.findViewById(R.id.button_desk_status).performClick();
        assertEquals(DeskStatusActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        idle(500);
        assertEquals(View.GONE, main.findViewById(R.id.desk_status_notify).getVisibility());

        // The first back press only shows the closeapp toast; a second one soon after finishes the
        // screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.closeapp), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void statusChangeWhileLoginIsOpenFillsTheWaitingMainScreen() throws Exception {
        // The main screen starts signed out; the session appears later, and the broadcast alone
        // must load it.
        MainActivity main = start(true);
        signIn();
        main.sendBroadcast(new Intent(MainActivity.ACTION_STATUS_CHANGE));
        HorizontalWheelRV wheel = main.findViewById(R.id.study_history_rv);
        assertTrue(TestBackend.await(() -> wheel.getItemCount() == monthDays().size()));
    }

    @Test
    public void backAgainAfterTwoSecondsOnlyWarnsAgain() throws Exception {
        signIn();
        MainActivity main = loaded(true);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 2000 ms between presses is enough to end the exit window.
        idle(2000);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
    }

    @Test
    public void namesOverFiveAreMaskedAndExpiredLoginShowsNoData() throws Exception {
        signIn();
        // An expired token makes the records request fail.
        HkUserSession.getSession().setHkToken("expired");
        HkUserSession.getSession().setUserId("12345678901"); // more digits than an int holds
        // Six characters are masked to a***f, while five are shown as they are.
        HkUserSession.getSession().setNickName("abcdef");
        assertEquals("a***f", text(start(true), R.id.user_name));
        HkUserSession.getSession().setNickName("abcde");
        MainActivity main = start(true);
        assertEquals("abcde", text(main, R.id.user_name));
        assertTrue(TestBackend.await(() -> main.findViewById(R.id.history_no_data).getVisibility() == View.VISIBLE));
        // The failed request leaves the no-data view and the re-login toast.
        assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"));
    }
}

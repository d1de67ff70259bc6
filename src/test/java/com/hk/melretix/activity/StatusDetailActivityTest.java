/*
 * Runs StatusDetailActivity against TestBackend. DeskTestUser.signIn seeds an account, Records
 * adds notes, the activity is built and set up, and each check waits with TestBackend.await until
 * the ListView's adapter reaches the expected count. Gestures go through drag, which sends touches
 * to the refresh view and then draws and idles the main looper so the pull animation and its
 * request move forward. badge reads the unread count from the backend and confirm accepts the
 * latest dialog, so each test can check server state beside the list.
 */
package com.hk.melretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.TestBackend;
import com.hk.melretix.bean.DeskStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Records;

/** Desk records: paging, pull to refresh, load more, delete one, clear all. */
@RunWith(RobolectricTestRunner.class)
public class StatusDetailActivityTest {

    /** A finger moved dy px over the view, slowly. */
    static void drag(View view, float dy) throws Exception {
        // The gesture starts at the view's centre. A negative dy moves the finger up to load more,
        // and a positive one moves it down to refresh.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 50 ms apart spread the distance evenly. For dy = -1200 each step goes 120 px
        // further over 500 ms, and the UP comes 100 ms after the last move.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y + dy, 0));
        // the spinner's animation runs as the screen is drawn
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Reflection reaches View's private attach info so its drawing time can be set to the
        // current uptime before each draw, which lets every pass see the clock that the previous
        // idle advanced.
        java.lang.reflect.Field attach = View.class.getDeclaredField("mAttachInfo");
        attach.setAccessible(true);
        Object info = attach.get(view);
        java.lang.reflect.Field time = info.getClass().getDeclaredField("mDrawingTime");
        time.setAccessible(true);
        // Three rounds of drawing followed by one simulated second on the main looper give the
        // animation and the work it posts time to run.
        for (int i = 0; i < 3; i++) {
            time.setLong(info, SystemClock.uptimeMillis());
            view.getRootView().draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The unread count the main screen shows on its desk button. */
    static int badge() throws Exception {
        // The token comes from the session that DeskTestUser.signIn left, so badge only works
        // after signing in.
        String token = com.hk.melretix.sds.HkUserSession.getSession().getHkToken();
        // Calls the backend's MixDeskRecord method and reads result.number from the JSON answer.
        return new JSONObject(DeskTestUser.call("method=MixDeskRecord&msgToken=" + token)).getJSONObject("result").getInt("number");
    }

    /**
     * Reads the info field of the DeskStatus that the adapter holds, not the rendered row.
     */
    static String row(ListView list, int position) {
        return ((DeskStatus) list.getAdapter().getItem(position)).info;
    }

    /** Confirms the delete dialog that is showing. */
    static void confirm() {
        // Takes whichever dialog opened last, so call this right after the action that shows the
        // delete or clear dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void pagesLoadsMoreAndRefreshes() throws Exception {
        Records.Book book = DeskTestUser.signIn();
        // The 22 notes are one second apart, newest first, so 提醒0 is the most recent.
        for (int i = 0; i < 22; i++) {
            Records.of(TestBackend.get()).addNote(book, System.currentTimeMillis() - i * 1000, "坐姿提醒", "提醒" + i);
        }
        // The count of 24 is the 22 added notes plus 2 more unread ones that the account starts
        // with.
        assertEquals(24, badge());
        StatusDetailActivity activity = Robolectric.buildActivity(StatusDetailActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.detail_lv);
        // The first page holds 20 rows.
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 20));
        assertEquals("提醒0", row(list, 0));
        // Showing the first page drops the badge by 20, from 24 to 4, so rows on screen count as
        // read.
        assertEquals(4, badge());

        View refresh = activity.findViewById(R.id.status_refresh_lv);
        // Pulling up 1200 px loads the next page, which brings the last 5 of the 25 desk records,
        // with the oldest seeded one at row 24.
        drag(refresh, -1200);
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 25));
        assertEquals("坐姿不正，已提醒", row(list, 24));
        // All 25 records have now been shown, so none are unread.
        assertEquals(0, badge());

        Records.of(TestBackend.get()).addNote(book, System.currentTimeMillis(), "离座提醒", "新记录");
        // Returns the list to the top and idles briefly so it settles before the downward pull.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drag(refresh, 400);
        // A refresh reloads from the first page: 20 rows again, with the new note first.
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 20 && "新记录".equals(row(list, 0))));
    }

    @Test
    public void deletesOneThenAll() throws Exception {
        Records.Book book = DeskTestUser.signIn();
        StatusDetailActivity activity = Robolectric.buildActivity(StatusDetailActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.detail_lv);
        // A freshly signed-in account shows 3 desk records.
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 3));

        // Calls the long-click listener directly on row 1, which opens the delete dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertEquals("您确定删除这条记录吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText());
        // Cancelling, through the btn_cancle id as it stands, leaves the list at 3 rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        assertEquals(3, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        confirm();
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 2));
        // After row 1 is deleted, the former row 2 moves up into its place.
        assertEquals("坐姿不正，已提醒", row(list, 1));
        // The book started with 5 notes, 3 desk records and 2 others, so one delete leaves 4.
        assertEquals(4, book.notes.size());

        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("您确定清空全部记录吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText());
        confirm();
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 0));
        // the health-bean records are not desk records and stay
        assertEquals(2, book.notes.size());

        // A second clear on the now empty list shows a toast saying there are no records.
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("当前没有记录", ShadowToast.getTextOfLatestToast());
    }

    /** The server's refusals show and change nothing: a record already gone, a session it no longer knows. */
    @Test
    public void refusalsLeaveTheList() throws Exception {
        Records.Book book = DeskTestUser.signIn();
        StatusDetailActivity activity = Robolectric.buildActivity(StatusDetailActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.detail_lv);
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 3));
        // Takes the id of the top row so its note can be removed on the server side.
        int gone = ((DeskStatus) list.getAdapter().getItem(0)).id;
        // Deleting the note under the book's monitor means the delete that follows targets a
        // record the server no longer has, while the list still shows it.
        synchronized (book) {
            book.notes.removeIf(note -> note.id == gone);
        }
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        confirm();
        assertTrue(TestBackend.await(() -> "记录不存在".equals(ShadowToast.getTextOfLatestToast())));
        // The refused delete keeps all 3 rows.
        assertEquals(3, list.getAdapter().getCount());

        // An unknown token makes the next refresh fail with the session-ended toast.
        com.hk.melretix.sds.HkUserSession.getSession().setHkToken("ended");
        drag(activity.findViewById(R.id.status_refresh_lv), 400);
        assertTrue(TestBackend.await(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(3, list.getAdapter().getCount());
    }
}

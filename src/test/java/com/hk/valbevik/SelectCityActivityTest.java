/*
 * Tests SelectCityActivity, which start builds with a "location" extra, by reading the adapter's
 * row views and the texts inside them. The list opens with three fixed rows: the current city,
 * recent cities from CitySqliteOpenHelper's recentcity table, and hot cities. After them come 313
 * city rows, sorted and titled by the first letter of their pinyin. The tests then cover the
 * floating title while scrolling, the letter bar, the search popup, picking and cancelling, and
 * the round trip from EditUserInfoActivity's city row through the picker's result back to the
 * profile and the session.
 */
package com.hk.valbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hk.melretix.TestBackend;
import com.hk.melretix.activity.EditUserInfoActivity;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.sds.HkUserSession;
import com.hk.valbevik.adapter.CityListAdapter;
import com.hk.valbevik.db.CitySqliteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectCityActivityTest {

    private static SelectCityActivity start(String location) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCityActivity.class);
        intent.putExtra("location", location);
        return Robolectric.buildActivity(SelectCityActivity.class, intent).setup().get();
    }

    /**
     * Walks the views depth-first in child order and collects every TextView's text; other leaf
     * views add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Builds a fresh row from the adapter with no view to reuse, so rows that are off screen can
     * be checked too.
     */
    private static View row(SelectCityActivity activity, int position) {
        return activity.cityListAdapter.getView(position, null, (ListView) activity.findViewById(R.id.lv_city));
    }

    /**
     * Sends ten moves 20 ms apart with the UP at 220 ms, then runs whatever the gesture posted to
     * the main looper.
     */
    private static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsLocationRecentHotThenCitiesGroupedByLetterUnderAFollowingTitle() {
        SQLiteDatabase db = new CitySqliteOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The dates 1 and Long.MAX_VALUE make 南京 the newest entry, and the recent row shows it
        // right after the row's first text.
        db.execSQL("insert into recentcity(name, date) values(?, ?)", new Object[]{"杭州", 1});
        db.execSQL("insert into recentcity(name, date) values(?, ?)", new Object[]{"南京", Long.MAX_VALUE});
        db.close();
        SelectCityActivity activity = start("合肥");

        assertEquals(Arrays.asList("当前城市", "合肥"), texts(row(activity, 0)));
        List<String> recent = texts(row(activity, 1));
        assertEquals(4, recent.size());
        assertEquals("南京", recent.get(1));
        assertFalse(recent.contains("杭州"));
        // The hot-city row holds 9 texts.
        assertEquals(9, texts(row(activity, 2)).size());

        // Every shipped city, grouped by the first letter of its pinyin, a letter title over each group's first.
        CityListAdapter adapter = activity.cityListAdapter;
        // The count is the three fixed rows plus 313 city rows.
        assertEquals(3 + 313, adapter.getCount());
        String last = "";
        // From row 3 on, letters never go down, and tv_alpha is visible exactly when the letter
        // differs from the row before. Because last starts as "", the first city row always shows
        // its title.
        for (int i = 3; i < adapter.getCount(); i++) {
            TextView alpha = (TextView) row(activity, i).findViewById(R.id.tv_alpha);
            String letter = alpha.getText().toString();
            assertTrue(letter.compareTo(last) >= 0);
            assertEquals(!letter.equals(last), alpha.getVisibility() == View.VISIBLE);
            last = letter;
        }
        // The first character of each of these names has more than one reading, and the expected
        // letter is the one the city's name uses.
        for (String[] city : new String[][]{{"重庆", "C"}, {"长沙", "C"}, {"厦门", "X"}, {"蚌埠", "B"}}) {
            int position = 3;
            while (!texts(row(activity, position)).contains(city[0])) {
                position++;
            }
            assertEquals(city[1], ((TextView) row(activity, position).findViewById(R.id.tv_alpha)).getText().toString());
        }

        // Scrolling: the floating title names the group of the first row shown.
        ListView list = (ListView) activity.findViewById(R.id.lv_city);
        TextView title = (TextView) activity.findViewById(R.id.item_title_bar);
        assertEquals(View.GONE, title.getVisibility());
        // Two upward drags of 350 px each, from y 400 to 50 at x 100.
        drag(list, 100, 400, 50);
        drag(list, 100, 400, 50);
        // The letter-bar test shows ListView positions running one ahead of adapter positions, so
        // one is subtracted here.
        int first = list.getFirstVisiblePosition() - 1;
        // The first row shown is now past the three fixed rows.
        assertTrue(first >= 3);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(((TextView) row(activity, first).findViewById(R.id.tv_alpha)).getText().toString(),
                title.getText().toString());
    }

    @Test
    public void letterBarJumpsToTheLetterGroupAndShowsItInTheTitle() {
        SelectCityActivity activity = start("合肥");
        View bar = activity.findViewById(R.id.my_letterview);
        ListView list = (ListView) activity.findViewById(R.id.lv_city);
        TextView title = (TextView) activity.findViewById(R.id.item_title_bar);
        // The bar is split into 26 equal cells from A to Z, and each touch lands mid-cell. For S
        // that is ('S' - 'A' + 0.5) = 18.5 cells down.
        float cell = bar.getHeight() / 26f;
        drag(bar, 5, cell * ('S' - 'A' + 0.5f), cell * ('S' - 'A' + 0.5f));
        // alphaIndexer maps a letter to the adapter position of its group's first row.
        int position = activity.cityListAdapter.alphaIndexer.get("S");
        assertEquals(position + 1, list.getFirstVisiblePosition());
        // That row's first text is its letter title.
        assertEquals("S", texts(row(activity, position)).get(0));
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("S", title.getText().toString());
        // No city starts with I: nothing moves.
        drag(bar, 5, cell * ('I' - 'A' + 0.5f), cell * ('I' - 'A' + 0.5f));
        assertEquals(position + 1, list.getFirstVisiblePosition());
        assertEquals("S", title.getText().toString());
    }

    @Test
    public void searchFindsByNameOrPinyinAndATapPicksIt() {
        SelectCityActivity activity = start(null);
        activity.findViewById(R.id.layout_search).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The window is dimmed to 0.5 alpha while the popup shows.
        assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0);
        EditText edit = (EditText) popup.getContentView().findViewById(R.id.et_search);
        ListView results = (ListView) popup.getContentView().findViewById(R.id.lv_search);
        View empty = popup.getContentView().findViewById(R.id.tv_search_empty);

        // "Bei" matches by pinyin and gives exactly 北京 then 北海.
        edit.setText("Bei");
        assertEquals(Arrays.asList("北京", "北海"), Arrays.asList(results.getItemAtPosition(0), results.getItemAtPosition(1)));
        assertEquals(2, results.getCount());
        // This query finds nothing and shows the empty view.
        edit.setText("北'");
        assertEquals(0, results.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        edit.setText("门");
        // In the list's order: by the first letter of the pinyin.
        assertEquals(Arrays.asList("澳门", "荆门", "江门", "三门峡", "厦门"),
                Arrays.asList(results.getItemAtPosition(0), results.getItemAtPosition(1), results.getItemAtPosition(2),
                        results.getItemAtPosition(3), results.getItemAtPosition(4)));
        assertEquals(View.GONE, empty.getVisibility());

        // Tapping position 4, 厦门, closes the popup, restores the window's alpha and returns the
        // city in the "city" extra with RESULT_OK.
        results.performItemClick(null, 4, 4);
        assertFalse(popup.isShowing());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("厦门", shadowOf(activity).getResultIntent().getStringExtra("city"));
    }

    @Test
    public void unlocatedCityPicksNothingAndBackReturnsNoCity() {
        SelectCityActivity activity = start(null);
        // The first child of row 0's layout_cities wraps the location label, and the label is that
        // child's own first child.
        View location = ((ViewGroup) row(activity, 0).findViewById(R.id.layout_cities)).getChildAt(0);
        location = ((ViewGroup) location).getChildAt(0);
        assertEquals("未定位", ((TextView) location).getText().toString());
        // With no located city, tapping the label does not finish the picker.
        location.performClick();
        assertFalse(activity.isFinishing());
        // Back finishes the picker with RESULT_CANCELED.
        activity.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void profileCityRowOpensThePickerAndShowsThePickedCityAfterEditUserInfo() throws Exception {
        TestBackend.get();
        HkUserSession session = new HkUserSession();
        session.setLogin(true);
        // The session uses the token of a freshly registered account.
        session.setHkToken(TestBackend.register().getString("msgToken"));
        HkUserSession.setSession(session);
        GVariable.location = "合肥";

        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        // Tapping the city row starts the picker for a result.
        edit.findViewById(com.hk.melretix.R.id.layout_direct).performClick();
        Intent opened = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("合肥", opened.getStringExtra("location"));
        SelectCityActivity picker = Robolectric.buildActivity(SelectCityActivity.class, opened).setup().get();
        // The located city is picked from the 当前城市 row.
        ((ViewGroup) ((ViewGroup) row(picker, 0).findViewById(R.id.layout_cities)).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());

        // The picker's result is fed back to the edit screen. The city text updates only after a
        // wait, and the session's city is set too.
        shadowOf(edit).receiveResult(opened, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        final TextView city = (TextView) edit.findViewById(com.hk.melretix.R.id.text_direct);
        assertTrue(TestBackend.await(() -> "合肥".contentEquals(city.getText())));
        assertEquals("合肥", HkUserSession.getSession().getCity());
    }
}

/*
 * Checks the health bean list for a newly signed-in account: it first shows two beans, a long
 * press with confirmation deletes one, and clear with confirmation empties the list. The backend
 * book then still holds the desk notes. Once the list is empty, clear only toasts.
 */
package com.hk.melretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.TestBackend;
import com.hk.melretix.bean.HealthBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Records;

/** Health beans: the list, a long press deletes one, clear deletes the health-bean records only. */
@RunWith(RobolectricTestRunner.class)
public class HealthBeanActivityTest {

    @Test
    public void listsDeletesAndClears() throws Exception {
        // The returned book lets the last checks inspect the notes left on the backend.
        Records.Book book = DeskTestUser.signIn();
        HealthBeanActivity activity = Robolectric.buildActivity(HealthBeanActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.detail_lv);
        // A new account's list is expected to hold 2 health beans once the load answers.
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 2));
        assertEquals("学习45分钟 +2", ((TextView) list.getChildAt(0).findViewById(R.id.active)).getText().toString());

        // Calls the long-press listener directly for position 0, then confirms in the dialog it
        // opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 1));
        // The remaining bean is read from the adapter, so the check does not depend on row views
        // being rebuilt.
        assertEquals("坐姿良好 +1", ((HealthBean) list.getAdapter().getItem(0)).info);

        // Clear also asks for confirmation before deleting.
        activity.findViewById(R.id.btn_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(TestBackend.await(() -> list.getAdapter().getCount() == 0));
        // the three desk records stay
        assertEquals(3, book.notes.size());
        // With nothing left, clear shows a toast instead of a dialog.
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("当前没有记录", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Exercises InputActivity in its two modes, chosen by the type extra. In nickname mode (type 2),
 * the name is prefilled and filtered as typed, blank and too-short input is rejected with toasts,
 * and a valid name is returned with RESULT_OK. In password mode (type 1), only the password field
 * and its title show, and save does not finish the screen.
 */
package com.hk.melretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hk.melretix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** InputActivity: type 2 edits the nickname with its checks and returns it; type 1 shows the password field. */
@RunWith(RobolectricTestRunner.class)
public class InputActivityTest {

    /**
     * Builds the screen with the given type and 小明 as the current nickname.
     */
    private InputActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputActivity.class)
                .putExtra("type", type).putExtra("nickname", "小明");
        return Robolectric.buildActivity(InputActivity.class, intent).setup().get();
    }

    @Test
    public void nicknameIsCheckedAndReturned() {
        InputActivity activity = open(2);
        EditText nick = activity.findViewById(R.id.et_input_nick);
        assertEquals("小明", nick.getText().toString());
        // Nickname mode hides the password field.
        assertEquals(View.GONE, activity.findViewById(R.id.et_input_pwd).getVisibility());

        // Whitespace only counts as empty and gets the hint toast.
        nick.setText("  ");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.input_nick_hint), ShadowToast.getTextOfLatestToast());
        // A single character is refused with the error toast, and the screen stays open.
        nick.setText("a");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.input_nick_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The field filters text as it is set: spaces and ! are dropped while letters, digits and
        // underscore stay, so 新 名字!_2 becomes 新名字_2.
        nick.setText("新 名字!_2");
        assertEquals("新名字_2", nick.getText().toString());
        // A valid name finishes the screen with RESULT_OK and returns it under nickName.
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("新名字_2", shadowOf(activity).getResultIntent().getStringExtra("nickName"));
    }

    @Test
    public void passwordTypeShowsThePasswordFieldAndSavesNothing() {
        // Password mode swaps which field is visible and retitles the screen.
        InputActivity activity = open(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_input_pwd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.et_input_nick).getVisibility());
        assertEquals("密码", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Save in this mode does not finish the screen.
        activity.findViewById(R.id.btn_save).performClick();
        assertFalse(activity.isFinishing());
    }
}

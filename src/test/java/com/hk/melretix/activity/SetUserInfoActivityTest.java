/*
 * Walks SetUserInfoActivity's three-step first-time profile against a live test backend: setUp
 * signs in a new account through ProfileSession and opens the screen with that account's nickname.
 * Steps move on through button_first and button_second, height and birthday are chosen with wheel
 * pop-ups via pick, and button_over sends the profile. Finishing runs off the main thread, so
 * tests wait with TestBackend.await until MainActivity is started and then read the stored profile
 * back with ProfileSession.profile. Other tests cover nickname checks, the back key and button
 * between steps, and the order of the height and birthday checks.
 */
package com.hk.melretix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.hk.melretix.MediaPictures;
import com.hk.melretix.R;
import com.hk.melretix.TestBackend;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.sds.HkUserSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** First-time profile: the three steps, their checks, and finishing with the upload and editUserInfo. */
@RunWith(RobolectricTestRunner.class)
public class SetUserInfoActivityTest {

    /**
     * Recreated in setUp for each test, so no step state carries over between tests.
     */
    private SetUserInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        // Signing in must come first: the intent reads the nickname from the session it creates.
        ProfileSession.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetUserInfoActivity.class)
                .putExtra("nickName", HkUserSession.getSession().getNickName());
        activity = Robolectric.buildActivity(SetUserInfoActivity.class, intent).setup().get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps OK on the wheel pop-up that the row opened. */
    private void pick(int row) {
        tap(row);
        // The pop-up is looked up on the application's shadow rather than the activity's, as the
        // latest window shown anywhere; it must be showing before OK is tapped.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.btnOK).performClick();
    }

    private boolean shows(int layout) {
        return activity.findViewById(layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void finishingUploadsTheCropAndSavesTheProfile() throws Exception {
        ((EditText) activity.findViewById(R.id.user_name)).setText("小明_01");
        // Steps are taken in order: step one's nickname, then the woman gender choice on step two,
        // then height and birthday on step three.
        tap(R.id.button_first);
        tap(R.id.sex_woman_img);
        tap(R.id.button_second);
        pick(R.id.layout_height);
        pick(R.id.layout_birthday);
        File crop = new File(GVariable.picturePath + "photo.jpg");
        // The crop file is written before button_over so the activity finds a non-empty crop at
        // its fixed path; its bytes are kept to compare with what the backend serves.
        MediaPictures.write(crop, 150, 150, 0xFFFF8800);
        byte[] cropped = Files.readAllBytes(crop.toPath());
        tap(R.id.button_over);

        // Upload and save are asynchronous, so the test waits until some activity is started
        // before checking which one.
        assertTrue(TestBackend.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        JSONObject profile = ProfileSession.profile();
        assertEquals("小明_01", profile.getString("nickName"));
        assertEquals("女", profile.getString("gender"));
        // Accepting both wheels without scrolling yields "100 cm" and "2000年1月1日", so these are
        // the values the pop-ups give as they first appear.
        assertEquals("100 cm", profile.getString("height"));
        assertEquals("2000年1月1日", profile.getString("birthday"));
        // The photo URL the profile holds must serve exactly the cropped bytes, and the session
        // must carry the same URL afterwards.
        assertArrayEquals(cropped, ProfileSession.fetch(profile.getString("userImg")));
        assertEquals(profile.getString("userImg"), HkUserSession.getSession().getUserImg());
        assertTrue(PreferenceUtil.getString(activity, "user_info", "").contains("小明_01"));
        // The crop file is removed once uploaded, so a later run starts without a leftover crop.
        assertFalse(crop.exists());
    }

    @Test
    public void aCancelledCropUploadsNoPhoto() throws Exception {
        ((EditText) activity.findViewById(R.id.user_name)).setText("小明");
        tap(R.id.button_first);
        tap(R.id.button_second);
        pick(R.id.layout_height);
        pick(R.id.layout_birthday);
        File crop = new File(GVariable.picturePath + "photo.jpg");
        crop.getParentFile().mkdirs();
        // An empty file at the crop path stands for a crop that was begun and cancelled; the check
        // below shows an empty file is not uploaded.
        assertTrue(crop.createNewFile()); // made before the crop screen, which was cancelled
        tap(R.id.button_over);
        assertTrue(TestBackend.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // No log line under the activity's tag mentions "uploadPhoto/", so the upload request was
        // never made, and the stored profile has no userImg key.
        assertFalse(ShadowLog.getLogsForTag("SetUserInfoActivity").stream().anyMatch(log -> log.msg.contains("uploadPhoto/")));
        assertFalse(ProfileSession.profile().has("userImg"));
        // Deleted here because, unlike a real crop, no upload removed it.
        crop.delete();
    }

    @Test
    public void nicknameChecksKeepStepOne() {
        EditText name = activity.findViewById(R.id.user_name);
        // An empty name gives the hint toast; a one-character name gives the error toast and stays
        // on step one.
        name.setText("");
        tap(R.id.button_first);
        assertEquals(activity.getString(R.string.input_nick_hint), ShadowToast.getTextOfLatestToast());
        name.setText("a");
        tap(R.id.button_first);
        assertEquals(activity.getString(R.string.input_nick_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.layout_first_step));
        // The field drops the space and the "!" as they are typed in, so the text reads "小明"
        // before any button is pressed.
        name.setText("小 明!");
        assertEquals("小明", name.getText().toString());
        tap(R.id.button_first);
        assertTrue(shows(R.id.layout_second_step));
    }

    @Test
    public void backWalksTheStepsAndLeavesOnlyFromStepOne() {
        ((EditText) activity.findViewById(R.id.user_name)).setText("小明");
        tap(R.id.button_first);
        tap(R.id.button_second);
        assertTrue(shows(R.id.layout_third_step));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The back key is consumed while on a later step and moves back one step instead of
        // leaving.
        assertTrue(activity.dispatchKeyEvent(back));
        assertTrue(shows(R.id.layout_second_step));
        tap(R.id.button_back);
        assertTrue(shows(R.id.layout_first_step));
        // The back button is hidden on step one, and only a back key from step one finishes the
        // activity.
        assertFalse(shows(R.id.button_back));
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishingNeedsHeightThenBirthday() {
        ((EditText) activity.findViewById(R.id.user_name)).setText("小明");
        tap(R.id.button_first);
        tap(R.id.button_second);
        // With neither value chosen the height toast comes first; once height is picked, the
        // birthday toast follows, and the screen stays open throughout.
        tap(R.id.button_over);
        assertEquals("请选择身高", ShadowToast.getTextOfLatestToast());
        pick(R.id.layout_height);
        tap(R.id.button_over);
        assertEquals("请选择生日", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}

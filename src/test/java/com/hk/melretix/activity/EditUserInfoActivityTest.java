/*
 * Checks the profile editor against the backend, one row at a time: a row opens a screen or popup,
 * its answer is fed back, and the update is expected to show the 修改成功 toast. Results are checked
 * in three places: the shown label, the profile the backend holds, and the session plus the saved
 * user_info preference. The photo row is traced through picking, cropping with a written output
 * file, and upload, and a non-picture pick is shown to start no crop.
 */
package com.hk.melretix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hk.melretix.MediaPictures;
import com.hk.melretix.R;
import com.hk.melretix.TestBackend;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.sds.HkUserSession;
import com.hk.valbevik.SelectCityActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** Profile editing: each row sends its field with editUserInfo; the photo row picks, crops and uploads. */
@RunWith(RobolectricTestRunner.class)
public class EditUserInfoActivityTest {

    /**
     * Fresh editor per test, built after signing in so it shows this account.
     */
    private EditUserInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        ProfileSession.signIn();
        activity = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a row's screen and answers it with data, as that screen would. */
    private void answer(int row, Class<?> screen, Intent data) {
        activity.findViewById(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Fails early if the row opened a different screen than the one whose result is about to
        // be faked.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    private void awaitToast() throws Exception {
        // The toast record is cleared first, so a 修改成功 left by an earlier row cannot satisfy the
        // wait for this one.
        ShadowToast.reset();
        assertTrue(TestBackend.await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void rowsSendTheirFieldsAndTheScreenFollows() throws Exception {
        // The session's nickname, which the row must show and pass on to the input screen.
        String phone = HkUserSession.getSession().getNickName();
        assertEquals(phone, text(R.id.text_nickname));

        activity.findViewById(R.id.layout_nickname).performClick();
        // peek reads the started intent without consuming it; the getNext call after the checks
        // consumes it, so later lookups see only newer starts.
        Intent input = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // Type 2 is the nickname mode of InputActivity, and the current name travels in the
        // nickname extra.
        assertEquals(2, input.getIntExtra("type", 0));
        assertEquals(phone, input.getStringExtra("nickname"));
        shadowOf(activity).getNextStartedActivityForResult();
        // Answers as InputActivity would, with the new name under the nickName key.
        shadowOf(activity).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("nickName", "新名字"));
        awaitToast();
        assertEquals("新名字", text(R.id.text_nickname));

        activity.findViewById(R.id.layout_sex).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // OK without turning the wheel takes the popup's first choice, expected to be 男.
        pop.getContentView().findViewById(R.id.btnOK).performClick();
        awaitToast();
        assertEquals("男", text(R.id.text_sex));

        answer(R.id.layout_direct, SelectCityActivity.class, new Intent().putExtra("city", "杭州"));
        awaitToast();
        assertEquals("杭州", text(R.id.text_direct));

        // The profile is read back from the backend, proving each field was stored and not only
        // shown.
        JSONObject profile = ProfileSession.profile();
        assertEquals("新名字", profile.getString("nickName"));
        assertEquals("男", profile.getString("gender"));
        assertEquals("杭州", profile.getString("city"));
        assertEquals("杭州", HkUserSession.getSession().getCity());
        // The saved user_info preference is expected to carry the new city as well.
        assertTrue(PreferenceUtil.getString(activity, "user_info", "").contains("杭州"));
    }

    @Test
    public void photoRowCropsThePickAndUploadsIt() throws Exception {
        // A 120 by 400 picture; the crop asks for outputX 120, which is its width.
        String picked = MediaPictures.put("tall.jpg", 120, 400);
        answer(R.id.layout_user_photo, PhotoPickerActivity.class,
                new Intent().putStringArrayListExtra("picker_result", new ArrayList<>(Collections.singletonList(picked))));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(120, crop.intent.getIntExtra("outputX", 0));
        // The crop's output Uri gives a file path; writing a 120 by 120 picture there plays the
        // cropper's part.
        File output = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        MediaPictures.write(output, 120, 120, 0xFF2266AA);
        // RESULT_OK with an empty intent: the editor must take the picture from the output file,
        // not from the result data.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        awaitToast();

        String url = HkUserSession.getSession().getUserImg();
        assertEquals(url, ProfileSession.profile().getString("userImg"));
        // The bytes the backend serves at the session's new image URL must equal the cropped file.
        assertArrayEquals(Files.readAllBytes(output.toPath()), ProfileSession.fetch(url));
    }

    @Test
    public void aPickThatIsNoPictureStartsNoCrop() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        // Makes Robolectric's BitmapFactory reject undecodable data, so the text file fails to
        // decode as it would on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        answer(R.id.layout_user_photo, PhotoPickerActivity.class,
                new Intent().putStringArrayListExtra("picker_result", new ArrayList<>(Collections.singletonList(text.getPath()))));
        assertEquals("无效图片", ShadowToast.getTextOfLatestToast());
        // null means no crop activity was started after the toast.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}

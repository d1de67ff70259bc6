/*
 * Checks the photo picker through Robolectric: each test puts pictures in the media store with
 * MediaPictures, opens PhotoPickerActivity with or without the camera cell, and taps grid cells.
 * The picker's answer is read back from the shadow activity's result code and the "picker_result"
 * string list. Both tests rely on the activity finishing with RESULT_OK and a one-element list
 * after a single tap in select mode 0.
 */
package com.hk.melretix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.hk.melretix.MediaPictures;
import com.hk.melretix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** PhotoPickerActivity: the device's pictures in a grid, one tap returns it; the camera cell comes first. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

    /**
     * Builds the activity through create, start and resume, so the grid and its adapter exist
     * before the test reads them; `camera` decides whether a camera cell is added ahead of the
     * pictures.
     */
    private PhotoPickerActivity open(boolean camera) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("select_mode", 0).putExtra("is_show_camera", camera);
        return Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
    }

    /**
     * Passes the position as both position and id, and uses the child view at that index, so the
     * view must already be laid out in the grid.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void tapReturnsThePicture() throws Exception {
        String a = MediaPictures.put("a.jpg", 200, 100);
        String b = MediaPictures.put("b.jpg", 100, 100);
        PhotoPickerActivity activity = open(false);
        GridView grid = activity.findViewById(R.id.photo_grid);
        // The two pictures are compared as a set because the test does not fix the order in which
        // the adapter lists them.
        assertEquals(new HashSet<>(Arrays.asList(a, b)),
                new HashSet<>(Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1))));
        tap(grid, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result holds exactly the tapped item, read from the adapter, not the path `b`, so
        // the check holds whichever order the grid uses.
        assertEquals(Collections.singletonList(grid.getAdapter().getItem(1)),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("picker_result"));
    }

    @Test
    public void cameraCellTakesAPictureAndReturnsIt() throws Exception {
        MediaPictures.put("c.jpg", 100, 100);
        PhotoPickerActivity activity = open(true);
        GridView grid = activity.findViewById(R.id.photo_grid);
        // One picture plus the camera cell gives a count of 2; with camera off the count would be
        // 1.
        assertEquals(2, grid.getAdapter().getCount());
        tap(grid, 0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The path in EXTRA_OUTPUT is where the picker expects the camera to write; writing a
        // bitmap there plays the camera's part before the result is delivered.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        MediaPictures.write(shot, 320, 240, 0xFF00AA00);
        // Delivering RESULT_OK with an empty intent shows the picker takes the file path it chose
        // itself rather than reading data from the camera's reply.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(Collections.singletonList(shot.getPath()), shadowOf(activity).getResultIntent().getStringArrayListExtra("picker_result"));
    }
}

/*
 * loadPhotos fills the photos list once in onCreate. Both the adapter and onItemClick map grid
 * positions onto that list, shifting by one when the camera cell takes position 0. A tap either
 * ends the screen through pick with that path or starts the camera with cameraFile as its output.
 * onActivityResult then picks cameraFile only if the camera reported RESULT_OK and the file is
 * non-empty.
 */
package com.hk.melretix.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.util.HLog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * 选择图片: the pictures on the device (newest first) in a grid. One tap picks one (the callers'
 * select_mode 0, single choice) and returns its path as the only entry of "picker_result". With
 * "is_show_camera" the first cell takes a new picture through the system camera and returns that.
 */
public class PhotoPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Marks the camera launch so onActivityResult can tell its result apart.
     */
    private static final int REQUEST_CAMERA = 1;

    private final ArrayList<String> photos = new ArrayList<String>();
    private boolean showCamera;
    /**
     * Set by takePhoto and read in onActivityResult; it is not kept in saved state, so after the
     * activity is recreated it is null and a camera result is ignored.
     */
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        HkApplication.setStatus(this, true);
        findViewById(R.id.button_back).setOnClickListener(this);
        showCamera = getIntent().getBooleanExtra("is_show_camera", false);

        loadPhotos();
        // Depends only on the photo list, so with the camera cell enabled the grid still shows
        // that one cell while the empty view is visible.
        findViewById(R.id.photo_empty).setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        GridView grid = (GridView) findViewById(R.id.photo_grid);
        grid.setAdapter(new PhotoAdapter());
        grid.setOnItemClickListener(this);
    }

    /** The paths of the pictures in the media store that are still on the device. */
    private void loadPhotos() {
        // Newest first by DATE_ADDED; only the DATA column is asked for, so column 0 is the file
        // path.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // Rows with a null path or a file no longer on disk are skipped, so every entry names
            // an existing regular file.
            if (path != null && new File(path).isFile()) {
                photos.add(path);
            }
        }
        cursor.close();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_back) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (showCamera && position == 0) {
            takePhoto();
        } else {
            // Example: with the camera cell, position 3 picks photos.get(2); without it,
            // photos.get(3).
            pick(photos.get(showCamera ? position - 1 : position));
        }
    }

    private void pick(String path) {
        // The result is a list even for one path, so callers read "picker_result" as a string
        // array list.
        ArrayList<String> result = new ArrayList<String>();
        result.add(path);
        Intent data = new Intent();
        data.putStringArrayListExtra("picker_result", result);
        setResult(RESULT_OK, data);
        finish();
    }

    /** The camera writes the picture into a new file under GVariable.photoPath. */
    private void takePhoto() {
        // The name is "IMG_" plus the current time formatted by GVariable.timeFormat plus ".jpg".
        cameraFile = new File(GVariable.photoPath, "IMG_" + GVariable.timeFormat.format(new Date()) + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to this file instead of returning it in the result
        // Intent, which is why onActivityResult reads cameraFile and not data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            // With no camera app only a toast appears; no result will arrive for the cameraFile
            // just set.
            HLog.toastShort(this, "没有可用的相机");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // length() > 0 rejects a result where the camera reported OK but wrote nothing; a missing
        // file also has length 0.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraFile != null && cameraFile.length() > 0) {
            pick(cameraFile.getPath());
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Example: 5 photos with the camera cell give 6 cells.
            return photos.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // null marks the camera cell; getView uses it to choose how to draw the cell.
            return showCamera && position == 0 ? null : photos.get(showCamera ? position - 1 : position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_photo_picker, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.photo_img);
            View camera = convertView.findViewById(R.id.photo_camera);
            if (getItem(position) == null) {
                // Cancels any load still pending on this recycled view, so an image started for an
                // earlier photo row cannot replace the camera icon later.
                ImageLoader.getInstance().cancelDisplayTask(image);
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageResource(android.R.drawable.ic_menu_camera);
                camera.setVisibility(View.VISIBLE);
            } else {
                // Cells are recycled, so the scale type and the camera overlay are reset on every
                // bind.
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                camera.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(Uri.fromFile(new File((String) getItem(position))).toString(), image);
            }
            return convertView;
        }
    }
}

package com.hk.melretix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Test helper: puts a picture on the device as a camera or gallery app does, through the media store
 * (Robolectric's own media provider), so that it shows among the device's pictures.
 */
public final class MediaPictures {

    private MediaPictures() {
    }

    /** Saves a w x h picture named name under Pictures/ and returns its path on the device. */
    public static String put(String name, int w, int h) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The MIME type follows the same ".png" test as format(), so the type stored in the row
        // matches the bytes written later. Any other name is stored as JPEG.
        values.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        // The DATA column holds the file path the store chose for the new row under Pictures/.
        // Only the first row is read.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        // The file the store gave the row (its own output stream needs JVM options the build does not set).
        write(new File(path), w, h, Color.rgb(255, 160, 0));
        return path;
    }

    /** Writes a w x h picture of the colour to file, as a camera or the crop writes its output. */
    public static void write(File file, int w, int h, int color) throws Exception {
        // Creates Pictures/ or any other missing parent. The result is ignored, so a directory
        // that already exists is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 affects only JPEG, because PNG compression is lossless and ignores it.
            picture(w, h, color).compress(format(file.getName()), 90, out);
        }
    }

    /** The colour with a centred blue disc, so crops and thumbnails can be told apart. */
    private static Bitmap picture(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(46, 139, 230));
        // The disc's radius is a third of the shorter side. For example, 300 x 200 gives a disc of
        // radius about 66.7 centred on (150, 100).
        new Canvas(bitmap).drawCircle(w / 2f, h / 2f, Math.min(w, h) / 3f, paint);
        return bitmap;
    }

    private static Bitmap.CompressFormat format(String name) {
        return name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }
}

/*
 * Holds process-wide static state that any class can read and change directly: a shared list of
 * activities, storage paths and date formats. All paths hang off one root folder under external
 * storage. mkdirFile builds the folders that the paths name.
 */
package com.hk.melretix.config;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GVariable {

    /**
     * Holds activities that callers add and remove themselves; nothing here fills or clears it.
     */
    public static ArrayList<Activity> activities = new ArrayList<Activity>();

    public static String location;
    /**
     * Every other path is built from this value when the class loads, so changing it later does
     * not update them.
     */
    public static String rootPath = Environment.getExternalStorageDirectory() + "/desk/";
    public static String appPath = rootPath + "app/";
    public static String picturePath = rootPath + "picture/";
    public static String photoPath = rootPath + "photo/";

    /**
     * Gives a 14-digit string with no separators, seconds included.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    public static SimpleDateFormat refreshFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    public static SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");

    public static boolean updateUser = false;

    public static boolean haveSDS = true;

    /**
     * mkdirs also creates missing parent folders, so creating appPath creates the root folder as
     * well; a failed mkdirs is ignored.
     */
    public static void mkdirFile() {
        File mRootFile = new File(GVariable.appPath);
        if (!mRootFile.exists()) {
            mRootFile.mkdirs();
        }
        File mAppFile = new File(GVariable.appPath);
        if (!mAppFile.exists()) {
            mAppFile.mkdirs();
        }
        File mPictureFile = new File(GVariable.picturePath);
        if (!mPictureFile.exists()) {
            mPictureFile.mkdirs();
        }

        File mPhotoFile = new File(GVariable.photoPath);
        if (!mPhotoFile.exists()) {
            mPhotoFile.mkdirs();
        }

    }
}

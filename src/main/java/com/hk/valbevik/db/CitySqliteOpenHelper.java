/*
 * Creates recentcity.db at version 1 with one table that has an autoincrement id beside the name
 * and date; the helper itself reads and writes no rows, and onUpgrade is empty.
 */
package com.hk.valbevik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The recently visited cities: table recentcity (name, date in milliseconds).
 */
public class CitySqliteOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "recentcity.db";

    public CitySqliteOpenHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists recentcity("
                + "id integer primary key autoincrement, name varchar(40), date integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

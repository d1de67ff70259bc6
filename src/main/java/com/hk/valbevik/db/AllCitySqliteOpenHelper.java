/*
 * Keeps a version-1 SQLite database, city.db, whose city table is created empty in onCreate and
 * filled only when a caller runs createDataBase. That method counts rows first, so repeated calls
 * import the asset list at most once. onUpgrade is empty, so raising the version passed to super
 * leaves the tables as they are.
 */
package com.hk.valbevik.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Every city the picker knows: table city (name, pinyin), filled from the list the app ships,
 * assets/city.txt ("name,pinyin" a line).
 */
public class AllCitySqliteOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "city.db";
    private static final String CITY_LIST = "city.txt";
    private final Context context;

    public AllCitySqliteOpenHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only for a new database file, so the if-not-exists guard never meets an
        // existing table here.
        db.execSQL("create table if not exists city("
                + "id integer primary key autoincrement, name varchar(40), pinyin varchar(40))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Fills the table city from the shipped list the first time; a read failure leaves it empty.
     */
    public void createDataBase() throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        // Getting the writable database runs onCreate first when needed, so the table exists
        // before it is counted.
        Cursor cursor = db.rawQuery("select count(*) from city", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        // Any row means an earlier import committed, since all inserts share one transaction.
        if (count > 0) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(CITY_LIST), "UTF-8"));
        db.beginTransaction();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines that do not split into exactly two fields are skipped: "北京,beijing"
                // inserts, "a,b,c" gives 3 and "北京," gives 1 because split drops trailing empty
                // strings.
                String[] city = line.trim().split(",");
                if (city.length == 2) {
                    db.execSQL("insert into city(name, pinyin) values(?, ?)", new Object[]{city[0], city[1]});
                }
            }
            // Only a loop that reads to the end commits; otherwise the count stays 0 and the next
            // call imports again.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            reader.close();
        }
    }
}

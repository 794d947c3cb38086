/*
 * Defines the CameraScreen table and loads one screen's required text and ordering for a given
 * task and position.
 */
package com.valrirel.pysandroid.database.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

public class CameraScreen {
    private String requiredText;
    private Integer ordering;

    /**
     * screenID is a plain INTEGER PRIMARY KEY, so SQLite assigns it when omitted; selfie_task
     * together with ordering selects a screen.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS CameraScreen (" +
                    "screenID INTEGER PRIMARY KEY," +
                    "created_at datetime DEFAULT CURRENT_TIMESTAMP," +
                    "updated_at datetime DEFAULT CURRENT_TIMESTAMP," +
                    "required_text text NULL," +
                    "ordering int NULL," +
                    "selfie_task int NOT NULL" +
                    ");";

    public CameraScreen() {
    }


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Only drops the table; DataBaseHelper.onUpgrade recreates it through onCreate.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS CameraScreen");
    }

    /**
     * Reads every row matching the task and ordering, overwriting scrn each time, so the last row
     * returned wins when several match. Returns null when none match or when reading throws before
     * the first object is built; a failure after that returns the object in hand.
     */
    public static CameraScreen getCameraScreensByOrdering(Integer tID, Integer ordering){
        CameraScreen scrn = null;

        String CAMERA_SCREENS = "SELECT * FROM CameraScreen WHERE selfie_task=? AND ordering=?;";

        Cursor cursor = null;
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        // Both arguments are converted with toString, so a null tID or ordering throws before the
        // query runs.
        cursor = db.rawQuery(CAMERA_SCREENS, new String[]{tID.toString(), ordering.toString()});
        try {
            if (cursor.moveToFirst()) {
                do {
                    scrn = new CameraScreen();
                    scrn.setCameraScreenRequiredText(cursor.getString(cursor.getColumnIndex("required_text")));
                    scrn.setCameraScreenOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("CameraScreen", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return scrn;
    }

    public String getCameraRequiredText() {
        return requiredText;
    }

    public void setCameraScreenRequiredText(String reqText) {
        this.requiredText = reqText;
    }

    public Integer getCameraScreenOrdering() {
        return ordering;
    }

    public void setCameraScreenOrdering(Integer ordering) {
        this.ordering = ordering;
    }
}

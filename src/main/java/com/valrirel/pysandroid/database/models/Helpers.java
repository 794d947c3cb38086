/*
 * Static helpers that update one table by row key through the writable database. They record new
 * file locations for Selfie and Gallery rows and stamp the current local time into updated_at.
 */
package com.valrirel.pysandroid.database.models;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.valrirel.pysandroid.database.DataBaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Helpers {
    /**
     * Writes new_value into column_name of the single row whose id_column equals record_id. It
     * returns true only if exactly one row changed, so both zero and several matches give false.
     */
    public static boolean updateImageLocation(Integer record_id, String id_column, String table, String column_name, String new_value) {
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        ContentValues values = new ContentValues();
        values.put(column_name, new_value);
        String selection = id_column + "=?";
        String where_with_id = Integer.toString(record_id,10);
        String[] selectionArgs = { where_with_id };
        int count = db.update(table, values, selection, selectionArgs);
        return count == 1;
    }

    /**
     * Sets the Selfie row's local column and updated_at for the row whose _id equals ID. It
     * returns true if at least one row changed.
     */
    public static Boolean updateSelfieLocation(Integer ID, String local){
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        // This pattern gives text such as "2000-01-31 14:05:00", a form that SQLite's datetime()
        // can read.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String nowAsString = sdf.format(now);
        ContentValues cv = new ContentValues();
        cv.put("updated_at", nowAsString);
        cv.put("local", local);
        long touched = db.update("Selfie", cv, "_id=?", new String[]{ID.toString()});
        return (touched > 0);
    }

    /**
     * Updates every Gallery row of the task at once and sets local to 1. That makes those rows
     * visible to getSelfiesFromStatus and eligible for getSelfiesToDeleteStatus.
     */
    public static Boolean updateGalleryLocation(Integer taskID, String local){
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String nowAsString = sdf.format(now);
        ContentValues cv = new ContentValues();
        cv.put("updated_at", nowAsString);
        cv.put("file_loc", local);
        cv.put("local", 1);
        long touched = db.update("Gallery", cv, "selfie_task=?", new String[]{taskID.toString()});
        return (touched > 0);
    }
}

/*
 * Reads the settings of an upload screen, its button text and ordering, from a SQLite table,
 * looked up by task and ordering; onCreate creates the table and onUpgrade drops it.
 */
package com.valrirel.pysandroid.database.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

public class UploadScreen
{
    private String buttonText;
    private Integer ordering;

    /**
     * screenID is the primary key without AUTOINCREMENT, and selfie_task is required; buttontext
     * and ordering may be null.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS UploadScreen (screenID INTEGER PRIMARY KEY,"
                    + "created_at datetime DEFAULT CURRENT_TIMESTAMP,"
                    + "updated_at datetime DEFAULT CURRENT_TIMESTAMP,"
                    + "buttontext text NULL,"
                    + "ordering int NULL,"
                    + "selfie_task int NOT NULL);";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Drops the table and its rows; nothing in this method recreates it.
        database.execSQL("DROP TABLE IF EXISTS UploadScreen");
    }

    /**
     * Returns null when no row matches or the query fails, so callers must check for null;
     * example: task 5, ordering 2 with no stored screen gives null. When several rows match, only
     * the first is used.
     */
    public static UploadScreen getUploadScreenByOrdering(Integer taskId, Integer order)
    {
        UploadScreen uploadScreen = null;

        final String GET_SCREEN = "SELECT * FROM UploadScreen WHERE selfie_task=? AND ordering=?;";
        SQLiteDatabase database = DataBaseHelper.getDatabase();
        // Both arguments must be non-null, because toString is called on them.
        Cursor cursor = database.rawQuery(GET_SCREEN, new String[] {taskId.toString(), order.toString()});

        try
        {
            if (cursor.moveToFirst())
            {
                uploadScreen = new UploadScreen();
                uploadScreen.setUploadScreenButtonText(cursor.getString(cursor.getColumnIndex("buttontext")));
                uploadScreen.setUploadScreenOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
            }
        }
        catch (Exception e)
        {
            Log.d("Specific UploadScreen", "Error while trying to get posts from database");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return uploadScreen;
    }

    public String getUploadScreenButtonText()
    {
        return buttonText;
    }

    public void setUploadScreenButtonText(String buttonText)
    {
        this.buttonText = buttonText;
    }


    public Integer getUploadScreenOrdering()
    {
        return ordering;
    }

    public void setUploadScreenOrdering(Integer ordering)
    {
        this.ordering = ordering;
    }
}

/*
 * Reads description screens from the SQLite DescriptionScreen table. Each row belongs to a selfie
 * task through selfie_task and has an optional ordering value. getAllTaskScreens returns a task's
 * screens in order. getFirstDescriptionScreen finds the lowest ordering, and
 * getDescriptionScreenByOrdering fetches the single screen with a given task and ordering, so
 * screens can be fetched one at a time starting from the lowest. Each query closes its cursor in a
 * finally block, and rows are copied into fresh objects through the public setters. The reward is
 * stored as display text with a dollar sign, not as a number.
 */
package com.valrirel.pysandroid.database.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Table for descriptionScreen objects within the database.
 */
public class DescriptionScreen {
    private String title;
    /**
     * Display text built by setScreenReward, such as "$1.50", not the raw decimal.
     */
    private String reward;
    private String body;
    private String photoURL;
    private String buttonText;
    private String requiredText;
    /**
     * The primary key, which is not auto-incremented here, so inserts must supply it.
     */
    private Integer screenID;
    /**
     * Sort position within one task; the column may be NULL.
     */
    private Integer ordering;

    // Database create table call
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS DescriptionScreen (screenID INTEGER PRIMARY KEY," +
                    "title text NULL," +
                    "created_at datetime DEFAULT CURRENT_TIMESTAMP," +
                    "updated_at datetime DEFAULT CURRENT_TIMESTAMP," +
                    "reward_amount decimal(10,2) NULL," +
                    "required_text text NULL," +
                    "body text NULL," +
                    "buttontext text NULL," +
                    "photo_url text NULL," +
                    "ordering int NULL," +
                    "selfie_task int NOT NULL);";

    // Used to create the table in the database
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    // Used if the table in the database needs to be upgraded
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only drops the table; this method does not run CREATE_TABLE again.
        db.execSQL("DROP TABLE IF EXISTS DescriptionScreen");
    }

    /**
     * Database execution methods
     */
    // Gets all task description screens for a particular task, screens without ordering last.
    public static List<DescriptionScreen> getAllTaskScreens(Integer taskId) {
        List<DescriptionScreen> task_screens = new ArrayList<DescriptionScreen>();
        // "ordering is null" evaluates to 0 or 1, so rows with an ordering sort first. For
        // example, orderings 2, NULL, 1 come out as 1, 2, NULL.
        String ALL_TASK_SCREENS = "SELECT * FROM DescriptionScreen WHERE selfie_task=? ORDER BY ordering is null, ordering;";

        SQLiteDatabase db = DataBaseHelper.getDatabase();
        // A null taskId throws NullPointerException here, before any query runs.
        Cursor cursor = db.rawQuery(ALL_TASK_SCREENS, new String[]{taskId.toString()});
        try {
            // looping through all rows and adding them to the list
            if (cursor.moveToFirst()) {
                do {
                    DescriptionScreen dScreen = new DescriptionScreen();
                    dScreen.setScreenID(cursor.getInt(cursor.getColumnIndex("screenID")));
                    dScreen.setScreenTitle(cursor.getString(cursor.getColumnIndex("title")));
                    dScreen.setScreenReward(cursor.getFloat(cursor.getColumnIndex("reward_amount")));
                    dScreen.setScreenRequiredText(cursor.getString(cursor.getColumnIndex("required_text")));
                    dScreen.setScreenBody(cursor.getString(cursor.getColumnIndex("body")));
                    dScreen.setScreenButtonText(cursor.getString(cursor.getColumnIndex("buttontext")));
                    dScreen.setScreenPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_url")));
                    dScreen.setScreenOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
                    task_screens.add(dScreen);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An error mid-loop is only logged, and the screens read before it are still returned.
            Log.d("DescriptionScreens", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return task_screens;
    }

    // Gets one descriptionScreen based on the parent Selfie Task ID and the ordering
    public static DescriptionScreen getDescriptionScreenByOrdering(Integer taskId, Integer ordering){
        // A NULL ordering never equals a bound value, so screens without an ordering cannot be
        // found this way.
        String getScreen = "SELECT * FROM DescriptionScreen WHERE selfie_task=? AND ordering=?;";
        DescriptionScreen dscreen = null;

        SQLiteDatabase db = DataBaseHelper.getDatabase();
        // Both values are bound as text and converted by SQLite for comparison with the int
        // columns. A null argument throws before the query runs.
        Cursor cursor = db.rawQuery(getScreen, new String[]{taskId.toString(), ordering.toString()});
        try {
            // Only the first matching row is used; if several screens share a task and ordering,
            // the rest are ignored. No match returns null.
            if (cursor.moveToFirst()) {
                dscreen = new DescriptionScreen();
                dscreen.setScreenID(cursor.getInt(cursor.getColumnIndex("screenID")));
                dscreen.setScreenTitle(cursor.getString(cursor.getColumnIndex("title")));
                dscreen.setScreenReward(cursor.getFloat(cursor.getColumnIndex("reward_amount")));
                dscreen.setScreenRequiredText(cursor.getString(cursor.getColumnIndex("required_text")));
                dscreen.setScreenBody(cursor.getString(cursor.getColumnIndex("body")));
                dscreen.setScreenButtonText(cursor.getString(cursor.getColumnIndex("buttontext")));
                dscreen.setScreenPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_url")));
                dscreen.setScreenOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
            }
        } catch (Exception e) {
            Log.d("Specific DScreen", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return dscreen;
    }

    // Finds lowest ordering for description screens of a task
    public static Integer getFirstDescriptionScreen(Integer taskId){
        String LOWEST_ORDER = "SELECT MIN(ordering) from DescriptionScreen where selfie_task=?;";
        // -1 when the task has no screens or none has an ordering (MIN gives NULL), or when
        // reading the result throws.
        Integer lowest_count = -1;

        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(LOWEST_ORDER, new String[]{taskId.toString()});
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) { lowest_count = cursor.getInt(0); }
        } catch (Exception e) {
            Log.d("Pending Photos", "Error while trying to get count from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return lowest_count;
    }

    /**
     * Accessors for the descriptionScreen objects
     */
    public Integer getScreenID() {
        return screenID;
    }

    public void setScreenID(Integer screenID) {
        this.screenID = screenID;
    }

    public String getScreenTitle() {
        return title;
    }

    public void setScreenTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the formatted text set by setScreenReward, for example "$10.00".
     */
    public String getScreenReward() {
        return reward;
    }

    public void setScreenReward(Float reward_amount) {
        // Pads single-decimal amounts such as "1.5" to two decimals
        String amount = Float.toString(reward_amount);
        // One digit after the point gets a second: 1.5 becomes $1.50 and 10.0 becomes $10.00,
        // while 1.25 stays $1.25.
        if (amount.indexOf('.') == amount.length() - 2){
            // Appends one zero, for example "1.5" → "$1.50".
            this.reward = "$" + amount + "0";
        }
        else {
            // Covers two or more decimals, for example "1.25" → "$1.25".
            this.reward = "$" + amount;
        }
    }

    public String getScreenRequiredText() {
        return requiredText;
    }

    public void setScreenRequiredText(String requiredText) {
        this.requiredText = requiredText;
    }

    public String getScreenBody() {
        return body;
    }

    public void setScreenBody(String body) {
        this.body = body;
    }

    public String getScreenButtonText() {
        return buttonText;
    }

    public void setScreenButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getScreenPhotoUrl() {
        return photoURL;
    }

    public void setScreenPhotoUrl(String photoURL) {
        this.photoURL = photoURL;
    }

    public Integer getScreenOrdering() {
        return ordering;
    }

    /**
     * Accepts null, but the query methods always pass the value from cursor.getInt.
     */
    public void setScreenOrdering(Integer ordering) {
        this.ordering = ordering;
    }
}

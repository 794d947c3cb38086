/*
 * Maps the ModalScreen SQLite table, where each row holds a title, a body, two button labels and
 * an ordering, tied to a selfie task. getModalScreenByTaskID reads one row for a task into an
 * instance; the setters fill it and the getters expose it.
 */
package com.valrirel.pysandroid.database.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

public class ModalScreen {

    private String title;
    private String body;
    private String buttonText1;
    private String buttonText2;
    private Integer ordering;

    /**
     * screenID has no AUTOINCREMENT and selfie_task is NOT NULL, so every row must name a task.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + "ModalScreen" + " (screenID INTEGER PRIMARY KEY,created_at datetime DEFAULT CURRENT_TIMESTAMP,updated_at datetime DEFAULT CURRENT_TIMESTAMP,title text NULL,body text NULL,"
            + "buttontext1 text NULL,buttontext2 text NULL,ordering int NULL,selfie_task int NOT NULL);";

    public ModalScreen() {}

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "ModalScreen");
    }

    /**
     * Returns null both when no row has this task and when reading the row throws. Callers
     * therefore cannot tell a missing screen from a failed read. If several rows share the task,
     * only the first one returned is used.
     */
    public static ModalScreen getModalScreenByTaskID(Integer taskid) {
        String getScreen = "SELECT * FROM " + "ModalScreen" + " WHERE selfie_task=?;";
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor c = db.rawQuery(getScreen, new String[]{taskid.toString()});
        ModalScreen mScreen = null;

        try {
            if (c.moveToFirst()) {
                mScreen = new ModalScreen();
                mScreen.setModalTitle(c.getString(c.getColumnIndex("title")));
                mScreen.setModalBody(c.getString(c.getColumnIndex("body")));
                mScreen.setModalButtonText1(c.getString(c.getColumnIndex("buttontext1")));
                mScreen.setModalButtonText2(c.getString(c.getColumnIndex("buttontext2")));
                mScreen.setModalOrdering(c.getInt(c.getColumnIndex("ordering")));

            }
        } catch (Exception e) {
            Log.d("Modal Screen","Error while trying to get posts from database");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return mScreen;
    }

    public String getModalTitle() {
        return title;
    }

    public void setModalTitle(String title) {
        this.title = title;
    }

    public String getModalBody() {
        return body;
    }

    public void setModalBody(String body) {
        this.body = body;
    }

    public String getModalButtonText1() {
        return buttonText1;
    }

    public void setModalButtonText1(String buttonText1) {
        this.buttonText1 = buttonText1;
    }

    public String getModalButtonText2() {
        return buttonText2;
    }

    public void setModalButtonText2(String buttonText2) {
        this.buttonText2 = buttonText2;
    }

    public Integer getModalOrdering() {
        return ordering;
    }

    public void setModalOrdering(Integer ordering) {
        this.ordering = ordering;
    }

}

/*
 * Maps rows of the QuestionScreen SQLite table to plain objects that hold one question screen
 * each. The static onCreate and onUpgrade hooks create and drop the table. getQuestionByOrdering
 * looks up one screen by selfie task and position, using the shared database from DataBaseHelper,
 * and fills a new instance through its setters.
 */
package com.valrirel.pysandroid.database.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

public class QuestionScreen {
    /**
     * UNIQUE(ordering, selfie_task) with ON CONFLICT REPLACE means an insert that repeats an
     * existing task and ordering pair deletes the old row, so each task keeps one screen per
     * position.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS QuestionScreen ("
                    + "screenID INTEGER PRIMARY KEY,"
                    + "created_at datetime DEFAULT CURRENT_TIMESTAMP,"
                    + "updated_at datetime DEFAULT CURRENT_TIMESTAMP,"
                    + "type text NULL,"
                    + "question text NULL,"
                    + "answers text NULL,"
                    + "buttontext text NULL,"
                    + "hint text NULL,"
                    + "ordering int NULL,"
                    + "selfie_task int NOT NULL"
                    + ", UNIQUE(ordering,selfie_task) ON CONFLICT REPLACE"
                    + ");";

    private String question;
    private String answers;
    private String type;
    private String buttonText;
    private Integer ordering;
    private String hint;

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored and the table is dropped with all its rows; only
        // onCreate builds it again.
        db.execSQL("DROP TABLE IF EXISTS QuestionScreen");
    }

    /**
     * Returns null when no row matches. If several rows came back, each pass builds a new object
     * and the last row read wins. The screenID, created_at and updated_at columns are never read.
     */
    public static QuestionScreen getQuestionByOrdering(Integer selfieId, Integer ordering) {
        QuestionScreen questionScreen = null;
        String TASK_QUESTIONS = "SELECT * FROM QuestionScreen WHERE selfie_task=? AND ordering=?;";

        SQLiteDatabase db = DataBaseHelper.getDatabase();
        // A null selfieId or ordering throws NullPointerException here, before the try block, so
        // the catch below does not handle it.
        Cursor cursor = db.rawQuery(TASK_QUESTIONS, new String[]{selfieId.toString(), ordering.toString()});
        try {
            // Move to first row
            if (cursor.moveToFirst()) {
                do {
                    questionScreen = new QuestionScreen();
                    questionScreen.setQuestionType(cursor.getString(cursor.getColumnIndex("type")));
                    questionScreen.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                    questionScreen.setAnswers(cursor.getString(cursor.getColumnIndex("answers")));
                    questionScreen.setButtonText(cursor.getString(cursor.getColumnIndex("buttontext")));
                    questionScreen.setHint(cursor.getString(cursor.getColumnIndex("hint")));
                    questionScreen.setQuestionScreenOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // The error is only logged, so the method returns null or the screen finished before
            // the failure.
            Log.d("QuestionScreen", "Error while trying to get posts from database");
        } finally {
            // This runs on every path, so the cursor is closed even after an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return questionScreen;
    }

    /*** Getters and Setters ***/

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    /**
     * These accessors map to the table's "type" column.
     */
    public String getQuestionType() {
        return type;
    }

    public void setQuestionType(String type) {
        this.type = type;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public Integer getQuestionScreenOrdering() {
        return ordering;
    }

    public void setQuestionScreenOrdering(Integer ord) {
        this.ordering = ord;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}

/*
 * Stores survey answers in a SQLite table, one row per answer, keyed by task and position, and
 * reads them back. addAnswer first asks checkAnswerDuplicates for a row at the same task and
 * ordering and deletes it through removeAnswerById, then inserts the new row, so answering a
 * question again replaces the earlier answer. getAnswerByTaskId turns a task's rows into
 * instances, and setProfileInfo maps answers at fixed positions onto profile preferences. Reads go
 * through DataBaseHelper.getDatabase and writes through DataBaseHelper.writeDatabase.
 */
package com.valrirel.pysandroid.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import java.util.ArrayList;
import java.util.List;

public class SurveyAnswer
{
    private Integer answerId;
    private Integer ordering;
    private String answerText;
    private String createdAt;

    /**
     * selfie_task is NOT NULL, so an insert without a task fails and addAnswer returns false;
     * answer and ordering may be null, and created_at is filled by SQLite at insert time.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS SurveyAnswer (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "created_at datetime DEFAULT CURRENT_TIMESTAMP,"
                    + "updated_at datetime DEFAULT CURRENT_TIMESTAMP,"
                    + "answer text NULL,"
                    + "ordering int NULL,"
                    + "selfie_task int NOT NULL);";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Drops the table with every stored answer; nothing in this method recreates it, so
        // onCreate has to run afterwards before answers can be saved again.
        database.execSQL("DROP TABLE IF EXISTS SurveyAnswer");
    }

    /**
     * Returns true when the row was inserted and false when insert reports -1; removing an earlier
     * answer is not undone when the insert then fails.
     */
    public static boolean addAnswer(String answer, Integer ordering, Integer task)
    {
        // Example: saving a second answer for task 12, ordering 3 finds the earlier row for (12,
        // 3), deletes it, and then inserts the new text.
        List<Integer> dups = SurveyAnswer.checkAnswerDuplicates(task, ordering);
        if(dups.size()!=0)
        {
            for (int i = 0; i < dups.size(); i++)
                SurveyAnswer.removeAnswerById(dups.get(i));
        }

        SQLiteDatabase database = DataBaseHelper.writeDatabase();
        ContentValues values = new ContentValues();

        values.put("answer", answer);
        values.put("ordering", ordering);
        values.put("selfie_task", task);

        long ID = database.insert("SurveyAnswer", null, values);

        if (ID == -1)
            return false;

        return true;

    }

    /**
     * Returns the id of the first row matching task and order, or an empty list when there is none
     * or the query fails; both arguments must be non-null because toString is called on them.
     */
    public static List<Integer> checkAnswerDuplicates(Integer task, Integer order)
    {
        List<Integer> duplicates = new ArrayList<Integer>();

        SQLiteDatabase database = DataBaseHelper.getDatabase();
        final String DUPLICATE = "SELECT _id FROM SurveyAnswer WHERE selfie_task=? AND ordering=?;";
        Cursor cursor = database.rawQuery(DUPLICATE, new String[] {task.toString(), order.toString()});
        try
        {
            // Only the first cursor row is read, so the list holds at most one id.
            if (cursor.moveToFirst())
            {
                Integer dup = cursor.getInt(0);
                duplicates.add(dup);
            }
        }
        catch (Exception e)
        {
            // Failures are only logged, and the caller gets an empty list, which addAnswer treats
            // as no earlier answer.
            Log.d("Pending Photos", "Error while trying to get count from database");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return duplicates;
    }

    /**
     * Deletes every answer stored for the task in one statement.
     */
    public static void removeAnswerByTaskId(Integer task)
    {
        SQLiteDatabase database = DataBaseHelper.writeDatabase();
        final String DELETE_TASK_RELATED_ANSWERS = "DELETE from SurveyAnswer WHERE selfie_task=?";
        database.execSQL(DELETE_TASK_RELATED_ANSWERS, new String[]{task.toString()});
    }

    public static void removeAnswerById(Integer id)
    {
        SQLiteDatabase database = DataBaseHelper.writeDatabase();
        final String DELETE_ANSWERS = "DELETE from SurveyAnswer WHERE _id=?";
        database.execSQL(DELETE_ANSWERS, new String[]{id.toString()});
    }

    /**
     * Returns every answer of the task in the order the query yields them, or an empty list when
     * none exist; if reading fails partway, the rows built so far are still returned.
     */
    public static List<SurveyAnswer> getAnswerByTaskId(Integer task)
    {
        List<SurveyAnswer> answers = new ArrayList<SurveyAnswer>();

        final String ALL_TASK_ANSWERS = "SELECT * FROM SurveyAnswer where selfie_task=?;";
        SQLiteDatabase database = DataBaseHelper.getDatabase();
        Cursor cursor = database.rawQuery(ALL_TASK_ANSWERS, new String[] {task.toString()});
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    SurveyAnswer answer = new SurveyAnswer();
                    // Columns are looked up by name, so this keeps working if the column order of
                    // the table changes.
                    answer.setAnswerId(cursor.getInt(cursor.getColumnIndex("_id")));
                    answer.setAnswerDate(cursor.getString(cursor.getColumnIndex("created_at")));
                    answer.setAnswerOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
                    answer.setAnswerContent(cursor.getString(cursor.getColumnIndex("answer")));
                    answers.add(answer);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Log.d("Selfie", "Error while trying to get selfies from database");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return answers;
    }

    /**
     * Orderings 3 and 4 hold first and last name, 6 the date of birth and 7 the location; answers
     * at other orderings are ignored. When several answers share one of these orderings, the last
     * one read wins.
     */
    public static void setProfileInfo(int taskID)
    {
        List<SurveyAnswer> answers = SurveyAnswer.getAnswerByTaskId(taskID);

        String firstName = "";
        String lastName = "";
        for( int i = 0; i < answers.size(); i++)
        {
            SurveyAnswer answer = answers.get(i);
            switch(answer.getAnswerOrdering())
            {
                case 3: firstName = answer.getAnswerContent();
                    break;
                case 4: lastName = answer.getAnswerContent();
                    break;
                case 6: Shared_Preferences.setProfileDob(answer.getAnswerContent());
                    break;
                case 7: Shared_Preferences.setProfileLocation(answer.getAnswerContent());
                    break;
            }

        }
        // The full name is always written, even when names are missing: with only ordering 3 set
        // to "Ana" it becomes "Ana " with a trailing space, and with neither it is a single space.
        Shared_Preferences.setFullName(firstName + " " + lastName);
    }

    public Integer getAnswerId()
    {
        return answerId;
    }

    public void setAnswerId(Integer answerId)
    {
        this.answerId = answerId;
    }

    public Integer getAnswerOrdering()
    {
        return ordering;
    }

    public void setAnswerOrdering(Integer ordering)
    {
        this.ordering = ordering;
    }

    public String getAnswerContent()
    {
        return answerText;
    }

    public void setAnswerContent(String answerText)
    {
        this.answerText = answerText;
    }

    public String getAnswerDate()
    {
        return createdAt;
    }

    public void setAnswerDate(String createdAt)
    {
        this.createdAt = createdAt;
    }
}

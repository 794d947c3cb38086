/*
 * Records change rows for selfies, survey answers and cashouts in an AppDBRevision table and reads
 * them back for uploading and syncing. Each add method groups its rows under one revID: a task
 * reuses the revID it already has, otherwise it takes the next value after the table's current
 * maximum. Rows start with status 'new'. getRevsToUpload lists pending revID/task pairs,
 * getSelfieInfoByRevID or getSelfieInfo fetch their payloads, and updateRevStatus or
 * resetRevisions change the status. The payload in sql_transaction is an underscore-joined string
 * whose layout depends on the source table.
 */
package com.valrirel.pysandroid.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class AppDBRevision{
    private Integer id;
    /**
     * Each field mirrors one column of a row read back: selfieTrans is sql_transaction,
     * transTableName is table_name, selfieTransTask is selfie_task, selfieTransDate is record_date
     * and selfieTransRevID is revID. id is not set by any method here.
     */
    private String selfieTrans;
    private String transTableName;
    private Integer selfieTransTask;
    private String selfieTransDate;
    private Integer selfieTransRevID;

    /**
     * revID groups rows written together and is not unique. status defaults to 'new', which is the
     * value getRevsToUpload filters on. selfie_task stays null for cashout rows.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS AppDBRevision (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "created_at datetime DEFAULT CURRENT_TIMESTAMP," +
                    "recordID INTEGER NOT NULL," +
                    "table_name text NULL," +
                    "record_date datetime NOT NULL," +
                    "rev_type text NULL," +
                    "selfie_task INTEGER NULL," +
                    "revID INTEGER DEFAULT 0," +
                    "status text DEFAULT 'new'," +
                    "sql_transaction text NULL);";


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Only drops the table; DataBaseHelper.onUpgrade recreates it afterwards through onCreate.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS AppDBRevision");
    }

    // Add a revision entry for every Selfie of the given task
    public static boolean addSelfieInfo(Integer taskID) {

        List<Selfie> selfies = Selfie.getSelfieByTaskId(taskID);
        long new_app_id = 0L;

        // Reusing the task's existing revID keeps all of a task's rows in one batch. Example: task
        // 7 has no rows and the largest revID is 4, so all its selfies get revID 5; a later call
        // for task 7 finds 5 and uses it again.
        Integer revID = getRevIDByTaskID(taskID);

        if (revID == -1) {
            revID = getAppDBLatest() + 1;
        }

        SQLiteDatabase db = DataBaseHelper.writeDatabase();

        for (int i=0; i < selfies.size(); i++) {
            ContentValues values = new ContentValues();
            Selfie selfie = selfies.get(i);
            values.put("recordID", selfie.getSelfieId());
            values.put("table_name", "Selfie"); // Table name
            values.put("selfie_task", taskID);
            values.put("record_date", selfie.getSelfieTakenAt());
            values.put("rev_type", "UPDATE");
            values.put("revID", revID);

            // Payload layout is ordering__latitude__longitude__takenAt. For example, ordering 3 at
            // 40.1, -3.7 gives "3__40.1__-3.7__" followed by the taken-at value.
            String selfie_trans = selfie.getSelfieOrdering() + "__" + selfie.getSelfieLatitude() + "__" + selfie.getSelfieLongitude() + "__" + selfie.getSelfieTakenAt();
            values.put("sql_transaction", selfie_trans);
            // insertOrThrow raises an exception on a failed insert instead of returning -1. Rows
            // already inserted for earlier selfies are kept, because no transaction wraps the
            // loop.
            db.insertOrThrow("AppDBRevision", null, values);
            if (new_app_id == -1) {
                return false;
            }
        }
        // An empty selfie list inserts nothing and still returns true.
        return true;

    }

    // Add all Info about the added Answers.
    public static boolean addAnswerInfo(Integer taskID) {

        List<SurveyAnswer> answers = SurveyAnswer.getAnswerByTaskId(taskID);

        // Same revID rule as addSelfieInfo, so a task's selfies and answers share one revID
        // whichever is written first.
        Integer revID = getRevIDByTaskID(taskID);

        if (revID == -1) {
            revID = getAppDBLatest() + 1;
        }

        SQLiteDatabase db = DataBaseHelper.writeDatabase();

        for (int i=0; i < answers.size(); i++) {
            ContentValues values = new ContentValues();
            SurveyAnswer answer = answers.get(i);
            values.put("recordID", answer.getAnswerId());
            values.put("table_name", "SurveyAnswer"); // Table name
            values.put("selfie_task", taskID);
            values.put("record_date", answer.getAnswerDate());
            values.put("rev_type", "ADD");
            values.put("revID", revID);

            // Answer payloads use three underscores: ordering 2 with content "yes" gives
            // "2___yes".
            String answer_trans =  answer.getAnswerOrdering() + "___" + answer.getAnswerContent();
            values.put("sql_transaction", answer_trans);
            // insert returns -1 on failure; the method then stops and returns false, leaving rows
            // already inserted for earlier answers in place.
            long new_app_id = db.insert("AppDBRevision", null, values);
            if (new_app_id == -1) {
                return false;
            }
        }
        return true;

    }

    // Used to get new revisions that still need to be uploaded.
    public static List<AppDBRevision> getRevsToUpload() {
        List<AppDBRevision> updates = new ArrayList<AppDBRevision>();
        AppDBRevision update;
        // DISTINCT covers the revID/selfie_task pair, so a batch appears once per task it holds.
        // Ascending order lets uploads go oldest first.
        String SELFIE_INFO = "SELECT DISTINCT(revID), selfie_task FROM AppDBRevision WHERE status = ? order by revID ASC;";

        Cursor cursor = null;
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        cursor = db.rawQuery(SELFIE_INFO, new String[]{"new"});


        try {

            if (cursor.moveToFirst()) {
                do {
                    update = new AppDBRevision();
                    update.setSelfieTransRevID(cursor.getInt(cursor.getColumnIndex("revID")));
                    update.setSelfieTransTask(cursor.getInt(cursor.getColumnIndex("selfie_task")));
                    updates.add(update);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            // Errors while reading are only logged; the caller gets the rows read before the
            // failure, possibly none.
            Log.d("AppDBRevision", "Error while trying to get updates from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return updates;
    }

    // Used to get revisions related to specific TaskID, using column "selfie_task"
    public static List<AppDBRevision> getSelfieInfo(Integer taskID) {
        List<AppDBRevision> updates = new ArrayList<AppDBRevision>();
        AppDBRevision update;
        // Returns every row of the task across all revIDs and tables, each carrying revID, table
        // name and payload. An unknown task gives an empty list.
        String SELFIE_INFO = "SELECT * FROM AppDBRevision WHERE selfie_task= ?;";

        Cursor cursor = null;
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        // taskID must be non-null, since toString is called on it.
        cursor = db.rawQuery(SELFIE_INFO, new String[]{taskID.toString()});


        try {
            if (cursor.moveToFirst()) {
                do {
                    update = new AppDBRevision();
                    update.setSelfieTransRevID(cursor.getInt(cursor.getColumnIndex("revID")));
                    update.setTransTableName(cursor.getString(cursor.getColumnIndex("table_name")));
                    update.setSelfieTrans(cursor.getString(cursor.getColumnIndex("sql_transaction")));
                    updates.add(update);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            Log.d("AppDBRevision", "Error while trying to get updates from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return updates;
    }

    // Used to get revisions using revision ID
    public static List<AppDBRevision> getSelfieInfoByRevID(Integer revID) {
        List<AppDBRevision> updates = new ArrayList<AppDBRevision>();
        AppDBRevision update;
        // Returns all rows of one batch, which may mix Selfie and SurveyAnswer rows of the same
        // task.
        String SELFIE_INFO = "SELECT * FROM AppDBRevision WHERE revID= ?;";

        Cursor cursor = null;
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        cursor = db.rawQuery(SELFIE_INFO, new String[]{revID.toString()});


        try {
            if (cursor.moveToFirst()) {
                do {
                    update = new AppDBRevision();
                    update.setSelfieTransRevID(cursor.getInt(cursor.getColumnIndex("revID")));
                    update.setTransTableName(cursor.getString(cursor.getColumnIndex("table_name")));
                    update.setSelfieTrans(cursor.getString(cursor.getColumnIndex("sql_transaction")));
                    updates.add(update);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            Log.d("AppDBRevision", "Error while trying to get updates from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return updates;
    }

    /**
     * Every cashout gets a fresh revID of the current maximum plus one and no selfie_task, so it
     * never joins a task's batch and getSelfieInfo does not return it. The payload is
     * status__requestDate_amount, with a single underscore before the amount.
     */
    public static boolean addCashoutInfo(Cashout cashout) {
        Integer revID = getAppDBLatest() + 1;

        SQLiteDatabase db = DataBaseHelper.writeDatabase();

        ContentValues values = new ContentValues();
        values.put("recordID", cashout.getCashoutID());
        values.put("table_name", "Cashout"); // Table name
        values.put("record_date", cashout.getReq_date());
        values.put("rev_type", "ADD");
        values.put("revID", revID);

        String cashout_trans = cashout.getStatus() + "__" + cashout.getReq_date() + "_" + cashout.getAmount();
        values.put("sql_transaction", cashout_trans);

        long new_app_id = db.insert("AppDBRevision", null, values);
        if (new_app_id == -1) {
            return false;
        }

        return true;
    }

    // Get Revision ID based on selfieTaskID
    public static Integer getRevIDByTaskID(Integer taskID) {
        // -1 means the task has no revision rows. The add methods give all rows of one task the
        // same revID, so reading the first row returned is enough.
        Integer latestVersion = -1;
        String latest = "SELECT revID FROM AppDBRevision WHERE selfie_task=?;";

        Cursor cursor = null;
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        cursor = db.rawQuery(latest, new String[]{taskID.toString()});
        try {
            if (cursor.moveToFirst()) {
                latestVersion = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d("Latest Revision", "Error while trying to get last record id from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return latestVersion;
    }

    // Get Latest Revision Id for table AppDBRevision
    public static Integer getAppDBLatest() {
        Integer latestVersion = -1;
        // MAX without GROUP BY always yields exactly one row, so moveToFirst succeeds even on an
        // empty table; -1 remains only if reading the value throws.
        String latest = "SELECT MAX(revID) FROM AppDBRevision;";

        Cursor cursor = null;
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        cursor = db.rawQuery(latest, null);
        try {
            if (cursor.moveToFirst()) {
                latestVersion = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d("Latest Revision", "Error while trying to get last record id from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return latestVersion;
    }

    /**
     * Returns every row whose revID is above the server's, whatever its status, in the order
     * SQLite returns them, since there is no ORDER BY. Example: serverVersion 3 with rows at
     * revIDs 2, 4, 4 and 5 gives three entries.
     */
    public static List<AppDBRevision> syncAppDBRevisions(Integer serverVersion) {

        AppDBRevision newRev;
        List<AppDBRevision> revisions = new ArrayList<AppDBRevision>();

        String updates = "SELECT * FROM AppDBRevision WHERE revID > ?;";

        Cursor cursor = null;
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        cursor = db.rawQuery(updates, new String[]{serverVersion.toString()});
        try {
            while (cursor.moveToNext()) {
                newRev = new AppDBRevision();
                newRev.setTransTableName(cursor.getString(cursor.getColumnIndex("table_name")));
                newRev.setSelfieTransTask(cursor.getInt(cursor.getColumnIndex("selfie_task")));
                newRev.setSelfieTransDate(cursor.getString(cursor.getColumnIndex("record_date")));
                newRev.setSelfieTransRevID(cursor.getInt(cursor.getColumnIndex("revID")));
                newRev.setSelfieTrans(cursor.getString(cursor.getColumnIndex("sql_transaction")));

                revisions.add(newRev);
            }
        } catch (Exception e) {
            Log.d("Latest Revision", "Error while trying to get last record id from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return revisions;
    }

    // Sets the status of all revisions newer than the given one back to "new".
    public static boolean resetRevisions(Integer rev) {

        SQLiteDatabase db = DataBaseHelper.writeDatabase();


        ContentValues values = new ContentValues();

        values.put("status", "new");

        // Rows whose revID is exactly rev keep their status; only strictly newer ones are reset.
        String selection = "revID>?";
        // The decimal form of rev is bound into revID>?; a null rev fails on unboxing and throws.
        String[] selectionArgs = {Integer.toString(rev, 10)};

        // count is how many revisions were reset; none newer than rev is a reset too.
        int count = db.update("AppDBRevision", values, selection, selectionArgs);

        if (count < 0) {
            return false;
        }

        return true;
    }

    // Used to update the status of a revision
    public static boolean updateRevStatus(Integer rev, String status) {

        SQLiteDatabase db = DataBaseHelper.writeDatabase();


        ContentValues values = new ContentValues();

        values.put("status", status);

        String selection = "revID=?";
        String[] selectionArgs = {Integer.toString(rev, 10)};

        // count is how many rows had their status set; every row sharing the revID is updated.
        int count = db.update("AppDBRevision", values, selection, selectionArgs);

        // Returns false when no row has that revID, for example a revID not yet written.
        if (count < 1) {
            return false;
        }

        return true;
    }

    /**
     * Getters and setters only hold values read from cursors; none of them writes to the database.
     */
    public void setSelfieTrans(String trans) {
        this.selfieTrans = trans;
    }

    public String getSelfieTrans() {
        return selfieTrans;
    }

    public void setTransTableName(String transTableName) {
        this.transTableName = transTableName;
    }

    public String getTransTableName() {
        return transTableName;
    }

    public void setSelfieTransTask(Integer transTask) {
        this.selfieTransTask = transTask;
    }

    public Integer getSelfieTransTask() {
        return selfieTransTask;
    }

    public void setSelfieTransDate(String transDate) {
        this.selfieTransDate = transDate;

    }

    public void setSelfieTransRevID(Integer transRevID) {
        this.selfieTransRevID = transRevID;
    }

    public Integer getSelfieTransRevID() {
        return selfieTransRevID;
    }
}

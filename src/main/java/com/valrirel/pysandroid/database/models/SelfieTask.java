/*
 * Keeps selfie tasks in a local SQLite table and turns rows into plain objects that carry only
 * some of the columns. Static methods create or drop the table and list tasks that are active,
 * inside their date window and not yet taken. Others move a task between taken and untaken by
 * setting selfie_taken and status. getAllSelfieTasks fills each object through the setters, then
 * re-checks expiry through isNotExpired, which fetches the row again by id. removeTask and
 * getSelfieTaskPhotosToDelete share one state: removeTask sets selfie_taken=1 and status
 * 'completed', which is exactly what getSelfieTaskPhotosToDelete selects.
 */
package com.valrirel.pysandroid.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SelfieTask{

    /**
     * Flag columns such as upload, nfc and wifi default to 0, status starts as 'new', and max_age
     * defaults to 99. The queries below compare start_date and end_date with
     * datetime('now','localtime'), whose text has the form yyyy-MM-dd HH:MM:SS, so stored dates
     * need that layout to order correctly.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS SelfieTask ("
            + "taskID INTEGER PRIMARY KEY,"

            + "active int NOT NULL,"
            + "created_at datetime DEFAULT CURRENT_TIMESTAMP,"
            + "updated_at datetime DEFAULT CURRENT_TIMESTAMP,"
            + "reward_amount "
            + "decimal(10,2) NOT NULL,"
            + "campaign_target int NULL,"
            + "start_date datetime NOT NULL,"
            + "end_date datetime NULL,"
            + "ordering int NULL,"
            + "brand varchar(64) NULL,"
            + "title varchar(80) NOT NULL,"
            + "short_desc varchar(80) NOT NULL,"

            + "parseID varchar (10) NULL,"

            + "front_rear_cam int NOT NULL DEFAULT 0,"
            + "upload int NOT NULL DEFAULT 0,"
            + "audio int NOT NULL DEFAULT 0,"
            + "video int NOT NULL DEFAULT 0,"
            + "description int NOT NULL DEFAULT 0,"
            + "location int NOT NULL DEFAULT 0,"
            + "min_age int NOT NULL DEFAULT 0,"
            + "nfc int NOT NULL DEFAULT 0,"
            + "bluetooth int NOT NULL DEFAULT 0,"
            + "wifi int NOT NULL DEFAULT 0,"
            + "expected_trans int NULL,"
            + "expected_selfies int NULL,"
            + "actual_trans int NULL,"
            + "actual_selfies int NULL,"

            + "photo_url text NULL,"
            + "max_age int NOT NULL DEFAULT 99,"
            + "gender text NULL,"
            + "ethnicity text NULL,"
            + "admin int NOT NULL DEFAULT 0,"
            + "num_screens int NOT NULL DEFAULT 0,"
            + "num_questions int NOT NULL DEFAULT 0,"
            + "num_photos int NOT NULL DEFAULT 0,"
            + "selfie_taken int NULL DEFAULT 0,"
            + "status varchar(16) DEFAULT '"
            + "new'"

            + ");";

    private Integer taskId;
    private String title;
    private String short_desc;
    /**
     * Currency text built from rewardAmt; setReward is the only place either field is set, and it
     * sets both together.
     */
    private String reward;
    private Double rewardAmt;
    private String image_url;
    private Integer numQuestions;
    private Integer numScreens;
    private Integer numPhotos;
    private Integer expectedSelfies;
    private String status;

    public static void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeat call harmless.
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Drops the table when the version rises but does not recreate it, so onCreate has to run
     * afterwards for the table to exist again, and every stored task is lost.
     */
    public static void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS SelfieTask");
        }
    }

    /**
     * Rows come out by ordering, highest first; SQLite sorts NULL ordering values last under DESC.
     * Any exception inside the loop is logged and the rows collected so far are returned, so a
     * failure yields a partial or empty list rather than an error.
     */
    public static List<SelfieTask> getAllSelfieTasks(){
        List<SelfieTask> selfieTasks = new ArrayList<>();

        String ALL_SELFIE_TASKS = "SELECT * FROM SelfieTask WHERE " +
                "active=1 AND (end_date > datetime('now', 'localtime') OR " +
                "end_date is null) AND" +
                " (start_date < datetime('now', 'localtime') OR " +
                "start_date is null) AND " +
                "selfie_taken=0 ORDER BY ordering DESC;";
        final SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(ALL_SELFIE_TASKS, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    SelfieTask selfieTask = new SelfieTask();

                    // Held in a local because isNotExpired needs the id once the setters have run.
                    Integer taskId = cursor.getInt(cursor.getColumnIndex("taskID"));
                    selfieTask.setTaskId(taskId);
                    selfieTask.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    selfieTask.setShort_desc(cursor.getString(cursor.getColumnIndex("short_desc")));
                    selfieTask.setReward(cursor.getDouble(cursor.getColumnIndex("reward_amount")));
                    selfieTask.setImage(cursor.getString(cursor.getColumnIndex("photo_url")));
                    selfieTask.setNumQuestions(cursor.getInt(cursor.getColumnIndex("num_questions")));
                    selfieTask.setNumScreens(cursor.getInt(cursor.getColumnIndex("num_screens")));
                    selfieTask.setNumPhotos(cursor.getInt(cursor.getColumnIndex("num_photos")));
                    selfieTask.setExpectedSelfies(cursor.getInt(cursor.getColumnIndex("expected_selfies")));
                    selfieTask.setStatus(cursor.getString(cursor.getColumnIndex("status")));

                    // Runs one extra query per row. The SQL has already dropped rows whose
                    // end_date is past, but this check parses end_date in Java and treats a date
                    // without a time as ending at its midnight.
                    if (SelfieTask.isNotExpired(taskId)){
                        selfieTasks.add(selfieTask);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("SelfieTask", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return selfieTasks;
    }

    /**
     * Adds two entries per joined row, the task photo and then the description-screen photo, so a
     * task with three description screens adds its own photo three times. The inner JOIN leaves
     * out completed tasks that have no DescriptionScreen rows, and a null photo_url is added as
     * null.
     */
    public static List<String> getSelfieTaskPhotosToDelete() {
        List<String> photos = new ArrayList<>();

        final String PHOTOS_TO_DELETE =
                "SELECT " +
                    "SelfieTask.photo_url, " +
                    "DescriptionScreen.photo_url " +
                "FROM SelfieTask " +
                "JOIN DescriptionScreen on " +
                "SelfieTask.taskID = " +
                "DescriptionScreen.selfie_task " +
                "WHERE status=? AND selfie_taken" +
                "=1";

        final SQLiteDatabase db = DataBaseHelper.getDatabase();
        // The bound value 'completed' matches what removeTask writes.
        final Cursor cursor = db.rawQuery(PHOTOS_TO_DELETE, new String[] {"completed"});

        try {
            if (cursor.moveToFirst()) {
                do {
                    String taskPhoto = cursor.getString(0);
                    String descPhoto = cursor.getString(1);
                    photos.add(taskPhoto);
                    photos.add(descPhoto);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("SelfieTask", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return photos;
    }

    /**
     * end_date is compared with its time of day; an end_date with no time counts from midnight at
     * the start of that day. A null end_date, or a date that fails to parse, counts as not expired.
     */
    public static boolean isNotExpired(Integer taskId){
        // notExpired starts true and expired false, so a null end_date falls straight through to
        // true.
        boolean notExpired = true;
        String taskEndDate = "";
        boolean expired = false;

        // end date comes back as a String so convert date to a Date
        Date today = new Date();
        // taskDate starts as the same instant as today, so when parsing fails
        // today.after(taskDate) is false and the task stays not expired.
        Date taskDate = today;

        String task = "SELECT * FROM SelfieTask where taskID=?";

        final SQLiteDatabase db = DataBaseHelper.getDatabase();

        // taskId must not be null, since toString is called on it before the query runs.
        Cursor cursor = db.rawQuery(task, new String[]{taskId.toString()});
        try{
            if (cursor.moveToFirst()){
                taskEndDate = cursor.getString(cursor.getColumnIndex("end_date"));

            }
        } catch (Exception e) {
            Log.d("Task Body", "Error while trying to get posts from database");

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // A 10-character date plus the 9-character suffix is exactly 19 characters and keeps the
        // suffix; a full 19-character timestamp grows to 28 and substring cuts it back to its own
        // first 19.
        if (taskEndDate != null){
            // Keeps "yyyy-MM-dd HH:mm:ss"; a bare date counts from midnight at its start.
            String endDate = (taskEndDate + " 00:00:00").substring(0,19);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try{
                // SimpleDateFormat reads the text in the device's default time zone, in line with
                // the 'localtime' used by the SQL filters.
                taskDate = sdf.parse(endDate);
            } catch(ParseException e){
                e.printStackTrace();
            }

            // after is strict, so an end time equal to the current instant still counts as not
            // expired.
            if (today.after(taskDate)){
                expired = true;
            }
        }

        if (expired){
            notExpired = false;
        }

        return notExpired;
    }

    /**
     * Writes through writeDatabase and returns true only when exactly one row changed; an unknown
     * id changes no row and gives false. The spelling 'taskid' matches taskID because SQLite
     * column names are case-insensitive.
     */
    public static boolean updateSelfieTaskStatusById(Integer taskId, String status) {
        final SQLiteDatabase db = DataBaseHelper.writeDatabase();
        ContentValues values = new ContentValues();
        // Create column, value pair to update
        values.put("status", status);
        // protect against SQL injection
        String selection = "taskid=?";
        // Specify the arguments in placeholder order.
        String[] selectionArgs = {Integer.toString(taskId, 10)};
        // Call update()
        int count = db.update("SelfieTask", values, selection, selectionArgs);
        return (count == 1);
    }

    /**
     * Returns null when no row has this title, and otherwise the first matching row. title is not
     * unique in the schema, so duplicate titles resolve to whichever row SQLite returns first.
     * Only title, id, status, photo and the two counts are filled; reward, short_desc and the
     * other fields stay null.
     */
    public static SelfieTask getTaskByTitle(String title) {
        SelfieTask selfieTask = null;
        String task = "SELECT * FROM SelfieTask WHERE title=?";

        final SQLiteDatabase db = DataBaseHelper.getDatabase();

        Cursor cursor = db.rawQuery(task, new String[]{title});

        try {
            if (cursor.moveToFirst()) {
                selfieTask = new SelfieTask();
                selfieTask.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                selfieTask.setTaskId(cursor.getInt(cursor.getColumnIndex("taskID")));
                selfieTask.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                selfieTask.setImage(cursor.getString(cursor.getColumnIndex("photo_url")));
                selfieTask.setNumQuestions(cursor.getInt(cursor.getColumnIndex("num_questions")));
                selfieTask.setNumScreens(cursor.getInt(cursor.getColumnIndex("num_screens")));
            }
        } catch (Exception e) {
            Log.d("Task Body", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return selfieTask;
    }

    /**
     * Marks the task taken and completed, which hides it from getAllSelfieTasks and makes its
     * photos eligible for getSelfieTaskPhotosToDelete. The id is joined into the where clause and
     * the update count is discarded, so an unknown id silently changes nothing.
     */
    public static void removeTask(Integer taskId){
        final SQLiteDatabase db = DataBaseHelper.getDatabase();

        ContentValues args = new ContentValues();
        args.put("selfie_taken", 1);
        args.put("status", "completed");
        db.update("SelfieTask", args, "taskID="+taskId, null);
    }

    /**
     * Returns 0.00 when no row matches or the read fails.
     */
    public static Double getRewardByTaskId(Integer taskId){
        final SQLiteDatabase db = DataBaseHelper.getDatabase();
        Double reward = 0.00;

        final String GET_REWARD =
                    "SELECT reward_amount" +
                    " from SelfieTask" +
                    " WHERE taskId=?";

        Cursor cursor = db.rawQuery(GET_REWARD, new String[]{taskId.toString()});

        try {
            if (cursor.moveToFirst()) {
                reward = cursor.getDouble(0);
            }
        } catch (Exception e) {
            Log.d("get reward", "Error get reward from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return reward;
    }

    /**
     * True only when the upload column is exactly 1; a missing row or a read error leaves upload
     * at 0 and gives false.
     */
    public static boolean allowUpload(Integer taskId){
        boolean allowed = true;

        final SQLiteDatabase db = DataBaseHelper.getDatabase();
        Integer upload = 0;

        final String GET_REWARD =
                "SELECT upload" +
                        " from SelfieTask" +
                        " WHERE taskId=?";

        Cursor cursor = db.rawQuery(GET_REWARD, new String[]{taskId.toString()});

        try {
            if (cursor.moveToFirst()) {
                upload = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d("get reward", "Error get upload from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (upload != 1){
            allowed = false;
        }
        return allowed;
    }

    /**
     * Clears selfie_taken only while the task is not expired, so an expired task stays hidden.
     * status is left unchanged, so a task restored after removeTask still reads 'completed', and
     * the adapter shows the notice dialog for it rather than opening it.
     */
    public static void restoreTask(Integer taskId){
        final SQLiteDatabase db = DataBaseHelper.getDatabase();

        if (SelfieTask.isNotExpired(taskId)){
            ContentValues args = new ContentValues();
            args.put("selfie_taken", 0);
            db.update("SelfieTask", args, "taskID="+taskId, null);
        }
    }

    public Integer getTaskId() {

        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShort_desc() {
        return short_desc;
    }

    public void setShort_desc(String short_desc) {
        this.short_desc = short_desc;
    }

    public String getReward() {
        return reward;
    }

    /**
     * Formats with the default locale's currency style, so 12.5 becomes "$12.50" under US English,
     * and keeps the raw number in rewardAmt.
     */
    public void setReward(Double reward_amount) {
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        this.reward = nf.format(reward_amount);

        this.rewardAmt = reward_amount;
    }

    public Double getRewardAmt() {
        return rewardAmt;
    }

    public String getImage() {

        return image_url;
    }

    public void setImage(String image_url) {

        this.image_url = image_url;
    }

    public Integer getNumQuestions() {
        return numQuestions;
    }

    public void setNumQuestions(Integer numQuestions) {
        this.numQuestions = numQuestions;
    }

    public Integer getNumPhotos() {
        return numPhotos;
    }

    public void setNumPhotos(Integer numPhotos) {
        this.numPhotos = numPhotos;
    }

    public Integer getNumScreens() {
        return numScreens;
    }

    public void setNumScreens(Integer numScreens) {
        this.numScreens = numScreens;
    }

    public Integer getExpectedSelfies() {
        return expectedSelfies;
    }

    public void setExpectedSelfies(Integer expectedSelfies) {
        this.expectedSelfies = expectedSelfies;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

}

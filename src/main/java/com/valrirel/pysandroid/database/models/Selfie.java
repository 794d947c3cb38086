/*
 * Keeps photo records for tasks in a SQLite table named Selfie and turns its rows into Selfie
 * objects. Setup is split into static steps: onCreate builds the table, then createTrigger,
 * createGalleryTrigger and addUnique add two triggers and a unique index, and the triggers write
 * to the SelfieTask and Gallery tables. Reads go through DataBaseHelper.getDatabase and changes
 * through DataBaseHelper.writeDatabase. addSelfie inserts a row with status "uploading", the
 * status updaters later change it, and each such update fires one of the two triggers. Each query
 * copies only some columns, so the fields it skips keep their defaults.
 */
package com.valrirel.pysandroid.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;
import com.rollbar.android.Rollbar;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Instances are plain holders filled by the static query methods; no method here takes a Selfie
 * and writes it back to the table.
 */
public class Selfie {
    /**
     * Holds the _id column; only getAllSelfiesToDownload and getSelfieByTaskId fill it, so objects
     * from the other queries carry null.
     */
    private Integer selfieId;
    private Integer taskId;
    /**
     * Filled from created_at, and only by getSelfieByTaskId; getSelfieByTaskIdAndOrder puts the
     * same column into createdAt instead.
     */
    private String takenAt;
    /**
     * Stored as Float and read with getFloat, although addSelfie writes the coordinates as Double,
     * so digits beyond float precision do not come back.
     */
    private Float latitude;
    private Float longitude;
    private Double reward;
    /**
     * Holds the photo_URL column, which only updateSelfieStatusAndUrlByTaskIdAndOrdering writes.
     */
    private String url;
    /**
     * Holds the image blob column; addSelfie never writes it, so rows inserted here read back with
     * no image data.
     */
    private byte[] image;
    private String title;
    private String status;
    private Integer ordering;
    /**
     * Holds the local column, the file location given to addSelfie; it starts as an empty string,
     * so objects from queries that skip the column (getAllSelfiesToDownload, getSelfieByTaskId)
     * report "" rather than null.
     */
    private String local = "";
    /**
     * Filled from the required_text column.
     */
    private String requirements;
    private String createdAt;
    private String updatedAt;

    /**
     * SQLite assigns _id on insert, and created_at and updated_at fall back to CURRENT_TIMESTAMP
     * (UTC text) when an insert leaves them out; status is NOT NULL, so every insert must set it.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS Selfie (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "created_at datetime DEFAULT CURRENT_TIMESTAMP," +
            "updated_at datetime DEFAULT CURRENT_TIMESTAMP," +
            "photo_URL varchar(80) NULL," +
            "audio_URL varchar(80) NULL," +
            "video_URL varchar(80) NULL," +
            "desc varchar(512) NULL," +
            "latitude decimal(10,8) DEFAULT 0.0," +
            "longitude decimal(11,8) DEFAULT 0.0," +
            "status varchar(64) NOT NULL," +
            "transID int(11) NULL," +
            "parseID varchar(10) NULL," +
            "orientation int(11) NULL," +
            "position int(11) NULL," +
            "image blob NULL," +
            "title text NULL," +
            "required_text text NULL," +
            "selfie_task int NULL," +
            "selfieID int NULL," +
            "recordId int NULL," +
            "ordering int NULL," +
            "local string NULL," +
            "reward_amount decimal(10,2) NULL" +
            ");";

    // Marks the task as not taken again once its selfie is deleted
    private static final String CREATE_TRIGGER =
            "CREATE TRIGGER aft_update AFTER UPDATE ON Selfie WHEN new.status = 'deleted'\n" +
            "BEGIN\n" +
            "UPDATE SelfieTask set updated_at=CURRENT_TIMESTAMP, selfie_taken = 0 WHERE taskID = new.selfie_task;\n" +
            "END;";

    // Mirrors status changes of a selfie into the gallery
    private static final String CREATE_GALLERY_TRIGGER =
            "CREATE TRIGGER selfie_update_gallery AFTER UPDATE ON Selfie WHEN new.status <> 'deleted'\n" +
            "BEGIN\n" +
            "UPDATE Gallery set updated_at=CURRENT_TIMESTAMP, status=new.status, flagged=new.status WHERE selfie_task = new.selfie_task;\n" +
            "END;";

    // Only one selfie per task and ordering
    private static final String ADD_CONSTRAINT =
            "CREATE UNIQUE INDEX IF NOT EXISTS UniqueSelfieOrderingSelfieTask ON Selfie (selfie_task, ordering);";

    /**
     * IF NOT EXISTS makes repeated calls harmless; the triggers and the unique index are not part
     * of this step.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The statement has no IF NOT EXISTS and no catch, so running it on a database that already
     * has aft_update throws SQLException to the caller; it also needs the Selfie table to exist.
     */
    public static void createTrigger(SQLiteDatabase db) {
        db.execSQL(CREATE_TRIGGER);
    }

    public static void createGalleryTrigger(SQLiteDatabase db) {
        try {
            // Any SQLException is reported to Rollbar and swallowed, so setup goes on without the
            // gallery trigger.
            db.execSQL(CREATE_GALLERY_TRIGGER);
        } catch (SQLException ex){
            Rollbar.reportException(ex, "Trigger", "Gallery trigger failed");
        }
    }

    public static void addUnique(SQLiteDatabase db) {
        try {
            // Building the index fails if existing rows already share a task and ordering; that
            // error is reported and swallowed, leaving the table without the index.
            db.execSQL(ADD_CONSTRAINT);
        } catch (SQLException ex) {
            Rollbar.reportException(ex, "Unqiue constraint", "Selfie constraint failed");
        }
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored. In SQLite, dropping the table also drops its triggers
        // and index, so onCreate and all three extra setup steps must run again before any query
        // here.
        db.execSQL("DROP TABLE IF EXISTS Selfie");
    }

    public static List<Selfie> getAllSelfies() {
        List<Selfie> selfies = new ArrayList<>();
        String ALL_SELFIES = "SELECT * FROM Selfie;";
        // rawQuery runs outside the try, so a failing query throws to the caller. An error while
        // reading rows is only logged, and the rows read so far are returned.
        Cursor cursor = DataBaseHelper.getDatabase().rawQuery(ALL_SELFIES, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    // _id, coordinates and timestamps are not copied, so those fields stay null.
                    Selfie selfie = new Selfie();
                    selfie.setImage(cursor.getBlob(cursor.getColumnIndex("image")));
                    selfie.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    selfie.setSelfieRequirements(cursor.getString(cursor.getColumnIndex("required_text")));
                    selfie.setReward(cursor.getDouble(cursor.getColumnIndex("reward_amount")));
                    selfie.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    selfie.setSelfieTaskId(cursor.getInt(cursor.getColumnIndex("selfie_task")));
                    selfie.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_URL")));
                    selfie.setSelfieOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
                    selfie.setLocal(cursor.getString(cursor.getColumnIndex("local")));
                    selfies.add(selfie);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("Selfie", "Error while trying to get selfies from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return selfies;
    }

    public static List<Selfie> getAllSelfiesToDownload() {
        List<Selfie> selfies = new ArrayList<>();
        // "local is null" selects rows with no file location; the loop does not read local, so
        // each object keeps the empty-string default.
        String ALL_SELFIES = "SELECT * FROM Selfie WHERE local is null;";
        Cursor cursor = DataBaseHelper.getDatabase().rawQuery(ALL_SELFIES, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    Selfie selfie = new Selfie();
                    selfie.setSelfieId(cursor.getInt(cursor.getColumnIndex("_id")));
                    selfie.setImage(cursor.getBlob(cursor.getColumnIndex("image")));
                    selfie.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    selfie.setSelfieRequirements(cursor.getString(cursor.getColumnIndex("required_text")));
                    selfie.setReward(cursor.getDouble(cursor.getColumnIndex("reward_amount")));
                    selfie.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    selfie.setSelfieTaskId(cursor.getInt(cursor.getColumnIndex("selfie_task")));
                    selfie.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_URL")));
                    selfie.setSelfieOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
                    selfies.add(selfie);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("Selfie", "Error while trying to get selfies from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return selfies;
    }

    public static List<Selfie> getSelfiesNotUploaded() {
        List<Selfie> selfies = new ArrayList<>();
        String ALL_SELFIES_TO_UPDATE = "SELECT * FROM Selfie WHERE status IN (?,?);";
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        // Matches rows whose status is "uploading", the value addSelfie inserts, or "uploaded";
        // any other status is left out.
        Cursor cursor = db.rawQuery(ALL_SELFIES_TO_UPDATE, new String[]{"uploading", "uploaded"});

        try {
            if (cursor.moveToFirst()) {
                do {
                    Selfie selfie = new Selfie();
                    selfie.setLocal(cursor.getString(cursor.getColumnIndex("local")));
                    selfie.setSelfieTaskId(cursor.getInt(cursor.getColumnIndex("selfie_task")));
                    selfie.setSelfieOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
                    selfie.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    selfie.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_URL")));
                    selfies.add(selfie);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("Selfie", "Error while trying to get selfies from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return selfies;
    }

    // Replaces any selfie with the same task and ordering; title and required text come from the task's first description screen
    public static boolean addSelfie(String createdAt, Integer taskId, Double lat,
            Double lon, Integer order, String fileLoc) {

        // Deleting first keeps the unique index on (selfie_task, ordering) from rejecting the
        // insert. The removal is a DELETE, so neither AFTER UPDATE trigger fires.
        List<Integer> duplicates = checkDuplicates(taskId, order);
        if (duplicates.size() != 0) {
            for (int i = 0; i < duplicates.size(); i++) {
                removeSelfieById(duplicates.get(i));
            }
        }

        // The ordering of the task's first description screen is looked up first, then the screen
        // with that ordering gives the title and required text stored with the row.
        Integer firstDScreen = DescriptionScreen.getFirstDescriptionScreen(taskId);
        DescriptionScreen ds = DescriptionScreen.getDescriptionScreenByOrdering(taskId, firstDScreen);
        String title = ds.getScreenTitle();
        String requiredText = ds.getScreenRequiredText();
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        // "uploading" is one of the two statuses getSelfiesNotUploaded selects, so the new row
        // appears there at once.
        final String status = "uploading";

        ContentValues values = new ContentValues();
        // An explicit createdAt replaces the column default, while updated_at keeps
        // CURRENT_TIMESTAMP.
        values.put("created_at", createdAt);
        values.put("status", status);
        values.put("selfie_task", taskId);
        values.put("title", title);
        values.put("required_text", requiredText);
        values.put("latitude", lat);
        values.put("longitude", lon);
        values.put("ordering", order);
        values.put("local", fileLoc);
        // insert reports failure as -1 rather than throwing, so the boolean is true only when
        // SQLite returned a row id.
        long success = db.insert("Selfie", null, values);

        return (success != -1);
    }

    /**
     * Only the first matching row is read, so the list holds zero or one id; with the unique index
     * in place at most one row can match. A null taskId or order throws NullPointerException at
     * toString.
     */
    public static List<Integer> checkDuplicates(Integer taskId, Integer order) {
        List<Integer> duplicates = new ArrayList<>();
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        String DUPLICATE = "SELECT _id FROM Selfie WHERE selfie_task=? AND ordering=?;";
        Cursor cursor = db.rawQuery(DUPLICATE, new String[]{taskId.toString(), order.toString()});

        try {
            if (cursor.moveToFirst()) {
                Integer dup = cursor.getInt(0);
                duplicates.add(dup);
            }
        } catch (Exception e) {
            Log.d("Pending Photos", "Error while trying to get count from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return duplicates;
    }

    public static void deleteByPhoto(String file_loc) {
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        // Removes every row whose local equals the given path; rows with a NULL local never match,
        // because = against NULL is never true in SQL.
        db.delete("Selfie", "local=?", new String[]{file_loc});
    }

    public static Integer getLowestOrdering(Integer taskId) {
        // An aggregate without GROUP BY always returns exactly one row, even when no selfie has
        // this task, so moveToFirst succeeds and the -1 default is kept only if reading that row
        // throws.
        String LOWEST_ORDER = "SELECT MIN(ordering) from Selfie where selfie_task=?;";
        Integer order = -1;
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(LOWEST_ORDER, new String[]{taskId.toString()});

        try {
            if (cursor.moveToFirst()) {
                order = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d("Pending Photos", "Error while trying to get count from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return order;
    }

    /**
     * Returns null when no row has that id; selfieId, coordinates and timestamps are not copied.
     */
    public static Selfie getSelfieById(Integer id) {
        Selfie selfie = null;
        String getImg = "SELECT * FROM Selfie WHERE _id=?;";
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(getImg, new String[]{id.toString()});

        try {
            if (cursor.moveToFirst()) {
                selfie = new Selfie();
                selfie.setImage(cursor.getBlob(cursor.getColumnIndex("image")));
                selfie.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                selfie.setReward(cursor.getDouble(cursor.getColumnIndex("reward_amount")));
                selfie.setSelfieRequirements(cursor.getString(cursor.getColumnIndex("required_text")));
                selfie.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                selfie.setLocal(cursor.getString(cursor.getColumnIndex("local")));
                selfie.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_URL")));
                selfie.setSelfieTaskId(cursor.getInt(cursor.getColumnIndex("selfie_task")));
                selfie.setSelfieOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
            }
        } catch (Exception e) {
            Log.d("Get Selfie", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return selfie;
    }

    /**
     * Unlike getSelfieById this copies created_at and updated_at but not the task id or ordering,
     * which the caller passed in; null means no such row.
     */
    public static Selfie getSelfieByTaskIdAndOrder(Integer taskId, Integer order) {
        Selfie selfie = null;
        String getImg = "SELECT * FROM Selfie WHERE selfie_task=? AND ordering=?;";
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(getImg, new String[]{taskId.toString(), order.toString()});

        try {
            if (cursor.moveToFirst()) {
                selfie = new Selfie();
                selfie.setImage(cursor.getBlob(cursor.getColumnIndex("image")));
                selfie.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                selfie.setReward(cursor.getDouble(cursor.getColumnIndex("reward_amount")));
                selfie.setSelfieRequirements(cursor.getString(cursor.getColumnIndex("required_text")));
                selfie.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                selfie.setLocal(cursor.getString(cursor.getColumnIndex("local")));
                selfie.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_URL")));
                selfie.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                selfie.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
            }
        } catch (Exception e) {
            Log.d("Get Selfie", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return selfie;
    }

    /**
     * The parameters come as (order, taskId), but the selection arguments are built as (taskId,
     * order) to match the WHERE clause. Setting status "deleted" fires aft_update, and any other
     * status fires selfie_update_gallery when that trigger exists.
     */
    public static Boolean updateSelfieStatusByTaskIdAndOrdering(Integer order, Integer taskId, String status) {
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        // The pattern matches the text form of CURRENT_TIMESTAMP, but SimpleDateFormat uses the
        // device's default time zone, while the column default is UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = new Date();
        ContentValues cv = new ContentValues();
        cv.put("updated_at", sdf.format(date));
        cv.put("status", status);

        // update returns the number of changed rows, so the result is true when at least one row
        // matched.
        long success = db.update("Selfie", cv, "selfie_task=? AND ordering=?", new String[]{taskId.toString(), order.toString()});
        return (success > 0);
    }


    /**
     * Same update as updateSelfieStatusByTaskIdAndOrdering, with photo_URL written as well; a null
     * url stores NULL in that column.
     */
    public static Boolean updateSelfieStatusAndUrlByTaskIdAndOrdering(Integer order, Integer taskId, String status, String url ) {
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = new Date();
        ContentValues cv = new ContentValues();
        cv.put("updated_at", sdf.format(date));
        cv.put("status", status);
        cv.put("photo_URL", url);

        long success = db.update("Selfie", cv, "selfie_task=? AND ordering=?", new String[]{taskId.toString(), order.toString()});
        return (success > 0);
    }


    public static void removeSelfieByTaskId(Integer taskId) {
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        String DELETE_TASK_RELATED_SELFIES = "DELETE from Selfie WHERE selfie_task=?";
        // Deletes every row of the task; as a DELETE it fires neither AFTER UPDATE trigger, so
        // SelfieTask and Gallery are not changed.
        db.execSQL(DELETE_TASK_RELATED_SELFIES, new String[]{taskId.toString()});
    }

    public static void removeSelfieById(Integer id) {
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        String DELETE_SELFIE = "DELETE from Selfie WHERE _id=?";
        // An id with no row deletes nothing and raises no error.
        db.execSQL(DELETE_SELFIE, new String[]{id.toString()});
    }

    /**
     * Copies the id, ordering, coordinates and creation time (into takenAt) of each row for the
     * task; the list is empty when the task has none.
     */
    public static List<Selfie> getSelfieByTaskId(Integer taskId) {
        List<Selfie> selfies = new ArrayList<>();
        String ALL_TASK_SELFIES = "SELECT * FROM Selfie where selfie_task=?;";
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(ALL_TASK_SELFIES, new String[]{taskId.toString()});

        try {
            if (cursor.moveToFirst()) {
                do {
                    Selfie selfie = new Selfie();
                    selfie.setSelfieId(cursor.getInt(cursor.getColumnIndex("_id")));
                    selfie.setSelfieOrdering(cursor.getInt(cursor.getColumnIndex("ordering")));
                    selfie.setSelfieLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
                    selfie.setSelfieLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
                    selfie.setSelfieTakenAt(cursor.getString(cursor.getColumnIndex("created_at")));
                    selfies.add(selfie);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("Selfie", "Error while trying to get selfies from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return selfies;
    }

    public static String getProfileImg() {
        String profile_pic = null;
        String getProfile = "SELECT * FROM Selfie WHERE title=?;";
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        // Matches rows whose title is exactly "Your profile shot!" and returns the first one's
        // local path, or null when none matches; with several matches and no ORDER BY, which one
        // comes first is not fixed.
        Cursor cursor = db.rawQuery(getProfile, new String[]{"Your profile shot!"});

        try {
            if (cursor.moveToFirst()) {
                profile_pic = cursor.getString(cursor.getColumnIndex("local"));
            }
        } catch (Exception e) {
            Log.d("Profile Image", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return profile_pic;
    }

    public static Integer getNumPendingPhotos() {
        String PENDING_PHOTOS = "SELECT * from Selfie where status=?;";
        Integer numPending = -1;
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        // Rows are counted with getCount over all columns of rows with status "pending"; -1 is
        // returned only if getCount throws.
        Cursor cursor = db.rawQuery(PENDING_PHOTOS, new String[]{"pending"});

        try {
            numPending = cursor.getCount();
        } catch (Exception e) {
            Log.d("Pending Photos", "Error while trying to get count from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return numPending;
    }

    public byte[] getImage() {
        return this.image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Double getReward() {
        return this.reward;
    }

    public void setReward(Double reward) {
        this.reward = reward;
    }

    /**
     * taskId is filled from the selfie_task column.
     */
    public Integer getSelfieTaskId() {
        return this.taskId;
    }

    public void setSelfieTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public Integer getSelfieId() { return this.selfieId; }

    public void setSelfieId(Integer id) { this.selfieId = id; }

    public String getSelfieTakenAt() {
        return this.takenAt;
    }

    public void setSelfieTakenAt(String takenAt) {
        this.takenAt = takenAt;
    }

    public Float getSelfieLatitude() {
        return this.latitude;
    }

    public void setSelfieLatitude(Float lat) {
        this.latitude = lat;
    }

    public Float getSelfieLongitude() {
        return this.longitude;
    }

    public void setSelfieLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Integer getSelfieOrdering() {
        return this.ordering;
    }

    public void setSelfieOrdering(Integer ordering) {
        this.ordering = ordering;
    }

    public void setSelfieRequirements(String requirements) {this.requirements = requirements;}

    public String getSelfieRequirements() {return this.requirements;}

    /**
     * Overwrites the empty-string default, including with null when the column is NULL.
     */
    public void setLocal(String local) {this.local = local;}

    public String getLocal() {return this.local;}

    public void setPhotoUrl(String url) {this.url = url;}

    public String getPhotoUrl() {return this.url;}

    public String getUpdatedAt() {return this.updatedAt;}

    public void setUpdatedAt(String updatedAt) {this.updatedAt = updatedAt;}

    public String getCreatedAt() {return this.createdAt;}

    public void setCreatedAt(String createdAt) {this.createdAt = createdAt;}

    /**
     * Converts a Bitmap into JPEG bytes in a form that can go into a blob column such as image.
     */
    public static class DbBitmapUtility {

        public static byte[] getBytes(Bitmap bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 0 is the lowest JPEG quality and gives the smallest output; a null bitmap
            // throws NullPointerException.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream);
            // ByteArrayOutputStream holds no system resource, so it is not closed.
            return stream.toByteArray();
        }
    }


}

/*
 * Stores gallery tiles in a local SQLite table called Gallery and reads them back. Tiles are
 * copied in from Selfie records: addToGallery takes one task and order, and populateGallery takes
 * every selfie through addToLocalGallery. Both run isSelfieNotInGallery first, so a title or file
 * path is never stored twice. getSelfiesFromStatus returns the newest 21 locally stored tiles for
 * one status. getSelfiesToDelete lists the file paths of the rows just past that window, which can
 * then be passed to deleteByPhoto. A non-null flagged column marks a tile as unseen: checkBadge
 * counts those rows and updateUnbadgeByTaskId clears them.
 */
package com.valrirel.pysandroid.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Table for the gallery according to tiles in the gallery page
 */
public class Gallery {

    /**
     * Holds the row's selfie_task value, not galleryID, because getSelfiesFromStatus fills it
     * through setGalleryTaskId.
     */
    private Integer id;
    private String galleryStatus;
    private String galleryTitle;
    private String galleryUpdatedAt;

    /**
     * local defaults to 0 and only rows with local = 1 are listed or returned for deletion.
     * created_at defaults to the insert time, which sets the newest-first order when a caller does
     * not supply it.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + "Gallery" + " (galleryID INTEGER PRIMARY KEY AUTOINCREMENT,created_at datetime DEFAULT CURRENT_TIMESTAMP,updated_at datetime DEFAULT CURRENT_TIMESTAMP,selfie_task int NULL,"
            + "ordering int NULL,status text NULL,title text NULL,image blob NULL,required_text text NULL,reward_amount decimal(10,2) NULL,url text NULL,url_type text NULL,flagged text NULL,file_loc text NULL,local int DEFAULT 0);";
    private String galleryRequiredText;
    private Double galleryRewardAmount;
    private String galleryUrl;
    private String galleryUrlType;
    private byte[] galleryImage;
    private Integer galleryLocal;
    /**
     * A non-null value makes GridViewAdapter show the badge on this tile.
     */
    private String galleryFlag = null;
    /**
     * Starts as an empty string, but getSelfiesFromStatus replaces it with the stored column,
     * which can be null.
     */
    private String galleryFileLoc="";

    public Gallery() {
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "Gallery");
    }

    /**
     * Reads only rows with local = 1 and the given status, newest created_at first and capped at
     * 21 rows. If reading a row throws, the error is logged and the tiles built so far are
     * returned, so the list can be shorter than the table.
     */
    public static List<Gallery> getSelfiesFromStatus(String status) {
        List<Gallery> galleries = new ArrayList<>();
        String gall = "SELECT * FROM " + "Gallery" + " WHERE local = 1 AND status=? ORDER BY datetime(\"created_at\") DESC LIMIT 21;";
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor c = db.rawQuery(gall, new String[]{status});
        try {
            if (c.moveToFirst()) {
                do {
                    Gallery gallery = new Gallery();
                    // getColumnIndex looks each column up by name, so changing the column order in
                    // CREATE_TABLE does not break this mapping.
                    gallery.setGalleryTaskId(c.getInt(c.getColumnIndex("selfie_task")));
                    gallery.setGalleryImage(c.getBlob(c.getColumnIndex("image")));
                    gallery.setGalleryStatus(c.getString(c.getColumnIndex("status")));
                    gallery.setGalleryTitle(c.getString(c.getColumnIndex("title")));
                    gallery.setGalleryRequiredText(c.getString(c.getColumnIndex("required_text")));
                    gallery.setGalleryReward(c.getDouble(c.getColumnIndex("reward_amount")));
                    gallery.setGalleryUrl(c.getString(c.getColumnIndex("url")));
                    gallery.setGalleryFlag(c.getString(c.getColumnIndex("flagged")));
                    gallery.setGalleryUrlType(c.getString(c.getColumnIndex("url_type")));
                    gallery.setGalleryFileLoc(c.getString(c.getColumnIndex("file_loc")));
                    gallery.setGalleryLocal(c.getInt(c.getColumnIndex("local")));
                    gallery.setGalleryUpdatedAt(c.getString(c.getColumnIndex("updated_at")));
                    galleries.add(gallery);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d("Gallery","Error while trying to get Gallery from database");
        } finally {
            // The cursor is closed on both the normal path and the error path, so no query leaves
            // it open.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return galleries;
    }

    /**
     * Joins the pending, accepted and rejected results in that order, giving at most 15 paths.
     * Other statuses are never included. photoR is a list created just for this call, so adding to
     * it changes no other list.
     */
    public static List<String> getSelfiesToDelete(){
        List<String> photoR = getSelfiesToDeleteStatus("pending");
        List<String> photoY = getSelfiesToDeleteStatus("accepted");
        List<String> photoN = getSelfiesToDeleteStatus("rejected");
        photoR.addAll(photoY);
        photoR.addAll(photoN);
        return photoR;
    }

    /**
     * Uses the same filter and order as getSelfiesFromStatus but skips its 21 rows and takes the
     * next five. For example, with 30 matching rows it returns the 22nd to 26th newest, which are
     * the ones not on screen.
     */
    public static List<String> getSelfiesToDeleteStatus(String status) {
        List<String> photos = new ArrayList<>();
        String gall = "SELECT file_loc FROM " + "Gallery" + " WHERE local = 1 AND status=? ORDER BY datetime(\"created_at\") DESC LIMIT 5 OFFSET 21;";
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor c = db.rawQuery(gall, new String[]{status});
        try {
            if (c.moveToFirst()) {
                do {
                    String photo = c.getString(0);
                    photos.add(photo);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d("Gallery","Error while trying to get gallery from database");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return photos;
    }

    /**
     * Deletes every Gallery row whose file_loc equals the path, so several rows sharing one path
     * all go.
     */
    public static void deleteByPhoto(String fileloc){
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        db.delete("Gallery","file_loc=?",new String[]{fileloc});
    }

    /**
     * Returns false when no selfie matches the task and order, when the selfie is already in the
     * gallery, or when the insert fails with -1.
     */
    public static boolean addToGallery(Integer taskId, Integer order) {
        boolean success = true;
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        ContentValues values = new ContentValues();
        Selfie selfie = Selfie.getSelfieByTaskIdAndOrder(taskId, order);
        if (selfie != null && isSelfieNotInGallery(selfie)) {
            values.put("image", selfie.getImage());
            values.put("status", selfie.getStatus());
            values.put("title", selfie.getTitle());
            values.put("selfie_task", taskId);
            values.put("ordering", order);
            // Copying the status into flagged makes the new row non-null there, so it counts in
            // checkBadge until updateUnbadgeByTaskId clears it.
            values.put("flagged", selfie.getStatus());
            values.put("created_at", selfie.getCreatedAt());
            values.put("updated_at", selfie.getUpdatedAt());
            values.put("required_text", selfie.getSelfieRequirements());
            values.put("reward_amount", SelfieTask.getRewardByTaskId(taskId));
            String localstorage =selfie.getLocal();
            values.put("file_loc", localstorage);
            // local follows the file path: no path gives 0, which keeps the row out of
            // getSelfiesFromStatus and getSelfiesToDeleteStatus.
            if (localstorage == null){
                values.put("local",0);
            }else{
                values.put("local",1);
            }
            long insertId = db.insert("Gallery", null, values);
            if (insertId == -1) {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }
    // Gallery tab notifications
    public static Integer checkBadge(){
        String query = "SELECT * FROM " + "Gallery" + " WHERE flagged is not null;";
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor c = db.rawQuery(query,null);
        Integer count = -1;
        try{
            count = c.getCount();
        }catch (Exception e) {
            Log.d("Pending Photos","Error while trying to get count from database");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Sets flagged to NULL on every row of the task, which removes those rows from the checkBadge
     * count.
     */
    public static Boolean updateUnbadgeByTaskId(Integer taskID) {
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        ContentValues cv = new ContentValues();
        cv.putNull("flagged");
        long touched = db.update("Gallery", cv, "selfie_task=?", new String[]{taskID.toString()});
        return (touched != -1);
    }

    /**
     * Duplicates are filtered inside addToLocalGallery, so running this again inserts only selfies
     * not yet present.
     */
    public static void populateGallery(){
        List<Selfie> selfies = Selfie.getAllSelfies();
        for (int i = 0; i < selfies.size(); i++) {
            Selfie selfie = selfies.get(i);
            addToLocalGallery(selfie);
        }
    }
    /**
     * Returns true only when no row matches. Without a local path the trimmed title alone is
     * checked; with a path, a row matching either the path or the trimmed title counts as present.
     */
    public static boolean isSelfieNotInGallery(Selfie selfie) {
        SQLiteDatabase db = DataBaseHelper.getDatabase();
        if (selfie.getLocal() == null) { // no local path to match: the title alone
            return DatabaseUtils.queryNumEntries(db, "Gallery", "title=?", new String[] {selfie.getTitle().trim()}) <= 0;
        }
        return DatabaseUtils.queryNumEntries(db, "Gallery", "file_loc=? OR title=?", new String[] {selfie.getLocal(), selfie.getTitle().trim()}) <= 0;
    }

    /**
     * Unlike addToGallery, this stores no image and no created_at, and it leaves flagged null, so
     * the new tile adds no badge. The reward is taken from the selfie itself.
     */
    public static Boolean addToLocalGallery(Selfie selfie) {
        Boolean success = true;
        if (isSelfieNotInGallery(selfie)) {
            SQLiteDatabase db = DataBaseHelper.writeDatabase();
            ContentValues values = new ContentValues();
            String title = selfie.getTitle();
            // The stored title is trimmed, which matches the trimmed title that
            // isSelfieNotInGallery compares against.
            title = title.trim();
            selfie.getPhotoUrl();
            String status = selfie.getStatus();
            values.put("status", status);
            values.put("title", title);
            values.put("required_text", selfie.getSelfieRequirements());
            values.put("reward_amount", selfie.getReward());
            values.put("selfie_task", selfie.getSelfieTaskId());
            values.put("ordering", selfie.getSelfieOrdering());
            String localstorage =selfie.getLocal();
            if (localstorage == null){
                values.put("local",0);
            }else{
                values.put("local",1);
                values.put("file_loc",selfie.getLocal());
            }
            long insertId = db.insert("Gallery", null, values);
            if (insertId == -1) {
                success = false;
            }
        } else {
            Log.d("Gallery", "trying to add duplicate!");
            success =false;
        }
        return success;
    }

    /**
     * Downloads src over HTTP on the calling thread and decodes the response. It returns null when
     * an IOException occurs, and decodeStream also returns null when the bytes are not an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
            return bitmap;
        }
    }

    private void setGalleryTaskId(Integer id) {
        this.id = id;
    }

    public Integer getGalleryTaskId() {
        return id;
    }

    private void setGalleryStatus(String status) {
        this.galleryStatus = status;
    }

    public String getGalleryStatus() {
        return galleryStatus;
    }

    private void setGalleryTitle(String title) {
        this.galleryTitle = title;
    }

    public String getGalleryTitle() {
        return galleryTitle;
    }

    private void setGalleryUpdatedAt(String updatedAt) {
        this.galleryUpdatedAt = updatedAt;
    }

    public String getGalleryUpdatedAt() {
        return galleryUpdatedAt;
    }

    private void setGalleryRequiredText(String requiredText) {
        this.galleryRequiredText = requiredText;
    }

    public String getGalleryRequiredText() {
        return galleryRequiredText;
    }

    private void setGalleryReward(Double reward) {
        this.galleryRewardAmount = reward;
    }

    public Double getGalleryRewardAmount() {
        return galleryRewardAmount;
    }

    private void setGalleryUrl(String url) {
        this.galleryUrl = url;
    }

    public String getGalleryUrl() {
        return galleryUrl;
    }

    private void setGalleryUrlType(String urlType) {
        this.galleryUrlType = urlType;
    }

    public String getGalleryUrlType() {
        return galleryUrlType;
    }

    private void setGalleryLocal(Integer local) {
        this.galleryLocal = local;
    }

    public Integer getGalleryLocal() {
        return galleryLocal;
    }

    public byte[] getGalleryImage() {
        return galleryImage;
    }

    public void setGalleryImage(byte[] galleryImageUrl) {
        this.galleryImage = galleryImageUrl;
    }

    public String getGalleryFlag() {
        return galleryFlag;
    }

    public void setGalleryFlag(String galleryFlag) {
        this.galleryFlag = galleryFlag;
    }

    public String getGalleryFileLoc() {
        return galleryFileLoc;
    }

    public void setGalleryFileLoc(String loc) {
        this.galleryFileLoc = loc;
    }
}

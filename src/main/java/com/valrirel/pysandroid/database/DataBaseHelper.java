/*
 * Opens the app's single SQLite file and builds or rebuilds its schema by handing each table step
 * to the model classes in a fixed order. Callers first obtain the shared instance through
 * getInstance or initDatabase. After that, the static getDatabase and writeDatabase hand out
 * lazily cached read and write handles that the models use for every query.
 */
package com.valrirel.pysandroid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valrirel.pysandroid.database.models.AppDBRevision;
import com.valrirel.pysandroid.database.models.CameraScreen;
import com.valrirel.pysandroid.database.models.Cashout;
import com.valrirel.pysandroid.database.models.DescriptionScreen;
import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.database.models.ModalScreen;
import com.valrirel.pysandroid.database.models.QuestionScreen;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.database.models.SurveyAnswer;
import com.valrirel.pysandroid.database.models.UploadScreen;
import com.valrirel.pysandroid.database.models.UserBalances;

public class DataBaseHelper extends SQLiteOpenHelper {
    public static Context myContext = null;
    public static final String DB_NAME = "pys_aws.db";

    private static DataBaseHelper myDbHelper;

    /**
     * Synchronized so that concurrent first calls create only one helper. The application context
     * is stored rather than the caller's own context, so the singleton does not hold on to a
     * short-lived one.
     */
    public synchronized static DataBaseHelper getInstance(Context context) {
        if (myDbHelper == null) {
            initDatabase(context.getApplicationContext());
        }

        return myDbHelper;
    }

    // Change DB version if schema is updated
    private static final int DB_VERSION = 1;
    private SQLiteDatabase myDataBase;

    /**
     * Each handle is cached once per process; later calls reuse the same handle instead of asking
     * the helper again.
     */
    private static SQLiteDatabase myWriteDB = null, myReadDB = null;

    private DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        myContext = context;
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        AppDBRevision.onCreate(database);
        CameraScreen.onCreate(database);
        Cashout.onCreate(database);
        DescriptionScreen.onCreate(database);
        Gallery.onCreate(database);
        ModalScreen.onCreate(database);
        QuestionScreen.onCreate(database);
        Selfie.onCreate(database);
        SelfieTask.onCreate(database);
        SurveyAnswer.onCreate(database);
        UserBalances.onCreate(database);
        UploadScreen.onCreate(database);

        Selfie.createTrigger(database);
        Selfie.createGalleryTrigger(database);
        Selfie.addUnique(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(DataBaseHelper.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion + ", which will destroy all old data");
        AppDBRevision.onUpgrade(database, oldVersion, newVersion);
        CameraScreen.onUpgrade(database, oldVersion, newVersion);
        Cashout.onUpgrade(database, oldVersion, newVersion);
        DescriptionScreen.onUpgrade(database, oldVersion, newVersion);
        Gallery.onUpgrade(database, oldVersion, newVersion);
        ModalScreen.onUpgrade(database, oldVersion, newVersion);
        QuestionScreen.onUpgrade(database, oldVersion, newVersion);
        Selfie.onUpgrade(database, oldVersion, newVersion);
        SelfieTask.onUpgrade(database, oldVersion, newVersion);
        SurveyAnswer.onUpgrade(database, oldVersion, newVersion);
        UserBalances.onUpgrade(database, oldVersion, newVersion);
        UploadScreen.onUpgrade(database, oldVersion, newVersion);

        onCreate(database);
    }

    /**
     * Requires getInstance or initDatabase to have run first, because myDbHelper is read here
     * without a null check.
     */
    public static SQLiteDatabase getDatabase() {
        if (myReadDB == null) {
            myReadDB = myDbHelper.getReadableDatabase();
        }

        return myReadDB;
    }

    public static SQLiteDatabase writeDatabase() {
        if (myWriteDB == null) {
            myWriteDB = myDbHelper.getWritableDatabase();
        }

        return myWriteDB;
    }

    /**
     * Unlike getInstance, this replaces any existing helper unconditionally; handles already
     * cached in myReadDB and myWriteDB stay as they were.
     */
    public static void initDatabase(Context context) {
        myDbHelper = new DataBaseHelper(context.getApplicationContext());
    }
}

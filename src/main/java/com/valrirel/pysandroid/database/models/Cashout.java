/*
 * Maps rows of the SQLite Cashout table to Cashout objects and inserts new rows. Every static
 * method gets its database from DataBaseHelper: the reads walk a cursor and fill fresh instances
 * through private setters, so instances come only from those queries, while addCashout writes one
 * row with a fixed amount. onCreate and onUpgrade apply the table schema. Each read closes its
 * cursor before returning. Instances keep the amount both as a number and as currency text.
 */
package com.valrirel.pysandroid.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cashout table for storage of cashouts within the database. A cashout record contains details of
 * one cashout in the table.
 */

public class Cashout {
    /**
     * Currency text made from cashout_amount; setCashoutAmount sets both together, so they always
     * describe the same value.
     */
    private String amount;
    private String status;
    /**
     * Holds the full updated_at value as read; getReq_date trims it to the date.
     */
    private String req_date;
    /**
     * Holds the response column of the row.
     */
    private String desc;
    /**
     * Only getCashoutById fills this, so objects from getAllCashouts return null from
     * getCashoutID.
     */
    private Integer cashoutID;
    private Double cashout_amount;

    public static Boolean open = true;

    // Create database table call
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS Cashout (cashoutID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    // unique key for cashout
                    "created_at datetime DEFAULT CURRENT_TIMESTAMP," +
                    // timestamp for cashout creation
                    "updated_at datetime DEFAULT CURRENT_TIMESTAMP," +
                    // timestamp for cashout update
                    "amount decimal(6,2) DEFAULT 0.0," +
                    // amount for the cashout.
                    "status Var NULL," +
                    // string representing the status of the cashout.
                    "response text NULL" +
                    // string with response information.
            ");";

    // Creating the database table call
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }


    // If the table version if upgraded.
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only drops the table; this method does not run CREATE_TABLE again.
        db.execSQL("DROP TABLE IF EXISTS Cashout");
    }

    /**
     * Static queries for the class
     */
    public static List<Cashout> getAllCashouts() {
        List<Cashout> cashouts = new ArrayList<Cashout>();
        // datetime() parses the stored text, so rows sort by time, newest first. addCashout writes
        // the "yyyy-MM-dd HH:mm:ss" form, which datetime() can read.
        String ALL_CASHOUTS = "SELECT * FROM Cashout ORDER BY datetime(\"updated_at\") DESC";

        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(ALL_CASHOUTS, null);
        try {
            // looping through all rows and adding them to the list
            if (cursor.moveToFirst()) {
                do {
                    Cashout cashout = new Cashout();
                    cashout.setCashoutDesc(cursor.getString(cursor.getColumnIndex("response")));
                    cashout.setCashoutDate(cursor.getString(cursor.getColumnIndex("updated_at")));
                    cashout.setCashoutStatus(cursor.getString(cursor.getColumnIndex("status")));
                    cashout.setCashoutAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                    cashouts.add(cashout);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An error partway through is only logged, and the rows read before it stay in the
            // returned list.
            Log.d("Cashouts", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return cashouts;
    }

    public static Double getCashoutSum(){
        // An aggregate without GROUP BY always yields one row, even on an empty table, where the
        // sum is NULL.
        String CASHOUT_SUM = "SELECT SUM(amount) FROM Cashout";

        Double sum = 0.0;

        SQLiteDatabase db = DataBaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(CASHOUT_SUM, null);

        if (cursor.moveToFirst()) {
            sum = cursor.getDouble(0);
        }
        if (cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        return sum;
    }

    public static Cashout getCashoutById(long cashoutID){
        String CASHOUT = "SELECT * FROM Cashout WHERE cashoutID=?;";
        Cashout cashout = null;

        SQLiteDatabase db = DataBaseHelper.getDatabase();
        // The long id is bound as text, and SQLite converts it for the comparison with the integer
        // key.
        Cursor cursor = db.rawQuery(CASHOUT, new String[] {String.valueOf(cashoutID)});

        try {
            // cashoutID is the primary key, so at most one row matches. If nothing matches, or an
            // error comes before the first row, null is returned.
            if (cursor.moveToFirst()) {
                do {
                    cashout = new Cashout();
                    cashout.setCashoutID(cursor.getInt(cursor.getColumnIndex("cashoutID")));
                    cashout.setCashoutDesc(cursor.getString(cursor.getColumnIndex("response")));
                    cashout.setCashoutDate(cursor.getString(cursor.getColumnIndex("updated_at")));
                    cashout.setCashoutStatus(cursor.getString(cursor.getColumnIndex("status")));
                    cashout.setCashoutAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("Cashout by ID", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return cashout;
    }
    // Used to add a cashout into the database
    public static long addCashout(String status, String response) {
        SQLiteDatabase db = DataBaseHelper.writeDatabase();
        // Every row inserted here gets 20.00, whatever the arguments are.
        Double amount = 20.00; // default cashout amount
        // Formats in the device's default time zone, while created_at gets SQLite's
        // CURRENT_TIMESTAMP in UTC. The two columns of one row can therefore differ by the zone
        // offset.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

        ContentValues cashout_entry = new ContentValues();
        cashout_entry.put("updated_at", df.format(date));
        cashout_entry.put("amount", amount);
        cashout_entry.put("status", status);
        cashout_entry.put("response", response);

        // Returns the new row's auto-incremented cashoutID, or -1 if the insert fails.
        return db.insert("Cashout", null, cashout_entry);
    }

    /**
     * Accessors for the Cashout class.
     */
    private void setCashoutDesc(String desc) {
        this.desc = desc;
    }

    private void setCashoutDate(String cashoutDate) {
        this.req_date = cashoutDate;
    }

    private void setCashoutAmount(Double amount) {
        // Uses the device's default locale, so 20.0 becomes "$20.00" under a US locale and uses
        // other symbols elsewhere.
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        this.amount = nf.format(amount);
        this.cashout_amount = amount;
    }

    private void setCashoutStatus(String status) {
        this.status = status;
    }

    private void setCashoutID(Integer id) {
        this.cashoutID = id;
    }

    public Integer getCashoutID() {
        return this.cashoutID;
    }

    public String getDesc() {
        return desc;
    }

    public String getReq_date() {
        // Keeps the first ten characters, the "yyyy-MM-dd" part of the stored timestamp. A shorter
        // string throws StringIndexOutOfBoundsException, and a null one throws
        // NullPointerException.
        return req_date.substring(0, 10);
    }

    public String getAmount() {
        return amount;
    }

    /**
     * The unformatted amount, for arithmetic, next to the display text from getAmount.
     */
    public Double getCashout_amount() {
        return cashout_amount;
    }

    public String getStatus() {
        return status;
    }
}

/*
 * Keeps a history of balance snapshots in a SQLite table. updateUserBalance always inserts a new
 * row instead of changing one, and each getter first asks userBalanceLatest for the highest _id,
 * then reads that row, so every read runs two queries and sees the newest snapshot. When no row is
 * found or a query fails, the getters fall back to 0.
 */
package com.valrirel.pysandroid.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;

public class UserBalances
{
    /**
     * SQLite gives decimal(6,2) numeric affinity and does not enforce the precision; the defaults
     * fill any column an insert leaves out.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS UserBalances (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "created_at datetime DEFAULT CURRENT_TIMESTAMP,"
                    + "updated_at datetime DEFAULT CURRENT_TIMESTAMP,"
                    + "referral_total INTEGER DEFAULT 0,"
                    + "pending_balance decimal(6,2) DEFAULT 0.0,"
                    + "approved_balance decimal(6,2) DEFAULT 0.0);";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Drops all balance history; nothing in this method recreates the table.
        database.execSQL("DROP TABLE IF EXISTS UserBalances");
    }

    /**
     * Returns the pending balance of the newest row, or 0.0 when the table is empty, because the
     * id from userBalanceLatest then matches no row.
     */
    public static Double getPendingBalance()
    {
        Integer max = UserBalances.userBalanceLatest();

        // The whole row is selected, and only pending_balance is read from it.
        final String PENDING_BALANCE = "SELECT * from UserBalances WHERE _id=?;";
        Double pending = 0.0;
        SQLiteDatabase database = DataBaseHelper.getDatabase();
        Cursor cursor = database.rawQuery(PENDING_BALANCE, new String[] {max.toString()});
        try
        {
            if (cursor.moveToFirst())
            {
                pending = cursor.getDouble(cursor.getColumnIndex("pending_balance"));
            }
        }
        catch (Exception e)
        {
            Log.d("Pending Balance", "Error while trying to get balance from database");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return pending;
    }

    /**
     * Same lookup as getPendingBalance, reading approved_balance instead; returns 0.0 when no row
     * matches.
     */
    public static Double getApprovedBalance()
    {
        Integer max = UserBalances.userBalanceLatest();

        final String APPROVED_BALANCE = "SELECT * from UserBalances WHERE _id=?;";
        Double approved = 0.0;
        SQLiteDatabase database = DataBaseHelper.getDatabase();
        Cursor cursor = database.rawQuery(APPROVED_BALANCE, new String[] {max.toString()});
        try
        {
            if (cursor.moveToFirst())
            {
                approved = cursor.getDouble(cursor.getColumnIndex("approved_balance"));
            }
        }
        catch (Exception e)
        {
            Log.d("Approved Balance", "Error while trying to get balance from database");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return approved;
    }

    /**
     * Returns referral_total of the newest row, or 0 when no row matches or the read fails.
     */
    public static Integer getReferralTotal()
    {
        Integer max = UserBalances.userBalanceLatest();

        Integer total = 0;
        final String getReferralTotal = "SELECT referral_total FROM UserBalances where _id=?;";
        SQLiteDatabase database = DataBaseHelper.getDatabase();
        Cursor cursor = database.rawQuery(getReferralTotal, new String[] {max.toString()});
        try
        {
            if (cursor.moveToFirst())
            {
                total = cursor.getInt(cursor.getColumnIndex("referral_total"));
            }
        }
        catch (Exception e)
        {
            Log.d("Referral Total", "Error while trying to get referral total from database");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return total;
    }


    /**
     * MAX(_id) always yields one row, even on an empty table, so -1 remains only when the query
     * itself fails; with AUTOINCREMENT ids starting at 1, neither result matches a stored row.
     */
    public static Integer userBalanceLatest()
    {
        Integer latestVersion = -1;
        final String LATEST = "SELECT MAX(_id) FROM UserBalances;";
        Cursor cursor = DataBaseHelper.getDatabase().rawQuery(LATEST, null);
        try
        {
            if (cursor.moveToFirst())
            {
                latestVersion = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            Log.d("Latest Revision", "Error while trying to get last record id from database");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return latestVersion;
    }

    /**
     * Appends a new snapshot and leaves earlier rows in place; returns false when insert reports
     * -1.
     */
    public static boolean updateUserBalance(Double pendingBalance, Double approvedBalance, Double netBalance, Integer total)
    {
        SQLiteDatabase database = DataBaseHelper.writeDatabase();
        ContentValues values = new ContentValues();

        values.put("pending_balance", pendingBalance);
        values.put("approved_balance", approvedBalance);
        values.put("referral_total", total);
        // With AUTOINCREMENT, the new row gets the highest _id, so the getters read it from now
        // on.
        long ID = database.insert("UserBalances", null, values);
        if (ID == -1)
            return false;
        return true;
    }

}

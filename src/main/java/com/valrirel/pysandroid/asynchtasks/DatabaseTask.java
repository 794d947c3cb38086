/*
 * Applies the server's initial-download reply to the device on a background thread, then notifies
 * a DatabaseCallback. initialDownload stores the profile fields in shared preferences. It then
 * runs each entry of sql_statements as its own all-or-nothing SQLite transaction, and finally
 * stores balances and revisions. The stored macro and micro revisions are set only when every SQL
 * group commits. The callback fires in onPostExecute whatever happened, because initialDownload
 * catches and reports all exceptions.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.valrirel.pysandroid.database.DataBaseHelper;
import com.valrirel.pysandroid.database.models.UserBalances;
import com.valrirel.pysandroid.interfaces.DatabaseCallback;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseTask extends AsyncTask<String, Void, String> {

    /**
     * Told on the UI thread once the background work ends, whether it succeeded or failed.
     */
    private DatabaseCallback m_cb;

    public DatabaseTask(DatabaseCallback cb) {
        super();
        m_cb = cb;
    }

    @Override
    protected String doInBackground(String... serverResponse) {
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        // Only the first argument is read, so execute must be given the response string as its
        // first parameter.
        initialDownload(serverResponse[0]);
        return null;
    }


    @Override
    protected void onPostExecute(String s) {
            // Runs even after a failed download, so the callback alone does not show success.
            m_cb.databaseComplete();
    }

    /*
        Stores the profile data and balances from the initial download response
        and executes the SQL statements it contains.
    */
    private static void initialDownload(String response) {

        try {
            // Keys are read in order, and a missing one throws before anything later is stored.
            // For example, a missing pay_account leaves the preferences, SQL and balances all
            // unwritten.
            JSONObject jObj = new JSONObject(response);

            Integer macroDBVersion = jObj.getInt("macroDBVersion");
            Integer microDBVersion = jObj.getInt("microDBVersion");
            Integer appDBVersion   = jObj.getInt("appDBVersion");
            String username = jObj.getString("username");
            String referral_code = jObj.getString("referral_url");

            //---------PYS User Balance and Feed Data------------
            Double netBalance         = jObj.getDouble("netBalance");
            Double acceptedBalance    = jObj.getDouble("acceptedBalance");
            Double pendingBalance     = jObj.getDouble("pendingBalance");
            Integer numReferrals      = jObj.getInt("numReferrals");

            //---------Profile Data------------------------------
            String profile_complete = jObj.getString("profile_status");
            String name = jObj.getString("profile_name");
            String picture = jObj.getString("profile_image");
            String city = jObj.getString("user_location");
            String pay_account = jObj.getString("pay_account");
            String dob = jObj.getString("user_birthdate");

            Shared_Preferences.setFullName(name);
            Shared_Preferences.setProfileLocation(city);
            Shared_Preferences.setProfileDob(dob);
            Shared_Preferences.setProfileComplete(profile_complete);
            Shared_Preferences.setReferralCode(referral_code);
            Shared_Preferences.setPayAccount(pay_account);

            //---------SQL SYNCH---------------------------------
            JSONArray setupSQL = jObj.getJSONArray("sql_statements");
            // Set if any group fails to commit. It stays set for the rest of the loop, so it gates
            // the revision update below.
            boolean failed = false;

            for (int i = 0; i < setupSQL.length(); i++) {
                // Every entry must carry revisionID, revision_type, table and statement, or the
                // JSONException ends the whole download.
                JSONObject obj = setupSQL.getJSONObject(i);
                Integer revisionID = obj.getInt("revisionID");
                String revisionType = obj.getString("revision_type");
                String table = obj.getString("table");
                String statement = obj.getString("statement");

                // split sql statements into readable chunks
                String[] sqlArr = statement.split(";");
                Integer sqlArrSize = sqlArr.length;
                Integer inserts = 0; //check how many  inserts happened to compare to the number in the array

                // create the sql insert statements and insert them, all or none of them
                SQLiteDatabase db = DataBaseHelper.writeDatabase();
                db.beginTransaction();
                for(String preparedStmt: sqlArr) {
                    preparedStmt += ";";
                    try {
                        db.execSQL(preparedStmt);
                        inserts++;
                    } catch (SQLException e) {
                        // The first failing statement ends this group; the statements after it are
                        // not tried.
                        Log.v("Inserts failed", "Inserted:" + inserts.toString() + ". Actual:" +sqlArrSize.toString());
                        break;
                    }

                }
                //if there were a couple insert failures
                if (inserts.equals(sqlArrSize)){
                    // Only a group in which every piece ran is marked successful. Otherwise
                    // endTransaction rolls back the whole group, including pieces that had already
                    // run.
                    db.setTransactionSuccessful();
                } else {
                    failed = true;
                    Log.v("Inserts failed", "Inserted:" + inserts.toString() + ". Actual:" +sqlArrSize.toString());
                }
                db.endTransaction();

            }
            // the versions are current only when every group went in
            if (!failed) {
                Shared_Preferences.setMacroDbRevision(macroDBVersion);
                Shared_Preferences.setMicroDbRevision(microDBVersion);
            }

            // Balances, referral code and the app DB revision are stored even when some SQL group
            // failed, as long as parsing got this far.
            UserBalances.updateUserBalance(pendingBalance, acceptedBalance, netBalance, numReferrals);
            Shared_Preferences.setReferralCode(referral_code);
            Shared_Preferences.setAppDbRevision(appDBVersion);

        } catch (Exception e) {
            Rollbar.reportException(e, "critical", "Initial Download Failed");
        }
    }


}

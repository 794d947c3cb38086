/*
 * Keeps the device in step with the server on a background AsyncTask. doInBackground posts the
 * stored username and DB revisions to the sync endpoint, and on a 200 reply passes the body to
 * syncLocalDB. syncLocalDB stores balances, referral code, server build and profile status, then
 * runs any SQL revision groups as separate transactions. onPostExecute then either sends the user
 * to login on 403 or tells MainActivity that the refresh finished. The activity given to the
 * constructor must be a MainActivity for any code other than 403.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.activities.NewLoginActivity;
import com.valrirel.pysandroid.database.DataBaseHelper;
import com.valrirel.pysandroid.database.models.AppDBRevision;
import com.valrirel.pysandroid.database.models.UserBalances;
import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.utilities.APIHelper;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileSyncTask extends AsyncTask<Void, Void, HTTPReturn> {

    private Activity m_ctx;
    private static boolean synchInProgress = false;

    public MobileSyncTask(final Activity ctx) {
        super();
        this.m_ctx = ctx;
    }

    @Override
    protected HTTPReturn doInBackground(Void... params) {
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }

        // The reason sent is always "SYNCH" on this path.
        String json = syncReqData("SYNCH");
        HTTPReturn result = APIHelper.callAPI(He_Man_APIs.SYNC_API, json);
        // Only a 200 reply is parsed; other codes go straight to onPostExecute with the server's
        // response left unapplied.
        if (result.responseCode == 200) {
            syncLocalDB(result.responseString);
        }
        return result;
    }


    @Override
    protected void onPostExecute(HTTPReturn httpReturn) {
        super.onPostExecute(httpReturn);
        switch (httpReturn.responseCode) {

            // A 403 opens the login screen, closes the current activity and clears MainActivity's
            // sync flag, without calling completeRefresh.
            case 403: // Session expired, send the user back to login
                Toast.makeText(this.m_ctx,"Your session has expire, please log in again.", Toast.LENGTH_LONG).show();
                m_ctx.startActivity(new Intent(m_ctx, NewLoginActivity.class));
                m_ctx.finish();
                MainActivity.synchInProgress = false;
                break;
            default:

                // Tell the UI we've completed the sync
                ((MainActivity)m_ctx).completeRefresh();
                break;
        }
    }


    /*
        Builds the sync request body with the username, the local DB revisions
        and the reason for the sync.
    */
    public static String syncReqData(String reason) {
        String json = "";

        String username = Shared_Preferences.getUsername();
        Integer microDBVersion = Shared_Preferences.getMicroDbRevision();
        Integer appDBVersion = Shared_Preferences.getAppDbRevision();
        Integer macroDBVersion = Shared_Preferences.getMacroDbRevision();

        // build jsonObject
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("Username", username);
            jsonObject.accumulate("MicroDBVersion", microDBVersion);
            jsonObject.accumulate("AppDBVersion", appDBVersion);
            jsonObject.accumulate("MacroDBVersion", macroDBVersion);
            jsonObject.accumulate("SyncReason", reason);
            // convert JSONObject to String
            json = jsonObject.toString();

        } catch (JSONException e) {
            Rollbar.reportException(e, "critical", "Can't create json object");
        }

        return json;
    }

    /*
        Applies the sync response: balances, referral code, server app version,
        profile status and the SQL revisions it contains.
    */
    public static void syncLocalDB(String response) {
        Integer appDBVersion_latest = AppDBRevision.getAppDBLatest();
        Integer count = 0;

        try {
            // A missing required key throws before later fields are stored, and the whole sync is
            // then only reported to Rollbar.
            JSONObject jObj = new JSONObject(response);

            //---------PYS DB redundant checking-----------------
            Integer microDBVersion = jObj.getInt("microDBVersion");
            Integer macroDBVersion = jObj.getInt("macroDBVersion");
            Integer appDBVersion = jObj.getInt("appDBVersion");
            String username = jObj.getString("username");
            Integer pys_build = jObj.getInt("pys_build");
            String referral_code = jObj.getString("referral_url");

            //---------PYS User Balance and Feed Data------------
            Double accepted_balance = jObj.getDouble("acceptedBalance");
            Double net_balance = jObj.getDouble("netBalance");
            Double pending = jObj.getDouble("pendingBalance");
            Integer num_ref = jObj.getInt("numReferrals");

            Shared_Preferences.setReferralCode(referral_code);
            UserBalances.updateUserBalance(pending, accepted_balance, net_balance, num_ref);


            //---------Update Server App Version & User Profile Status----------
            Integer current_version = Shared_Preferences.getAppVersionCode();
            // The server build is stored before the comparison, whatever its value.
            Shared_Preferences.setAppVersionCodeFromServer(pys_build);

            // A 0 on either side skips the check. Otherwise the flag is cleared only when the
            // server build is higher: server 42 and app 40 gives false, while 40 against 40 leaves
            // the flag unchanged. Nothing here sets it back to true.
            if (pys_build != 0 && current_version != 0) {
                if (pys_build > current_version) {
                    Shared_Preferences.setLatestPysVersion(false);
                }
            }

            //---------Profile Data------------------------------
            String profile_complete = jObj.getString("profile_status");

            Shared_Preferences.setProfileComplete(profile_complete);

            //---------SQL SYNCH---------------------------------
            JSONArray updateSQL = jObj.optJSONArray("sql_statements");

            // only execute sql if the username matches the app
            if (updateSQL != null && username.equals(Shared_Preferences.getUsername())) {

                // Each entry is its own transaction. A failed group is rolled back and logged, and
                // the loop moves on to the next entry.
                for (int i = 0; i < updateSQL.length(); i++) {
                    JSONObject obj = updateSQL.getJSONObject(i);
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
                    for (String preparedStmt : sqlArr) {
                        preparedStmt += ";";
                        try {
                            db.execSQL(preparedStmt);
                            inserts++;
                        } catch (SQLException e) {
                            break;
                        }
                    }
                    //if there were a couple insert failures
                    if (inserts.equals(sqlArrSize)) {
                        db.setTransactionSuccessful();
                        // After a commit the stored revision becomes the group's revisionID:
                        // "Macro" entries move the macro revision and "Micro" entries the micro
                        // one. Other revision types commit their SQL but change no stored
                        // revision.
                        switch (revisionType) {
                            case "Macro":
                                Shared_Preferences.setMacroDbRevision(revisionID);
                                break;
                            case "Micro":
                                Shared_Preferences.setMicroDbRevision(revisionID);
                                break;
                            default:
                                break;
                        }

                    } else {
                        Log.v("Inserts failed", "Inserted:" + inserts.toString() + ". Actual:" + sqlArrSize.toString());
                    }
                    // endTransaction commits only if setTransactionSuccessful was called for this
                    // group; otherwise it rolls back every piece that ran.
                    db.endTransaction();

                }
            }
        } catch (Exception e) {
            Rollbar.reportException(e, "critical", "unable to sync local db");
        }
    }

}

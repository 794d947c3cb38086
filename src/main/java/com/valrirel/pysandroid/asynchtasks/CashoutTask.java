/*
 * Sends a fixed-amount cashout request for the stored user and applies the server's reply to local
 * state. reqCashoutData builds the JSON body from the stored username and DB revisions.
 * sendCashoutTask posts that body from a background AsyncTask, signed with a bearer token and an
 * HMAC header. On a 200 reply it raises the stored app DB revision and passes the body to
 * updateCashoutDB, which stores profile status and, when the username matches, balances and any
 * accepted cashout. Both updateCashoutDB and onPostExecute write the shared static flag
 * Cashout.open.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import com.valrirel.pysandroid.database.models.AppDBRevision;
import com.valrirel.pysandroid.database.models.Cashout;
import com.valrirel.pysandroid.database.models.UserBalances;
import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.interfaces.DownloadCallback;
import com.valrirel.pysandroid.utilities.APIHelper;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.HmacAuthentication;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CashoutTask {

    /**
     * Every cashout request asks for this fixed amount; no caller can pass a different value.
     */
    public static final Double amount = 20.00;

    /**
     * Returns the request body as a JSON string, or the initial empty string if building it
     * throws. A failure is reported to Rollbar and not rethrown.
     */
    public static String reqCashoutData() {
        String json = "";

        String username = Shared_Preferences.getUsername();
        Integer microDBVersion = Shared_Preferences.getMicroDbRevision();
        Integer appDBVersion = Shared_Preferences.getAppDbRevision();
        Integer macroDBVersion = Shared_Preferences.getMacroDbRevision();

        // build jsonObject
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("microDBVersion", microDBVersion);
            // Sends the revision the app will hold after a successful cashout. For example, a
            // stored revision of 4 is sent as 5, and the 200 branch below then stores 5.
            jsonObject.accumulate("appDBVersion", appDBVersion + 1);
            jsonObject.accumulate("macroDBVersion", macroDBVersion);
            jsonObject.accumulate("username", username);
            jsonObject.accumulate("amount", amount);
            // convert JSONObject to String
            json = jsonObject.toString();

        } catch (Exception e) {
            Rollbar.reportException(e, "critical", "json built failed");
        }

        return json;
    }

    /**
     * Starts the request on an AsyncTask and returns at once. cb.downloadComplete() is called on
     * the UI thread after every attempt, and ctx is used only for the result toasts.
     */
    public static void sendCashoutTask(final DownloadCallback cb, final Context ctx) {
        // Initiate Async task call using an inline override
        new AsyncTask<Void, Void, HTTPReturn>() {
            // Filled in doInBackground only on a 200 reply, so every other outcome returns an
            // empty response string.
            String response = "";

            @Override
            protected HTTPReturn doInBackground(Void... params) {
                // When a debugger is attached, the background thread waits for it before doing any
                // work.
                if (Debug.isDebuggerConnected()) {
                    Debug.waitForDebugger();
                }
                String json = reqCashoutData();
                int responsecode = 0;
                URL final_url = null;
                try {
                    final_url = new URL(He_Man_APIs.CASHOUT_API);

                    HttpURLConnection connection = (HttpURLConnection) final_url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setRequestProperty("x-ssm-key", "mobile");
                    connection.setRequestProperty("Authorization", "Bearer " + Shared_Preferences.getDeviceToken());
                    // The server must build the same string to check the signature. That string is
                    // the method, the content type and the body joined with no separators, so the
                    // body written below must be exactly this json.
                    String canonical = "POST" + "application/json; charset=UTF-8" + json; // method, type and body
                    String hmac = HmacAuthentication.calculateHMAC("<HMAC_SECRET_PLACEHOLDER>", canonical);
                    connection.setRequestProperty("x-ssm-signature", hmac);
                    // getOutputStream opens the connection itself, so the connect() call after the
                    // body is written has no further effect.
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                    writer.write(json);
                    writer.close();
                    connection.connect();
                    String message = connection.getResponseMessage();
                    Log.v("message", message);
                    Map<String, List<String>> map = connection.getHeaderFields();

                    // Prints every response header to standard output for inspection.
                    for (Map.Entry<String, List<String>> entry : map.entrySet())
                    {
                        System.out.println("Key : " + entry.getKey() +
                                " ,Value : " + entry.getValue());
                    }
                    // If an IOException is thrown before this point, responsecode stays 0 and
                    // onPostExecute treats the attempt as a failure.
                    responsecode = connection.getResponseCode();
                    if (responsecode == 200) {
                        // Receive data back from server
                        BufferedInputStream content = new BufferedInputStream(connection.getInputStream());
                        response = APIHelper.convertStreamToString(content);
                        // If we received data the app DB version will increase.
                        Shared_Preferences.setAppDbRevision(Shared_Preferences.getAppDbRevision() + 1);
                        updateCashoutDB(response);
                        content.close();
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Rollbar.reportException(e, "critical", "Unexpected data from server");
                }

                return (new HTTPReturn(responsecode, response));
            }

            @Override
            protected void onPostExecute(HTTPReturn success) {
                // The callback runs before the toast and whatever the response code was.
                cb.downloadComplete();
                if (success.responseCode != 200) Cashout.open = true; // a failed request may be tried again; a 200 keeps what the stored reply set
                switch (success.responseCode) {
                    case 200: // Valid entry
                        Toast.makeText(ctx, "Your cashout has been processed!", Toast.LENGTH_LONG).show();
                        break;
                    default: // Invalid entry
                        Toast.makeText(ctx,"We were unable to process your cashout, please ensure you have a data connection and try again.", Toast.LENGTH_LONG).show();
                        break;
                }

            }
        }.execute(null, null, null);
    }

    /*
        Parses the cashout response: updates profile status and balances, and stores an
        accepted cashout together with its AppDBRevision entry.
    */
    private static void updateCashoutDB(String response) {
        // Every key read below must be present, or the JSONException skips the rest of the update
        // and is only reported. Profile status is stored before the username check, so it is
        // applied even when the username does not match.
        try {
            JSONObject jObj = new JSONObject(response);

            //---------PYS DB redundant checking-----------------
            Integer microDBVersion = jObj.getInt("microDBVersion");
            Integer appDBVersion = jObj.getInt("appDBVersion");
            Integer macroDBVersion = jObj.getInt("macroDBVersion");
            String username = jObj.getString("username");

            //---------PYS User Balance and Feed Data------------
            Double net_balance = jObj.getDouble("netBalance");
            Double accepted_balance = jObj.getDouble("acceptedBalance");
            Double pending = jObj.getDouble("pendingBalance");
            Integer num_ref = jObj.getInt("numReferrals");

            //---------Profile Data------------------------------
            String profile_complete = jObj.getString("profile_status");

            //---------Cashout data------------------------------
            String cashout_status = jObj.getString("status");
            String response_string = jObj.getString("response");

            Shared_Preferences.setProfileComplete(profile_complete);

            // Balances and cashout records are written only when the reply names the same user the
            // app has stored.
            if (username.equals(Shared_Preferences.getUsername())) { // username matches from app
                // update local user variables
                UserBalances.updateUserBalance(pending, accepted_balance, net_balance, num_ref);

                if (!macroDBVersion.equals(Shared_Preferences.getMacroDbRevision()) ||
                        !microDBVersion.equals(Shared_Preferences.getMicroDbRevision())) {
                    //enter an entry indicating that the app is not up to date
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.accumulate("title", "App not up to date");
                }

                // Only an "accepted" status stores a record; any other status changes just profile
                // status and balances. The new row is read back by its id. Only when that lookup
                // finds it is an AppDBRevision entry added and Cashout.open set to true; otherwise
                // the flag is set to false.
                if (cashout_status.equals( "accepted")) {
                    long response_id = Cashout.addCashout(cashout_status, response_string);
                    Cashout cashout = Cashout.getCashoutById(response_id);
                    if (cashout != null) {
                        AppDBRevision.addCashoutInfo(cashout);
                        Cashout.open = true;
                    } else {
                        Cashout.open = false;
                    }
                }

            } else {
                // A username mismatch is reported as a critical error, and no balance or cashout
                // data is written.
                Rollbar.reportException(new Throwable("invalid username"), "critical", "server username does not match app username");
            }

        } catch (Exception e) {
            Rollbar.reportException(e, "critical", "cashout response error");
        }
    }

}

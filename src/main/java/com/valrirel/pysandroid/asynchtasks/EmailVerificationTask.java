/*
 * Asks the server to resend the account verification email from a background AsyncTask. verReqData
 * builds a body holding only the stored username, and doInBackground posts it through
 * APIHelper.callAPI. The activity passed to the constructor is used only to show a toast on a 200
 * reply; other codes give no feedback.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Debug;
import android.widget.Toast;

import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.utilities.APIHelper;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailVerificationTask extends AsyncTask<Void, Void, HTTPReturn> {

    private Activity m_ctx;

    public EmailVerificationTask(final Activity ctx) {
        super();
        this.m_ctx = ctx;
    }

    @Override
    protected HTTPReturn doInBackground(Void... params) {
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }

        String json = verReqData();
        // Runs on the background thread, so the blocking API call stays off the UI thread.
        HTTPReturn result = APIHelper.callAPI(He_Man_APIs.EMAIL_VERIFICATION, json);
        return result;
    }


    @Override
    protected void onPostExecute(HTTPReturn httpReturn) {
        super.onPostExecute(httpReturn);
        // Only a 200 reply shows a message; every other code finishes silently.
        switch (httpReturn.responseCode) {
            case 200: // Valid entry
                Toast.makeText(this.m_ctx,"Another verification email has been sent.", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }


    /*
        Builds the verification request body containing the current username.
    */
    public static String verReqData() {
        String json = "";

        String username = Shared_Preferences.getUsername();

        // build jsonObject
        try {
            JSONObject jsonObject = new JSONObject();
            // The key is capitalised here, unlike the lowercase "username" in the cashout request.
            jsonObject.accumulate("Username", username);
            // convert JSONObject to String
            json = jsonObject.toString();

        } catch (JSONException e) {
            Rollbar.reportException(e, "critical", "Can't create json object");
        }

        return json;
    }

}

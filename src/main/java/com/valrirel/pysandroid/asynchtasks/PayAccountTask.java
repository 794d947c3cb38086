/*
 * Sends the user's payout email to the server off the UI thread and reports the outcome with a
 * toast. doInBackground builds a JSON body from the stored username and the email given to the
 * constructor. It posts that body through APIHelper.callAPI to the pay-account endpoint and hands
 * the HTTPReturn to onPostExecute on the UI thread. Any reply other than 200 also clears the
 * locally stored pay account.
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

public class PayAccountTask extends AsyncTask<Void, Void, HTTPReturn> {
    private String m_email;
    private Activity m_ctx;

    public PayAccountTask(Activity ctx, String email) {
        m_email = email;
        m_ctx = ctx;
    }

    @Override
    protected HTTPReturn doInBackground(Void... params) {
        // When a debugger is connected, this blocks until it is fully attached so that breakpoints
        // in the request code are hit. Otherwise it does nothing.
        if(Debug.isDebuggerConnected()){
            Debug.waitForDebugger();
        }
        String json = verReqData();

        HTTPReturn result = APIHelper.callAPI(He_Man_APIs.PAY_ACCOUNT, json);
        return result;
    }

    @Override
    protected void onPostExecute(HTTPReturn httpReturn) {
        super.onPostExecute(httpReturn);
        // Only 200 counts as success. Every other code takes the default branch.
        switch(httpReturn.responseCode) {
            case 200:
                Toast.makeText(m_ctx, "Your PayPal account has been updated.", Toast.LENGTH_LONG).show();
                break;
            default:
                Shared_Preferences.setPayAccount("");
                Toast.makeText(m_ctx, "Please ensure you have a good data connection and retry.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a body such as {"username":"<stored name>","email":"<email>","type":"paypal"}. If
     * the JSON cannot be built, the exception goes to Rollbar and an empty string is returned,
     * which doInBackground still posts.
     */
    public String verReqData() {
        String json = "";
        String username = Shared_Preferences.getUsername();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("username", username);
            jsonObject.accumulate("email", m_email);
            jsonObject.accumulate("type", "paypal");
            json = jsonObject.toString();
        }catch (JSONException e) {
            Rollbar.reportException(e, "critical", "Can't create json object");
        }
        return json;
    }
}

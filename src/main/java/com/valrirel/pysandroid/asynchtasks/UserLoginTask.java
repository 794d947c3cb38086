/*
 * Logs a user in off the UI thread and routes the UI by the returned status code. doInBackground
 * calls InitialSetUpTask.authenticateUser and, on 200, stores the email as the username before
 * returning. onPostExecute then hides the progress bar. On success it opens MainActivity with the
 * server reply and finishes the current screen; on 401, 408 or 500 it shows a matching toast.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Debug;
import android.view.View;
import android.widget.Toast;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

public class UserLoginTask extends AsyncTask<Void, Void, HTTPReturn> {

    private final String mEmail;
    private final String mPassword;
    public static String regId;
    /**
     * Static, so each new task replaces the bar. onPostExecute hides whichever bar the most
     * recently constructed task stored.
     */
    public static CircleProgressBar mCBar;
    private Activity m_ctx;

    public UserLoginTask(Activity ctx, String email, String password, CircleProgressBar bar) {
        m_ctx = ctx;
        mEmail = email;
        mPassword = password;
        mCBar = bar;
    }

    @Override
    protected HTTPReturn doInBackground(Void... params) {
        if(Debug.isDebuggerConnected()){
            Debug.waitForDebugger();
        }
        HTTPReturn result = InitialSetUpTask.authenticateUser(mEmail, mPassword);
        // The username is saved on the worker thread before onPostExecute runs, so it is already
        // stored when MainActivity starts.
        if(result.responseCode == 200) {
           Shared_Preferences.setUsername(mEmail);
        }
        return result;
    }



    @Override
    protected void onPostExecute(final HTTPReturn success) {
        mCBar.setVisibility(View.INVISIBLE);
        switch (success.responseCode){
            case 200:
                Toast.makeText(m_ctx, "You have successfully logged in!", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(m_ctx, MainActivity.class);
                // The raw login reply is handed to MainActivity as the "responseString" extra.
                intent.putExtra("responseString", success.responseString);
                // CLEAR_TOP with NEW_TASK drops any activities above an existing MainActivity in
                // its task. The finish() call below then closes this screen, so Back does not
                // return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                m_ctx.startActivity(intent);
                m_ctx.finish();
                break;

            case 401:
                Toast.makeText(m_ctx, "Username and/or Password is incorrect. Please try again.", Toast.LENGTH_LONG).show();
                break;

            case 408:
                Toast.makeText(m_ctx, "Server could not be contacted, connection timedout, please verify internet connection and try again", Toast.LENGTH_LONG).show();
                break;

            case 500:
                Toast.makeText(m_ctx, "Server could not be contacted, please verify internet connection and try again", Toast.LENGTH_LONG).show();
                // Any other code matches no case, so only the progress bar is hidden and no
                // message appears.
                break;
       }
    }
}

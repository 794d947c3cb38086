/*
 * Registers a new account off the UI thread through InitialSetUpTask.addUser and stores the email
 * as the username when the reply is 200. onPostExecute hides the progress bar, then acts on the
 * code. On 200 it opens AfterSignUp with the server reply and finishes the current screen. On 401
 * it sends the user to NewLoginActivity. On 408 or 500 it shows a connection toast.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Debug;
import android.view.View;
import android.widget.Toast;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.valrirel.pysandroid.activities.AfterSignUp;
import com.valrirel.pysandroid.activities.NewLoginActivity;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

public class UserRegisterTask extends AsyncTask<Void, Void, HTTPReturn>   {
    /**
     * Static and shared by all instances. Each constructor overwrites it, so onPostExecute hides
     * the bar of the latest task.
     */
    public static CircleProgressBar mCBar;
    private final String mNewEmail;
    private final String mNewPassword;
    private Activity m_ctx;

    public UserRegisterTask(Activity ctx, String email, String password, CircleProgressBar cBar) {
        m_ctx = ctx;
        mNewEmail = email;
        mNewPassword = password;
        mCBar = cBar;
    }

    @Override
    protected HTTPReturn doInBackground(Void... params) {
        if(Debug.isDebuggerConnected()){
            Debug.waitForDebugger();
        }
        HTTPReturn ret = InitialSetUpTask.addUser(mNewEmail, mNewPassword);
        // Saving the username here, before onPostExecute runs, means AfterSignUp starts with it
        // already stored.
        if(ret.responseCode == 200) {
            Shared_Preferences.setUsername(mNewEmail);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(final HTTPReturn success) {
        mCBar.setVisibility(View.INVISIBLE);
        switch (success.responseCode) {
            case 200:
                Toast.makeText(m_ctx, "You have successfully signed up!", Toast.LENGTH_LONG).show();
                // Unlike the login path, no intent flags are set; finish() alone removes this
                // screen from the back stack.
                Intent intent = new Intent(m_ctx, AfterSignUp.class);
                intent.putExtra("responseString", success.responseString);
                m_ctx.startActivity(intent);
                m_ctx.finish();
                break;

            case 401:
                Toast.makeText(m_ctx, "Username has already been registered. Try logging with your registered email.", Toast.LENGTH_LONG).show();
                // This screen is not finished here, so pressing Back on the login screen returns
                // to it.
                m_ctx.startActivity(new Intent(m_ctx, NewLoginActivity.class));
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

/*
 * Keeps a single Launcher bound to the first Context it was given, and uses it to pick the opening
 * screen. That choice is the onboarding screen when no username is stored and the main screen
 * otherwise. It also gets a JWT from the server's auth API and stores it in shared preferences.
 */
package com.valrirel.pysandroid.activity_logic;

import android.content.Context;
import android.content.Intent;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.activities.OnboardActivity;
import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import org.json.JSONException;
import org.json.JSONObject;

public class Launcher {
    private static Launcher m_instance = null;
    private static Context m_ctx       = null;
    /**
     * Lazily creates the one instance; the Context on later calls is ignored.
     */
    static public Launcher createInstance (Context ctx) {
        if (m_instance == null) {
            m_instance = new Launcher(ctx);
        }
        return m_instance;
    }

    private Launcher (Context ctx) {
        m_ctx = ctx;
    }

    /**
     * A null or empty stored username means onboarding. Both results use the application context
     * and CLEAR_TOP, so any copy of the target already on the stack is brought forward with the
     * screens above it cleared.
     */
    public Intent processLaunch ( )
    {
        Intent next_activity = null;
        String user_name = Shared_Preferences.getUsername();
        if (user_name == null || user_name.isEmpty()) {
            // Onboard Activity
            next_activity = new Intent(m_ctx.getApplicationContext(), OnboardActivity.class);
            next_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            next_activity = new Intent(m_ctx.getApplicationContext(), MainActivity.class);
            next_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return next_activity;
    }

    public void jwtAuthenticateWithServer( )
    {
        String auth_json = He_Man_APIs.getJsonApi(He_Man_APIs.AUTH_API);

        // A reply that is not JSON or has no "token" field throws JSONException; it is reported to
        // Rollbar as critical, and no token is stored.
        try {
            JSONObject auth_call = new JSONObject(auth_json);

            String appJwt_token = auth_call.getString("token");

            Shared_Preferences.setAppJwt(appJwt_token);


        } catch (JSONException ex) {
            Rollbar.reportException(ex, "critical", "Unexpected data from server");
        }
    }

}

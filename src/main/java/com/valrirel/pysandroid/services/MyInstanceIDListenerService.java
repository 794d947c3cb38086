package com.valrirel.pysandroid.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

/**
 * Stores each new token before asking the server update to run, the same order
 * RegistrationIntentService uses.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Save our new registration token to SharedPreferences.
        Shared_Preferences.setDeviceToken(refreshedToken);

        // Send the Instance ID token to the app server.
        RegistrationIntentService.sendRegistrationToServer();
    }
}

package com.valrirel.pysandroid.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valrirel.pysandroid.asynchtasks.UpdateDeviceTask;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import java.io.IOException;

/**
 * Fetches the FCM token, stores it, starts the server update, subscribes to "updates" and records
 * the outcome under "sentTokenToServer".
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String username = "com.valrirel.USER_NAME";
    private static final String[] TOPICS = {"global"};
    String message;

    public static String token = "";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            /**
             * Get the token from FCM. If it doesn't work, no notification from the server will work.
             */
            String token = FirebaseInstanceId.getInstance().getToken();
            Shared_Preferences.setDeviceToken(token);

            Log.i(TAG, "FCM Registration Token: " + token);

            // The flag below is set once this call returns without throwing; no server reply is
            // read here.
            sendRegistrationToServer();

            // Subscribe to topic channels
            subscribeTopics(token);

            // Store whether the generated token has been sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            if (message != null && (message.equals("Internal Server Error") || message.equals("Unauthorized")))
                Log.i(TAG, "Failed to send registration key to server for " + username);
        } catch (Exception e) {
            // Any exception, including one from getToken or the subscription, clears the flag.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent on both paths so a UI waiting for "registrationComplete" always hears back; it
        // stays within this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Sends the device's FCM registration token to the server.
     */
    public static void sendRegistrationToServer() {
        // Static so the token listener can trigger it without a service instance.
        new UpdateDeviceTask().execute();
    }

    /**
     * Subscribe to the "updates" FCM topic.
     *
     * @param token FCM token
     * @throws IOException if the subscription fails
     */
    private void subscribeTopics(String token) throws IOException {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        pubSub.subscribeToTopic("updates");
    }
}

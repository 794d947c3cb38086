package com.valrirel.pysandroid.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;

/**
 * Install referrer broadcast receiver.
 *
 * Stores the "referrer" extra of the broadcast and passes the broadcast on to the
 * campaign tracking and measurement receivers.
 */

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String referrer = intent.getStringExtra("referrer");
        Log.d("REFERRER", String.valueOf(referrer));
        // Mode 0 is MODE_PRIVATE. It writes the same file and key that
        // Shared_Preferences.getReferrer reads, without needing that class to be set up.
        SharedPreferences pref = context.getSharedPreferences(Shared_Preferences.SETTINGS, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Shared_Preferences.REFERRER, referrer); // Storing string
        editor.apply(); // commit changes

        // attach campaign Broadcast Receiver
        CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
        // Both receivers get the same, unchanged intent, so each sees the original referrer extra.
        receiver.onReceive(context, intent);


        AppMeasurementInstallReferrerReceiver receivers = new AppMeasurementInstallReferrerReceiver();
        receivers.onReceive(context, intent);

    }
}

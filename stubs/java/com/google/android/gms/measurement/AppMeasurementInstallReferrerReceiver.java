package com.google.android.gms.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Firebase measurement's install referrer receiver; Google's measurement service
 * can't be reached from here, so the broadcast goes no further.
 */
public class AppMeasurementInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

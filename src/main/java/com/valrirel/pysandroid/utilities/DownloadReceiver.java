/*
 * The callback is fixed at construction. onReceive reads the RESULT extra, treats a missing extra
 * as cancelled, and calls downloadComplete only for RESULT_OK; it stays silent otherwise.
 */
package com.valrirel.pysandroid.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrirel.pysandroid.interfaces.DownloadCallback;
import com.valrirel.pysandroid.services.DownloadIntentService;

/**
 * Hears DownloadIntentService's broadcasts and tells the callback each time a file arrived.
 */
public class DownloadReceiver extends BroadcastReceiver {
    private DownloadCallback m_cb;

    public DownloadReceiver(DownloadCallback cb) {
        m_cb = cb;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(DownloadIntentService.RESULT, Activity.RESULT_CANCELED) == Activity.RESULT_OK) {
            m_cb.downloadComplete();
        }
    }
}

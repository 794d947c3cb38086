package com.valrirel.pysandroid;

import android.app.Application;
import android.content.Intent;

import com.valrirel.pysandroid.services.RegistrationIntentService;
import com.valrirel.pysandroid.utilities.Application_Initialization;

/**
 * The app's start: runs the app-wide setup once, then registers the device for push messages.
 */
public class PYSApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Application_Initialization.initPYSApplication(this);
        startService(new Intent(this, RegistrationIntentService.class));
    }
}

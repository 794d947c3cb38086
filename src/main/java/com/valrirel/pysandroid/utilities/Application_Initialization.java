package com.valrirel.pysandroid.utilities;

import android.content.Context;

import com.valrirel.pysandroid.database.DataBaseHelper;

/**
 * Runs the app-wide setup steps once per process and keeps the context they all share.
 */
public class Application_Initialization {
    // class to hold all the stuff to be done when the Application starts up, i.e. what needs to go in ApplicationOnCreate()
    public static Context m_ctx = null;
    private static boolean initialized = false;

    // can be called many times but will only happen on the first one
    public static void initPYSApplication(Context ctx) {
        // The flag is set before the steps run, so a later call returns at once even if one of the
        // steps throws.
        if(!initialized) {
            initialized = true;
            m_ctx = ctx;
            // Must come first, because every Shared_Preferences getter and setter reads the
            // preferences this sets.
            Shared_Preferences.setSharedPreferences(m_ctx);     // initializes Shared Preferences
            DownloadableImage.setContext(m_ctx);                // initializes the context for Downloadable images
            RollbarLogging.initRollbarLogging(m_ctx);           // Initializes Rollbar App to capture crashes
            DataBaseHelper.getInstance(m_ctx);                  // Initialization of Database
        }
    }   // initPYSApplication
} // class Application_Initialization

/*
 * Wraps the Rollbar crash-reporting library; its one method starts Rollbar with a fixed token and
 * environment name.
 */
package com.valrirel.pysandroid.utilities;

import android.content.Context;

import com.rollbar.android.Rollbar;

// Rollbar wrapper
public class RollbarLogging {
    private static boolean initialized = false;

    //  initialization
    public static void initRollbarLogging(Context ctx) {
        Rollbar.init(ctx, "YOUR_ROLLBAR_ACCESS_TOKEN", "Android_Production");
    }

}

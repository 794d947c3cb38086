package com.valrirel.pysandroid;

import android.app.Activity;
import android.content.Intent;

import com.valrirel.pysandroid.activities.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the host's part only. Starts the app from its launcher (the
 * Application class, then LauncherActivity), lets the splash timer run, runs the services the app
 * starts and follows the activities it starts, saving a PNG of each screen in target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int screen = 1; activity != null; screen++) {
            settle(500);
            runStartedServices();
            String name = activity.getClass().getSimpleName();
            System.out.println("screen " + screen + ": " + name + " -> " + snap(activity, screen + "-" + name));
            activity = next(5000);
        }
    }

    // The next activity the app starts within the time given, started as Android would
    private static Activity next(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle(100);
            runStartedServices();
            Intent intent = nextActivity();
            if (intent != null && intent.getComponent() != null) {
                return launch(intent).get();
            }
        }
        return null;
    }
}

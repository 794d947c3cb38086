/*
 * Checks where LauncherActivity leads and how MainActivity handles back. With no saved username
 * the splash requests OnboardActivity with FLAG_ACTIVITY_CLEAR_TOP set; with a saved one it
 * requests MainActivity. The back test waits for the main screen's sync to finish before pressing
 * back, then checks that the confirm dialog's negative button keeps the activity and its positive
 * button finishes it.
 */
package com.valrirel.pysandroid;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.valrirel.pysandroid.activities.LauncherActivity;
import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.activities.OnboardActivity;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start, and leaving the main screen. */
public class StartTest extends AppTestCase {

    @Test
    public void newInstallGoesFromTheSplashToOnboarding() throws Exception {
        assertTrue(app() instanceof PYSApplication);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = waitForActivity(OnboardActivity.class);
        // Masking with the flag keeps the check true however many other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void savedUserGoesFromTheSplashToTheMainScreen() throws Exception {
        Shared_Preferences.setUsername("someone@example.com");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        waitForActivity(MainActivity.class);
    }

    @Test
    public void backOnTheMainScreenAsksBeforeLeaving() throws Exception {
        loggedInUser(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.synchInProgress);

        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(50);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // Each press opens a new dialog, so the second press reads the latest dialog again instead
        // of reusing the dismissed one.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        assertTrue(main.isFinishing());
    }
}

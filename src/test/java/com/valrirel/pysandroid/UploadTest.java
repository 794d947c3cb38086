/*
 * Drives the coffee task through the app and checks the upload path against the test server. The
 * first test checks that the answers and selfie URL reach the user's submission, the image decodes
 * at width 320 and no revisions stay queued, then expects the selfie to move from pending to
 * accepted. The second test replaces the stored upload URL with an expired one and expects a fresh
 * URL. Both tests poll the static MainActivity.synchInProgress flag through waitFor.
 */
package com.valrirel.pysandroid;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.asynchtasks.SelfieUploadTask;
import com.valrirel.pysandroid.database.models.AppDBRevision;
import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.threads.SelfieTaskComplete;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A finished task goes to the server after a sync, its selfie follows, then its review. */
public class UploadTest extends AppTestCase {

    /**
     * Taps done on the success screen, waits for MainActivity to launch, then polls until its sync
     * ends, so callers read finished local and server state.
     */
    private static MainActivity backToMain(Activity success) throws Exception {
        success.findViewById(R.id.success_done).performClick();
        MainActivity main = (MainActivity) launch(waitForActivity(MainActivity.class)).get();
        waitFor(() -> !MainActivity.synchInProgress);
        return main;
    }

    /**
     * BitmapFactory.decodeStream returns null for a body it can't decode, so a non-image here
     * throws and fails the test.
     */
    private static int imageWidth(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in).getWidth();
        }
    }

    @Test
    public void finishedTaskIsSentUploadedCompletedThenReviewed() throws Exception {
        MainActivity main = backToMain(TaskTest.doCoffeeTask());
        String name = Shared_Preferences.getUsername();
        // Selfie 2 of task 101 turning pending marks the point where the submission and upload can
        // be checked.
        waitFor(() -> "pending".equals(Selfie.getSelfieByTaskIdAndOrder(101, 2).getStatus()));

        JSONObject submission = serverUser(name).getJSONObject("submissions").getJSONObject("101");
        JSONArray answers = submission.getJSONArray("answers");
        // The submission holds four answers, and index 2 is the third.
        assertEquals(4, answers.length());
        assertEquals("Blue Bottle", answers.getJSONObject(2).getString("answer"));
        String url = Selfie.getSelfieByTaskIdAndOrder(101, 2).getPhotoUrl();
        assertEquals(submission.getJSONArray("selfies").getJSONObject(0).getString("url"), url);
        assertEquals(320, imageWidth(url));
        // After the sync, no revisions remain to upload.
        assertTrue(AppDBRevision.getRevsToUpload().isEmpty());
        assertEquals("pending", Gallery.getSelfiesFromStatus("pending").get(0).getGalleryStatus());

        // The action bar tap should move the selfie from pending to accepted, both locally and in
        // the gallery.
        main.findViewById(R.id.action_bar_pig).performClick();
        waitFor(() -> "accepted".equals(Selfie.getSelfieByTaskIdAndOrder(101, 2).getStatus()));
        assertEquals(1, Gallery.getSelfiesFromStatus("accepted").size());
    }

    @Test
    public void failedUploadAsksForAFreshUrl() throws Exception {
        Activity success = TaskTest.doCoffeeTask();
        String name = Shared_Preferences.getUsername();
        Integer revision = AppDBRevision.getRevIDByTaskID(101);
        // Sending the task directly gives the selfie its first URL before the done tap.
        assertTrue(SelfieTaskComplete.sendCompletedTask(revision, 101));
        String first = Selfie.getSelfieByTaskIdAndOrder(101, 2).getPhotoUrl();
        assertNotNull(first);

        // Ordering comes before task id in this setter, the reverse of the getter. It marks the
        // selfie uploading with an expired URL.
        Selfie.updateSelfieStatusAndUrlByTaskIdAndOrdering(2, 101, "uploading", serverUrl() + "/upload/expired");
        success.findViewById(R.id.success_done).performClick();
        MainActivity main = (MainActivity) launch(waitForActivity(MainActivity.class)).get();
        SelfieUploadTask.checkNotUploaded(main);
        waitFor(() -> "pending".equals(Selfie.getSelfieByTaskIdAndOrder(101, 2).getStatus()));
        String fresh = Selfie.getSelfieByTaskIdAndOrder(101, 2).getPhotoUrl();
        assertNotEquals(first, fresh);
        assertEquals(fresh, serverUser(name).getJSONObject("submissions").getJSONObject("101")
                .getJSONArray("selfies").getJSONObject(0).getString("url"));
        assertEquals(320, imageWidth(fresh));
        // Waits out the sync that the done tap started, so it is not still running when the test
        // ends.
        waitFor(() -> !MainActivity.synchInProgress);
    }
}

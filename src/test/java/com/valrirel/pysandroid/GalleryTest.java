/*
 * Checks the gallery tab. The helper copies a sample photo into the app's files directory, records
 * it as a Selfie, enters it in the Gallery table and sets its status, so each draw of the tab
 * reads those rows. The tests then check which status sections show, a tile and its detail dialog,
 * and the per-entry badge flag with the badge form of the navigation icon. They also check the
 * Gallery row made for a selfie that has no file.
 */
package com.valrirel.pysandroid;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.database.DataBaseHelper;
import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.database.models.Selfie;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery tab. */
public class GalleryTest extends AppTestCase {

    /** A selfie taken for the task, entered in the gallery as a task's end does, then given the status. */
    private static void addSelfie(int task, String status) throws Exception {
        // The file is named after the task id, and Files.copy without REPLACE_EXISTING throws if
        // it already exists, so each task can be added only once per test.
        File photo = new File(app().getFilesDir(), task + ".jpg");
        Files.copy(new File("stubs/server/images/task.jpg").toPath(), photo.toPath());
        Selfie.addSelfie("2026-12-17 10:00:00", task, 0.0, 0.0, 2, photo.getPath());
        Gallery.addToGallery(task, 2);
        // The status is set only after the gallery entry exists; the update matches by ordering 2
        // and the task id.
        Selfie.updateSelfieStatusByTaskIdAndOrdering(2, task, status);
    }

    /**
     * Starts the main screen for a logged-in user and waits for the sync it starts to end, so the
     * rows a test adds afterwards are not mixed with a running sync.
     */
    private static MainActivity mainScreen() throws Exception {
        loggedInUser(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.synchInProgress);
        return main;
    }

    /**
     * Robolectric's drawable shadow records the resource a drawable was built from, so icons can
     * be compared by resource id.
     */
    private static int createdFrom(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void galleryShowsTheRowsThatHoldSelfiesAndTheirDialog() throws Exception {
        MainActivity main = mainScreen();
        addSelfie(101, "accepted");
        addSelfie(103, "uploaded");
        main.findViewById(R.id.action_gallery).performClick();
        settle(100);
        // Only sections holding a selfie show: accepted lands in approved and uploaded in started,
        // while pending and declined stay hidden and the empty message is invisible.
        assertEquals(View.GONE, main.findViewById(R.id.horView_pending).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.status_declined).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.horView_approved).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.horView_started).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.gallery_empty).getVisibility());

        GridView approved = (GridView) main.findViewById(R.id.gridView_approved);
        assertEquals(1, approved.getAdapter().getCount());
        View tile = approved.getChildAt(0);
        assertEquals("$2.50", ((TextView) tile.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.badge).getVisibility());
        // A row built while the entry is still flagged is kept so it can later be handed back to
        // the adapter as a recycled view.
        View flaggedRow = approved.getAdapter().getView(0, null, approved);

        approved.performItemClick(tile, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Coffee Selfie", ((TextView) dialog.findViewById(R.id.image_title)).getText().toString());
        assertEquals("You and your coffee cup", ((TextView) dialog.findViewById(R.id.gallery_req)).getText().toString());
        assertEquals("Status: accepted", ((TextView) dialog.findViewById(R.id.image_status)).getText().toString());
        assertEquals("$2.50", ((TextView) dialog.findViewById(R.id.image_reward)).getText().toString());
        dialog.findViewById(R.id.close_preview).performClick();
        assertFalse(dialog.isShowing());
        // Closing the preview clears that tile's badge, which leaves one flagged entry, the one
        // for task 103.
        assertEquals(View.GONE, tile.findViewById(R.id.badge).getVisibility());
        assertEquals(Integer.valueOf(1), Gallery.checkBadge());

        GridView started = (GridView) main.findViewById(R.id.gridView_started);
        started.performItemClick(started.getAdapter().getView(0, null, started), 0, 0);
        Dialog uploading = ShadowDialog.getLatestDialog();
        // An entry stored as uploaded is shown to the user as uploading.
        assertEquals("Status: uploading", ((TextView) uploading.findViewById(R.id.image_status)).getText().toString());
        uploading.findViewById(R.id.close_preview).performClick();
        // Opening the second entry clears its flag too, so nothing is flagged now.
        assertEquals(Integer.valueOf(0), Gallery.checkBadge());

        // drawn again, a row reused from a flagged entry shows no badge
        main.findViewById(R.id.action_gallery).performClick();
        settle(100);
        approved = (GridView) main.findViewById(R.id.gridView_approved);
        // Passing the flagged row as the convertView checks that the adapter sets the badge from
        // the data rather than keeping the old row's visibility.
        assertEquals(View.GONE, approved.getAdapter().getView(0, flaggedRow, approved).findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void selfieWithoutAFileIsEnteredWithTheTimeItWasAdded() throws Exception {
        mainScreen();
        // A null file path still has to produce a Gallery row with local = 0 and a created_at that
        // SQLite's datetime() can parse; datetime() gives NULL for a missing or malformed value,
        // and the count would then be 0.
        Selfie.addSelfie("2026-12-17 10:00:00", 102, 0.0, 0.0, 2, null);
        Gallery.populateGallery();
        assertEquals(1, DatabaseUtils.queryNumEntries(DataBaseHelper.getDatabase(), "Gallery",
                "local = 0 AND datetime(created_at) IS NOT NULL", null));
    }

    @Test
    public void galleryTabIconShowsTheBadgeWhileAnEntryIsFlagged() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.action_gallery).performClick();
        settle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.gallery_empty).getVisibility());
        // Item 1 of the bottom navigation menu is the gallery item.
        MenuItem gallery = ((android.support.design.widget.BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().getItem(1);

        addSelfie(102, "pending");
        // Switching tabs redraws the navigation icons; a flagged entry turns the inactive gallery
        // icon into its badge form.
        main.findViewById(R.id.action_home).performClick();
        assertEquals(R.drawable.gallery_badge_inactive, createdFrom(gallery));

        // Clearing the flag by task id brings back the plain inactive icon, and on the gallery tab
        // itself the icon shows as active.
        Gallery.updateUnbadgeByTaskId(102);
        main.findViewById(R.id.action_bank).performClick();
        assertEquals(R.drawable.gallery_inactive, createdFrom(gallery));
        main.findViewById(R.id.action_gallery).performClick();
        settle(100);
        assertEquals(R.drawable.gallery_active, createdFrom(gallery));
        assertTrue(((GridView) main.findViewById(R.id.gridView_pending)).getAdapter().getCount() == 1);
    }
}

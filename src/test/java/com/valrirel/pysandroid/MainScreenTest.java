/*
 * Runs MainActivity and its sync helpers against the server. It covers what the first and later
 * syncs store, and how server statement groups are applied all or nothing. It also covers the ways
 * a sync starts, logging in again after an expired session, the update prompt and picture
 * downloads. The home and settings tabs are checked too. Many tests wait on the static
 * MainActivity.synchInProgress flag, which a sync sets while it runs and clears when it ends.
 */
package com.valrirel.pysandroid;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.activities.NewLoginActivity;
import com.valrirel.pysandroid.activities.TaskActivity;
import com.valrirel.pysandroid.asynchtasks.DatabaseTask;
import com.valrirel.pysandroid.asynchtasks.MobileSyncTask;
import com.valrirel.pysandroid.database.DataBaseHelper;
import com.valrirel.pysandroid.database.models.DescriptionScreen;
import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.database.models.UserBalances;
import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sync, task pictures, the home tab and the settings tab. */
public class MainScreenTest extends AppTestCase {

    /**
     * Counts all rows of a table in the app database, to see whether a sync added rows or stored
     * the same ones twice.
     */
    private static long rows(String table) {
        return android.database.DatabaseUtils.queryNumEntries(DataBaseHelper.getDatabase(), table);
    }

    @Test
    public void syncOnStartStoresTheCatalogueOnceAndTheUsersData() throws Exception {
        String name = loggedInUser(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.synchInProgress);
        // The catalogue is three tasks at macro revision 3, and their screens make 11 rows across
        // the description, camera and question tables.
        assertEquals(3, SelfieTask.getAllSelfieTasks().size());
        assertEquals(Integer.valueOf(3), Shared_Preferences.getMacroDbRevision());
        assertEquals(serverUser(name).getString("referral_code"), Shared_Preferences.getReferralCode());
        assertEquals("NotVerified", Shared_Preferences.getProfileComplete());
        assertEquals(Integer.valueOf(52), Shared_Preferences.getAppVersionCodeFromServer());
        // Counts taken before the second sync so its additions can be measured.
        long balances = rows("UserBalances");
        long screens = rows("DescriptionScreen") + rows("CameraScreen") + rows("QuestionScreen");
        assertEquals(11, screens);

        // the pig syncs again: new balances, no catalogue statements a second time
        verify(name);
        // Tapping the pig starts a sync right away, so the flag is already set when the click
        // returns.
        main.findViewById(R.id.action_bar_pig).performClick();
        assertTrue(MainActivity.synchInProgress);
        waitFor(() -> !MainActivity.synchInProgress);
        assertEquals("completed", Shared_Preferences.getProfileComplete());
        // Exactly one new balances row and an unchanged screen count show that the second sync
        // stored user data without repeating the catalogue.
        assertEquals(balances + 1, rows("UserBalances"));
        assertEquals(screens, rows("DescriptionScreen") + rows("CameraScreen") + rows("QuestionScreen"));
    }

    @Test
    public void statementGroupThatFailsPartWayIsUndoneAndNoVersionIsTaken() throws Exception {
        String name = loggedInUser(false);
        String good = "INSERT INTO Cashout (status, response) VALUES ('accepted', 'sent')";
        // The broken statement runs a valid insert and then one into a missing table, so the first
        // insert stays out only if the whole group is rolled back.
        String broken = good + "; INSERT INTO NoSuchTable VALUES (1)";
        JSONObject download = post("/mobile/auth", new JSONObject().put("username", name).put("password", "secret1"));
        // Revision 1 carries the broken group and revision 2 the good one, both in the shape
        // group() builds.
        download.put("sql_statements", new JSONArray().put(group(1, broken)).put(group(2, good))).remove("code");
        final boolean[] stored = {false};
        // DatabaseTask applies the reply asynchronously and runs the callback when done; a
        // one-element array lets the lambda set a flag the test can wait on.
        new DatabaseTask(() -> stored[0] = true).execute(download.toString());
        waitFor(() -> stored[0]);
        // One Cashout row means group 2 was kept and group 1 undone in full, and no macro revision
        // was stored from this download.
        assertEquals(1, rows("Cashout"));
        assertEquals(Integer.valueOf(0), Shared_Preferences.getMacroDbRevision());

        JSONObject sync = post("/mobile/sync", new JSONObject(MobileSyncTask.syncReqData("SYNCH")));
        sync.put("sql_statements", new JSONArray().put(group(5, broken))).remove("code");
        // The same broken group through the sync path, as revision 5: the table keeps its one row
        // and the micro revision stays 0.
        MobileSyncTask.syncLocalDB(sync.toString());
        assertEquals(1, rows("Cashout"));
        assertEquals(Integer.valueOf(0), Shared_Preferences.getMicroDbRevision());
    }

    /**
     * Builds one statement group as the download and sync replies carry it: revision id, type
     * Micro, target table and the SQL text.
     */
    private static JSONObject group(int revision, String statement) throws Exception {
        return new JSONObject().put("revisionID", revision).put("revision_type", "Micro").put("table", "Cashout").put("statement", statement);
    }

    @Test
    public void pullingTheListDownSyncs() throws Exception {
        String name = loggedInUser(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.synchInProgress);
        verify(name);

        View swipe = main.findViewById(R.id.swipeContainer);
        // All events share one down time; moves go from y=110 to 400 in steps of 10, far enough
        // below the start at 100 to leave the layout refreshing once released.
        long down = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 100, 0));
        for (int y = 110; y <= 400; y += 10) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 150, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 150, 400, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // the spinner's animation, whose end tells the listener, ends as a frame would end it
        View spinner = ((SwipeRefreshLayout) swipe).getChildAt(0);
        // The layout's content child has id container, so whichever other child it holds is taken
        // as the spinner, in either order.
        if (spinner.getId() == R.id.container) {
            spinner = ((SwipeRefreshLayout) swipe).getChildAt(1);
        }
        // onAnimationEnd is protected on View, hence the lookup and setAccessible before it is
        // invoked.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        assertTrue(MainActivity.synchInProgress);
        // The profile turning completed shows that the sync reached the server after verify,
        // before the flag is checked as cleared.
        waitFor(() -> "completed".equals(Shared_Preferences.getProfileComplete()));
        waitFor(() -> !MainActivity.synchInProgress);
    }

    @Test
    public void expiredSessionSendsTheUserToLogIn() throws Exception {
        // A username the server does not know, so the start-up sync treats the session as expired.
        Shared_Preferences.setUsername("gone@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen starts the login screen; launch builds that activity from the captured
        // intent.
        NewLoginActivity login = (NewLoginActivity) launch(waitForActivity(NewLoginActivity.class)).get();
        assertEquals("Your session has expire, please log in again.", lastToast());
        assertTrue(main.isFinishing());

        ((EditText) login.findViewById(R.id.login_email)).setText("seed@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("seedpass");
        login.findViewById(R.id.login_button).performClick();
        launch(waitForActivity(MainActivity.class));
        // Both must hold: the sync has ended and all three tasks are stored before their pictures
        // are fetched.
        waitFor(() -> !MainActivity.synchInProgress && SelfieTask.getAllSelfieTasks().size() == 3);
        downloadPictures();
        for (SelfieTask task : SelfieTask.getAllSelfieTasks()) {
            assertEquals("downloaded", task.getStatus());
        }
    }

    @Test
    public void newerServerBuildAsksForTheUpdateOnTheNextStart() throws Exception {
        File log = new File("target/pys-server-53.log");
        // Starts a second server that reports build 53; the first line of its log gives its base
        // URL after "serving on ".
        Process newer = launchServer(log, "0", "--build", "53");
        String syncApi = He_Man_APIs.SYNC_API;
        try {
            String base = new String(Files.readAllBytes(log.toPath())).split("\n")[0].replace("serving on ", "");
            String name = newEmail();
            post(base, "/mobile/user", new JSONObject().put("username", name).put("password", "pass1"));
            Shared_Preferences.setUsername(name);
            // Only the sync endpoint points at the newer server, and the static field is restored
            // in finally.
            He_Man_APIs.SYNC_API = base + "/mobile/sync";
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> !MainActivity.synchInProgress);
            assertEquals(Integer.valueOf(53), Shared_Preferences.getAppVersionCodeFromServer());
            // The first start only records build 53 and marks the app as not the latest; no prompt
            // appears yet.
            assertFalse(Shared_Preferences.getLatestPysVersion());

            // The next start reads that flag and shows the update dialog.
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("New version required", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            waitFor(() -> !MainActivity.synchInProgress);
        } finally {
            He_Man_APIs.SYNC_API = syncApi;
            // Stops the second server's process, pass or fail.
            newer.destroy();
        }
    }

    @Test
    public void syncDownloadsEachNewTasksPictures() throws Exception {
        MainActivity main = openMain("seed@example.com", "seedpass");
        settle(100);
        View before = main.findViewById(R.id.selfie_task_recycler_view);
        downloadPictures();
        for (SelfieTask task : SelfieTask.getAllSelfieTasks()) {
            assertEquals("downloaded", task.getStatus());
            // Every task's image and the photo of its first description screen have become
            // non-empty local files.
            assertTrue(new File(task.getImage()).length() > 0);
            DescriptionScreen screen = DescriptionScreen.getDescriptionScreenByOrdering(task.getTaskId(), 1);
            assertTrue(new File(screen.getScreenPhotoUrl()).length() > 0);
        }
        settle(200);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.selfie_task_recycler_view);
        assertTrue(list != before); // DownloadReceiver had the tab drawn anew
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void selfiesOfTheUserWithoutAFileLandInTheGallery() throws Exception {
        String name = newEmail();
        post("/mobile/user", new JSONObject().put("username", name).put("password", "pass1"));
        JSONObject task = post("/mobile/selfie", new JSONObject().put("username", name).put("selfieTaskID", 102)
                .put("photos", new org.json.JSONArray().put(new JSONObject().put("order", 2).put("taken_at", "2026-12-01 10:00:00"))));
        // The server gives an upload URL for the photo, and the sample image's bytes are PUT
        // there.
        String upload = task.getJSONArray("selfies").getJSONObject(0).getString("url");
        put(upload, Files.readAllBytes(new File("stubs/server/images/task.jpg").toPath()));
        post("/mobile/selfie/complete", new JSONObject().put("username", name).put("selfieTaskID", 102).put("ordering", 2));
        post("/mobile/sync", new JSONObject().put("Username", name));

        openMain(name, "pass1");
        downloadPictures();
        assertEquals(2, SelfieTask.getAllSelfieTasks().size());
        Gallery accepted = Gallery.getSelfiesFromStatus("accepted").get(0);
        assertEquals("Park Selfie", accepted.getGalleryTitle());
        // The selfie came from the server without a local file, so its gallery location must point
        // at a downloaded copy.
        assertTrue(new File(accepted.getGalleryFileLoc()).length() > 0);
    }

    @Test
    public void homeTabListsOpenTasksAndOpensOnlyDownloadedOnes() throws Exception {
        MainActivity main = openMain("seed@example.com", "seedpass");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.selfie_task_recycler_view);
        settle(100);
        View first = list.getChildAt(0);
        assertEquals("Store Selfie", ((TextView) first.findViewById(R.id.task_title)).getText().toString());
        assertEquals("Show us your corner store", ((TextView) first.findViewById(R.id.task_short_desc)).getText().toString());
        assertEquals("$1.00", ((TextView) first.findViewById(R.id.reward_amount)).getText().toString());

        // Before pictures are downloaded, tapping a task shows a loading dialog and starts
        // nothing.
        first.performClick();
        Dialog notYet = ShadowDialog.getLatestDialog();
        assertTrue(notYet.isShowing());
        notYet.findViewById(R.id.close_loading).performClick();
        assertFalse(notYet.isShowing());
        // Drains every started intent and checks none targets TaskActivity; an intent without a
        // component counts as not matching.
        for (Intent started; (started = nextActivity()) != null; ) {
            assertFalse(TaskActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
        }

        downloadPictures();
        // Looked up again because the download redraws the tab with a new list view.
        list = (RecyclerView) main.findViewById(R.id.selfie_task_recycler_view);
        settle(100);
        list.getChildAt(0).performClick();
        Intent task = waitForActivity(TaskActivity.class);
        // The first listed task, 103, opens at its first screen, ordering 1.
        assertEquals(103, task.getIntExtra("taskId", 0));
        assertEquals(1, task.getIntExtra("ordering", 0));
    }

    @Test
    public void homeTabSaysSoWhenThereAreNoTasks() throws Exception {
        loggedInUser(false);
        Shared_Preferences.setMacroDbRevision(3); // the catalogue is not sent again
        // The controller is kept so the same activity can be paused and resumed later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        waitFor(() -> !MainActivity.synchInProgress);
        settle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_tasks).getVisibility());
        // With no tasks the message shows and the list is hidden as INVISIBLE, keeping its place
        // in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.selfie_task_recycler_view).getVisibility());

        // tasks stored while the screen is away show when it comes back, before its own sync ends
        screen.pause();
        // With the revision back at 0 the server sends the catalogue again, and it is stored while
        // the screen is paused.
        Shared_Preferences.setMacroDbRevision(0);
        MobileSyncTask.syncLocalDB(post("/mobile/sync", new JSONObject(MobileSyncTask.syncReqData("SYNCH"))).toString());
        // Marking a sync as running checks that resume draws the stored tasks without waiting for
        // a sync to end.
        MainActivity.synchInProgress = true;
        screen.resume();
        settle(100);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.no_tasks).getVisibility());
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.selfie_task_recycler_view)).getChildCount());
    }

    @Test
    public void settingsSendThePayPalEmailAndTheVerificationMail() throws Exception {
        String name = loggedInUser(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.synchInProgress);
        main.findViewById(R.id.action_settings).performClick();
        settle(100);
        assertEquals(name, ((TextView) main.findViewById(R.id.settings_name)).getText().toString());
        assertEquals(Shared_Preferences.getReferralCode(), ((TextView) main.findViewById(R.id.settings_referral)).getText().toString());

        ((EditText) main.findViewById(R.id.paypal_email)).setText("pay.me@example.com");
        main.findViewById(R.id.save_paypal).performClick();
        waitFor(() -> "Your PayPal account has been updated.".equals(lastToast()));
        // A saved address is written both to the preferences and to the user's record on the
        // server.
        assertEquals("pay.me@example.com", Shared_Preferences.getPayAccount());
        assertEquals("pay.me@example.com", serverUser(name).getString("pay_account"));

        ((EditText) main.findViewById(R.id.paypal_email)).setText("not an e-mail");
        main.findViewById(R.id.save_paypal).performClick();
        waitFor(() -> "Please ensure you have a good data connection and retry.".equals(lastToast()));
        // A rejected address clears the local pay account, while the server keeps the earlier one.
        assertEquals("", Shared_Preferences.getPayAccount());
        assertEquals("pay.me@example.com", serverUser(name).getString("pay_account"));

        main.findViewById(R.id.resend_verification).performClick();
        waitFor(() -> "Another verification email has been sent.".equals(lastToast()));
        get(verificationLink(name));
        assertEquals("completed", serverUser(name).getString("profile_status"));
    }
}

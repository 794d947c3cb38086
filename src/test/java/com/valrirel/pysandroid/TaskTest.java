/*
 * Walks survey-and-selfie tasks through TaskActivity, CameraActivity, SurveyActivity and the
 * SucessSelfie or FailedSelfie end screens, and checks the database rows they leave. The static
 * helpers open a task card from the main screen's list, play the camera app's part by writing a
 * JPEG to the URI the capture intent names, and start each next activity from the intent the
 * previous one recorded, since Robolectric only records activity starts. Other tests build a
 * TaskContainer directly and ask TaskContainer.getNextScreen for the intent at a given ordering,
 * skipping the card list. Selfie and SurveyAnswer rows are looked up by task id and ordering, and
 * adding one again for the same pair replaces the earlier row.
 */
package com.valrirel.pysandroid;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valrirel.pysandroid.activities.CameraActivity;
import com.valrirel.pysandroid.activities.FailedSelfie;
import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.activities.SucessSelfie;
import com.valrirel.pysandroid.activities.SurveyActivity;
import com.valrirel.pysandroid.activities.TaskActivity;
import com.valrirel.pysandroid.activity_logic.TaskContainer;
import com.valrirel.pysandroid.database.DataBaseHelper;
import com.valrirel.pysandroid.database.models.AppDBRevision;
import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.database.models.SurveyAnswer;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Doing a task, screen by screen, and the rules the walk rests on. */
public class TaskTest extends AppTestCase {

    /** Opens the home tab's card of the task, as a verified user whose pictures are downloaded. */
    static Activity openTask(String title) throws Exception {
        // A verified user passes the profile check behind the Got it button, so the walk can reach
        // the camera.
        String name = loggedInUser(true);
        MainActivity main = openMain(name, "secret1");
        downloadPictures();
        // Granting CAMERA up front avoids the refusal path, where Got it ends in a settings dialog
        // instead of the camera.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.selfie_task_recycler_view);
        // Settling lets the RecyclerView lay out its cards; getChildAt only sees attached
        // children, so a card that is not laid out cannot match.
        settle(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.task_title)).getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                return launch(waitForActivity(TaskActivity.class)).get();
            }
        }
        // No laid-out card carries exactly this title.
        throw new AssertionError("no card " + title);
    }

    /** Does the camera app's part: writes a JPEG where the app asked and returns the result. */
    static void takePhoto(Activity camera) throws Exception {
        // The click records a capture intent for result instead of opening a camera; its
        // EXTRA_OUTPUT URI is where the picture has to be written.
        camera.findViewById(R.id.take_photo).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(new File("stubs/server/images/screen.jpg").toPath()));
        }
        // The result carries null data, so the picture reaches the app only through the
        // EXTRA_OUTPUT URI written above.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * Waits for an activity of the given type to be requested, starts it and returns the live
     * instance.
     */
    static Activity next(Class<? extends Activity> type) throws Exception {
        return launch(waitForActivity(type)).get();
    }

    /** Walks the coffee task from its description to the success screen. */
    static Activity doCoffeeTask() throws Exception {
        Activity task = openTask("Coffee Selfie");
        assertEquals("Coffee Selfie", ((TextView) task.findViewById(R.id.task_title)).getText().toString());
        task.findViewById(R.id.got_it).performClick();

        Activity camera = next(CameraActivity.class);
        assertEquals("Hold your cup next to your face", ((TextView) camera.findViewById(R.id.camera_required_text)).getText().toString());
        assertEquals("Pick a coffee photo", ((Button) camera.findViewById(R.id.upload_photo)).getText().toString());
        takePhoto(camera);

        // After the photo the coffee task has four question screens, single choice, multiple
        // choice, free text and date, each a new SurveyActivity.
        Activity radio = next(SurveyActivity.class);
        // Settling lets the question's choices appear before one is clicked.
        settle(100);
        ((RadioButton) ((RadioGroup) radio.findViewById(R.id.radio_group)).getChildAt(2)).performClick(); // a spacer after each
        radio.findViewById(R.id.next).performClick();

        Activity checkbox = next(SurveyActivity.class);
        settle(100);
        TableLayout table = (TableLayout) checkbox.findViewById(R.id.multiple_table);
        // Rows 0, 1, 2 and 0 again leave Work and Cafe ticked, which the walking test expects
        // stored as Work__Cafe.
        for (int row : new int[]{0, 1, 2, 0}) { // Home twice: clicked an even number of times, it is not chosen
            ((ViewGroup) table.getChildAt(row)).getChildAt(0).performClick();
        }
        checkbox.findViewById(R.id.next).performClick();

        Activity freeText = next(SurveyActivity.class);
        settle(100);
        ((EditText) freeText.findViewById(R.id.free_text_answer)).setText("Blue Bottle");
        freeText.findViewById(R.id.next).performClick();

        Activity date = next(SurveyActivity.class);
        settle(100);
        // The date is left as preset; the stored answer is later checked only for the yyyy-MM-dd
        // shape.
        date.findViewById(R.id.next).performClick();
        return next(SucessSelfie.class);
    }

    @Test
    public void walkingATaskStoresTheSelfieAndAnswersAndEndsInSuccess() throws Exception {
        Activity success = doCoffeeTask();
        assertEquals("Coffee time!", ((TextView) success.findViewById(R.id.success_title)).getText().toString());

        // The photo belongs to the task's screen at ordering 2 and stays in status uploading with
        // a non-empty local file.
        Selfie selfie = Selfie.getSelfieByTaskIdAndOrder(101, 2);
        assertEquals("uploading", selfie.getStatus());
        assertTrue(new File(selfie.getLocal()).length() > 0);
        List<SurveyAnswer> answers = SurveyAnswer.getAnswerByTaskId(101);
        // Four answers in screen order: the single choice, both ticks joined with a double
        // underscore, the free text and the date.
        assertEquals(4, answers.size());
        assertEquals("With milk", answers.get(0).getAnswerContent());
        assertEquals("Work__Cafe", answers.get(1).getAnswerContent());
        assertEquals("Blue Bottle", answers.get(2).getAnswerContent());
        assertTrue(answers.get(3).getAnswerContent().matches("\\d{4}-\\d{2}-\\d{2}"));

        // The revision the task points to has five entries, and the finished task no longer
        // appears among the open selfie tasks.
        Integer revision = AppDBRevision.getRevIDByTaskID(101);
        assertEquals(5, AppDBRevision.getSelfieInfoByRevID(revision).size());
        for (SelfieTask open : SelfieTask.getAllSelfieTasks()) {
            assertFalse(open.getTaskId() == 101);
        }
        // The gallery shows the uploading selfie under the task's title.
        assertEquals("Coffee Selfie", Gallery.getSelfiesFromStatus("uploading").get(0).getGalleryTitle());

        success.findViewById(R.id.success_done).performClick();
        waitForActivity(MainActivity.class);
    }

    @Test
    public void taskWithoutAModalScreenEndsWithTheDefaultText() throws Exception {
        Activity task = openTask("Park Selfie");
        task.findViewById(R.id.got_it).performClick();
        Activity camera = next(CameraActivity.class);
        // This task offers no upload, so the pick-a-photo button is hidden, and after the photo
        // the success screen follows directly.
        assertEquals(android.view.View.GONE, camera.findViewById(R.id.upload_photo).getVisibility());
        takePhoto(camera);
        Activity success = next(SucessSelfie.class);
        // With no closing screen of its own, the success screen shows the app's default submitted
        // title and details strings.
        assertEquals(success.getString(R.string.submitted_title), ((TextView) success.findViewById(R.id.success_title)).getText().toString());
        assertEquals(success.getString(R.string.submitted_details), ((TextView) success.findViewById(R.id.success_description)).getText().toString());
    }

    @Test
    public void pickingAPhotoWhereTheTaskAllowsUploads() throws Exception {
        Activity task = openTask("Coffee Selfie");
        task.findViewById(R.id.got_it).performClick();
        Activity camera = next(CameraActivity.class);
        camera.findViewById(R.id.upload_photo).performClick();
        // Picking records an ACTION_GET_CONTENT intent; the test answers it with a file URI as a
        // picker would.
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The stub image is copied into the app's cache first so the returned URI points at a file
        // the app can read.
        File picked = new File(app().getCacheDir(), "picked.jpg");
        Files.copy(new File("stubs/server/images/task.jpg").toPath(), picked.toPath());
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        next(SurveyActivity.class);
        // Equal lengths show that the selfie stored at ordering 2 is the picked file rather than a
        // camera picture.
        assertEquals(picked.length(), new File(Selfie.getSelfieByTaskIdAndOrder(101, 2).getLocal()).length());
    }

    @Test
    public void gotItWaitsForTheCameraAndTheProfile() throws Exception {
        String name = loggedInUser(false);
        openMain(name, "secret1");
        // A TaskContainer for task 102 is built directly, so getNextScreen can give the intent for
        // ordering 1, the screen with Got it, without the card list.
        new TaskContainer(102, 2, 0);
        ActivityController<Activity> screen = launch(TaskContainer.getNextScreen(app(), 102, 1));
        Activity task = screen.get();

        // camera refused: asked for, then the permissions dialog leads to the app's settings;
        // nothing is shown while the system's prompt holds the screen paused
        task.findViewById(R.id.got_it).performClick();
        // The activity is paused while the system's prompt would cover it; 3.1 seconds of
        // main-looper time then pass with no dialog shown.
        screen.pause();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        assertNull(ShadowDialog.getLatestDialog());
        screen.resume();
        // After resume, the same 3.1 seconds let the refusal dialog appear.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(task.getString(R.string.no_camera_permission), ((TextView) refused.findViewById(R.id.dialog_details)).getText().toString());
        refused.findViewById(R.id.close_dialog).performClick();
        Intent settings = null;
        // All recorded starts are drained and the last settings intent kept, since other intents
        // may have been recorded around it.
        for (Intent started; (started = nextActivity()) != null; ) {
            settings = Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction()) ? started : settings;
        }
        // The settings intent opens this app's details page through a package: URI, and the task
        // screen finishes behind it.
        assertEquals("package:com.valrirel.pysandroid", settings.getDataString());
        assertTrue(task.isFinishing());

        // camera granted, profile not verified: the incomplete-profile dialog, no next screen
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The refused screen is finishing, so a new one is started now that CAMERA is granted.
        task = launch(TaskContainer.getNextScreen(app(), 102, 1)).get();
        task.findViewById(R.id.got_it).performClick();
        Dialog incomplete = ShadowDialog.getLatestDialog();
        assertEquals(task.getString(R.string.profile_incomplete_gallery), ((TextView) incomplete.findViewById(R.id.incomplete_description)).getText().toString());
        // The incomplete-profile dialog stops the walk: no activity is requested.
        assertNull(nextActivity());

        // Once the profile is marked completed, the same button opens the camera at ordering 2,
        // the screen after this one.
        Shared_Preferences.setProfileComplete("completed");
        task.findViewById(R.id.got_it).performClick();
        assertEquals(2, waitForActivity(CameraActivity.class).getIntExtra("ordering", 0));
    }

    @Test
    public void eachChoicePageKeepsItsOwnTicks() throws Exception {
        loggedInUser(true);
        openMain(Shared_Preferences.getUsername(), "secret1");
        // Two SurveyActivity instances are started from intents for ordering 4 of task 101, the
        // multiple-choice page, so each has its own table of ticks.
        new TaskContainer(101, 6, 4);
        Activity first = launch(TaskContainer.getNextScreen(app(), 101, 4)).get();
        Activity second = launch(TaskContainer.getNextScreen(app(), 101, 4)).get();
        settle(100);
        int[][] ticks = {{0, 0}, {1, 1}, {0, 2}}; // Home on the first page, Work on the second, Cafe on the first
        for (int[] tick : ticks) {
            TableLayout table = (TableLayout) (tick[0] == 0 ? first : second).findViewById(R.id.multiple_table);
            ((ViewGroup) table.getChildAt(tick[1])).getChildAt(0).performClick();
        }
        // Only the first page is submitted; its answer Home__Cafe shows that the tick on the
        // second page did not reach it.
        first.findViewById(R.id.next).performClick();
        assertEquals("Home__Cafe", SurveyAnswer.getAnswerByTaskId(101).get(0).getAnswerContent());
    }

    @Test
    public void nextWithoutAnAnswerSkipsAhead() throws Exception {
        loggedInUser(true);
        openMain(Shared_Preferences.getUsername(), "secret1");
        new TaskContainer(101, 6, 4);
        // The single-choice screen at ordering 3 is submitted with nothing chosen.
        Activity radio = launch(TaskContainer.getNextScreen(app(), 101, 3)).get();
        radio.findViewById(R.id.next).performClick();
        Intent skipped = waitForActivity(SurveyActivity.class);
        // The next request is for ordering 6, the date question, so orderings 4 and 5 are passed
        // over.
        assertEquals(6, skipped.getIntExtra("ordering", 0));
        assertEquals("datepicker", skipped.getStringExtra("question_type"));
    }

    @Test
    public void retakingAScreenKeepsOneSelfieAndOneAnswer() throws Exception {
        loggedInUser(true);
        openMain(Shared_Preferences.getUsername(), "secret1");
        // Two selfies for task 102 at ordering 2 leave one row holding the second path, so a later
        // add for the same task and ordering replaces the first.
        Selfie.addSelfie("2026-12-17 10:00:00", 102, 0.0, 0.0, 2, "/first.jpg");
        Selfie.addSelfie("2026-12-17 10:01:00", 102, 0.0, 0.0, 2, "/second.jpg");
        assertEquals(1, Selfie.getSelfieByTaskId(102).size());
        assertEquals("/second.jpg", Selfie.getSelfieByTaskIdAndOrder(102, 2).getLocal());
        // Answers follow the same rule: the second answer for task 103 with the same ordering
        // replaces the first.
        SurveyAnswer.addAnswer("Daily", 3, 103);
        SurveyAnswer.addAnswer("Weekly", 3, 103);
        assertEquals("Weekly", SurveyAnswer.getAnswerByTaskId(103).get(0).getAnswerContent());
        assertEquals(1, SurveyAnswer.getAnswerByTaskId(103).size());

        // A raw insert for the same task and ordering returns -1, the Android SQLite failure
        // value, so the table itself refuses the duplicate and not only the add methods.
        android.content.ContentValues copy = new android.content.ContentValues();
        copy.put("status", "uploading");
        copy.put("selfie_task", 102);
        copy.put("ordering", 2);
        assertEquals(-1, DataBaseHelper.writeDatabase().insert("Selfie", null, copy));
    }

    @Test
    public void missingScreenEndsInFailureAndDropsTheTasksWork() throws Exception {
        loggedInUser(true);
        openMain(Shared_Preferences.getUsername(), "secret1");
        // Task 103 gets a selfie and an answer, then all its QuestionScreen rows are deleted so no
        // screen exists for ordering 3.
        new TaskContainer(103, 3, 1);
        Selfie.addSelfie("2026-12-17 10:00:00", 103, 0.0, 0.0, 2, "/store.jpg");
        SurveyAnswer.addAnswer("Daily", 3, 103);
        DataBaseHelper.writeDatabase().execSQL("DELETE FROM QuestionScreen WHERE selfie_task=103");

        // With the screen gone, getNextScreen returns an intent for FailedSelfie.
        Intent end = TaskContainer.getNextScreen(app(), 103, 3);
        assertEquals(FailedSelfie.class.getName(), end.getComponent().getClassName());
        FailedSelfie failed = (FailedSelfie) launch(end).get();
        // By the time the failure screen is up, the task's selfies and answers are gone.
        assertTrue(Selfie.getSelfieByTaskId(103).isEmpty());
        assertTrue(SurveyAnswer.getAnswerByTaskId(103).isEmpty());
        // Back is ignored on the failure screen; only close_failed finishes it and leads to
        // MainActivity.
        failed.onBackPressed();
        assertFalse(failed.isFinishing());
        failed.findViewById(R.id.close_failed).performClick();
        assertTrue(failed.isFinishing());
        waitForActivity(MainActivity.class);
    }
}

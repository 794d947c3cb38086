/*
 * Routes a task through its ordered screens. A TaskContainer instance sets the static totals and
 * clears old selfies and answers for the task. getNextScreen then finds the screen stored at a
 * given ordering and builds the intent for the matching activity. One ordering past the last
 * screen marks the task as finished: results are recorded, the task moves to the gallery, and the
 * success screen follows.
 */
package com.valrirel.pysandroid.activity_logic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.activities.CameraActivity;
import com.valrirel.pysandroid.activities.FailedSelfie;
import com.valrirel.pysandroid.activities.SucessSelfie;
import com.valrirel.pysandroid.activities.SurveyActivity;
import com.valrirel.pysandroid.activities.TaskActivity;
import com.valrirel.pysandroid.database.models.AppDBRevision;
import com.valrirel.pysandroid.database.models.CameraScreen;
import com.valrirel.pysandroid.database.models.DescriptionScreen;
import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.database.models.ModalScreen;
import com.valrirel.pysandroid.database.models.QuestionScreen;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.database.models.SurveyAnswer;
import com.rollbar.android.Rollbar;

public class TaskContainer {

    /**
     * Static, so all callers of getNextScreen share them; each new TaskContainer overwrites them
     * for its own task.
     */
    public static Integer numScreens;
    public static Integer numQuestions;
    public static Integer questionNum;
    private Integer id;


    public TaskContainer(Integer taskID, Integer totalScreens, Integer totalQuestions) {

        this.id = taskID;
        this.numScreens = totalScreens;
        this.numQuestions = totalQuestions;
        // Resets the question counter so that a new task numbers its questions from 1.
        questionNum = 0;

        //remove any selfies by this task ID that may still be present in DB
        Selfie.removeSelfieByTaskId(id);
        // Removes saved survey answers for this task, just as the line above removes saved
        // selfies.
        SurveyAnswer.removeAnswerByTaskId(id);

    }

    /**
     * Precondition: a TaskContainer must have been built first, because numScreens is unboxed for
     * the log and the end check and throws if it is still null.
     */
    public static Intent getNextScreen(Context context, Integer taskId, Integer current) {

        Intent intent;
        Bundle data;

        DescriptionScreen dscreen = DescriptionScreen.getDescriptionScreenByOrdering(taskId, current);
        CameraScreen cscreen = CameraScreen.getCameraScreensByOrdering(taskId, current);
        QuestionScreen qscreen = QuestionScreen.getQuestionByOrdering(taskId, current);
        Log.v("num_screens", numScreens.toString());
        // Checked before the screen lookups. Example: with numScreens 3, ordering 4 ends the task
        // even though all three lookups found nothing.
        if (current == numScreens + 1) {
            // Failures to record selfie or answer details are only reported; the task is still
            // removed and the success screen still shown.
            Boolean addSinfo = AppDBRevision.addSelfieInfo(taskId);
            if(!addSinfo) {
                Rollbar.reportException(new Throwable("Add Selfie details failed"));
            }
            Boolean addAnsInfo = AppDBRevision.addAnswerInfo(taskId);
            if (!addAnsInfo) {
                Rollbar.reportException(new Throwable("Add Answer details failed"));
            }
            SelfieTask.removeTask(taskId);
            // The gallery entry is keyed by the task and its lowest selfie ordering.
            Integer lowest = Selfie.getLowestOrdering(taskId);
            Gallery.addToGallery(taskId, lowest);
            String title, body;
            // A task with no modal screen falls back to the app's standard submitted title and
            // details.
            ModalScreen mScreen = ModalScreen.getModalScreenByTaskID(taskId);
            if (mScreen != null) {
                title = mScreen.getModalTitle();
                body = mScreen.getModalBody();
            } else {
                title = context.getResources().getString(R.string.submitted_title);
                body = context.getResources().getString(R.string.submitted_details);
            }
            data = new Bundle();
            data.putInt("taskId", taskId);
            data.putString("title", title);
            data.putString("body", body);
            intent = new Intent(context, SucessSelfie.class);
            intent.putExtras(data);
        } else if (dscreen != null) {

            data = new Bundle();
            data.putInt("taskId", taskId);
            data.putString("title", dscreen.getScreenTitle());
            data.putString("reward", dscreen.getScreenReward());
            data.putString("body", dscreen.getScreenBody());
            data.putString("required_text", dscreen.getScreenRequiredText());
            data.putString("photo_url", dscreen.getScreenPhotoUrl());
            data.putInt("ordering", dscreen.getScreenOrdering());
            intent = new Intent(context, TaskActivity.class);
            intent.putExtras(data);
        } else if (cscreen != null) {

            data = new Bundle();
            data.putInt("taskId", taskId);
            data.putString("required_text", cscreen.getCameraRequiredText());
            data.putInt("ordering", cscreen.getCameraScreenOrdering());
            intent = new Intent(context, CameraActivity.class);
            intent.putExtras(data);
        } else if(qscreen != null) {
            // Counts question screens as they are built, so the extras carry a position such as 2
            // of numQuestions 5.
            questionNum++;

            data = new Bundle();
            data.putInt("taskId", taskId);
            data.putString("question_type", qscreen.getQuestionType());
            data.putString("question", qscreen.getQuestion());
            data.putString("answers", qscreen.getAnswers());
            data.putString("button_text", qscreen.getButtonText());
            data.putString("hint", qscreen.getHint());
            data.putInt("ordering", qscreen.getQuestionScreenOrdering());
            data.putInt("questionNum", questionNum);
            data.putInt("total", numQuestions);

            intent = new Intent(context, SurveyActivity.class);
            intent.putExtras(data);
        } else {
            data = new Bundle();
            data.putInt("taskId", taskId);
            intent = new Intent(context, FailedSelfie.class);
            intent.putExtras(data);
        }


        return intent;
    }
}

/*
 * Shows a failure screen for one selfie task. On creation it reads the task id from the intent
 * extras and deletes that task's stored selfie and survey answers. The close button is then the
 * only way out, because back is disabled; it returns to MainActivity and finishes this screen.
 */
package com.valrirel.pysandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.SurveyAnswer;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FailedSelfie extends AppCompatActivity {
    private Integer taskId;
    private String title, body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_failed_selfie);

        // If the intent carries no extras, b is null and the next line throws; a missing "taskId"
        // key reads as 0.
        Bundle b = getIntent().getExtras();
        taskId = b.getInt("taskId");

        // The deletions run once per onCreate, before the user sees the screen, so the task's data
        // is gone whether or not the close button is pressed.
        Selfie.removeSelfieByTaskId(taskId);                                                        // Remove selfie
        SurveyAnswer.removeAnswerByTaskId(taskId);                                                  // Remove answers

        Button close_button = (Button) findViewById(R.id.close_failed);                             // Open main activity
        close_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(FailedSelfie.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                                    // Ensure that a new MainActivity is opened
                FailedSelfie.this.startActivity(intent);
                // Finishing keeps this screen out of the back stack, so back from MainActivity
                // cannot return to it.
                FailedSelfie.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {}                                                                  // Disable back button

    @Override
    protected void attachBaseContext(Context newBase) {                                             // Set custom font
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

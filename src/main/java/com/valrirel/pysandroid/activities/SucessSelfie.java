/*
 * Shows a title and body passed in the launching intent on a screen with no title bar. Its done
 * button clears the existing task and opens MainActivity as a fresh root, then finishes.
 */
package com.valrirel.pysandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valrirel.pysandroid.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SucessSelfie extends BackHomeActivity {
    private String title;
    private String body;
    private Integer taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call stays above it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sucess_selfie);

        // The intent has to carry extras. Missing "title" or "body" keys leave the text views
        // empty, and a missing "taskId" reads as 0.
        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        body = extras.getString("body");
        taskId = extras.getInt("taskId");

        TextView dialogTitle = (TextView) findViewById(R.id.success_title);
        TextView dialogBody = (TextView) findViewById(R.id.success_description);
        dialogTitle.setText(title);
        dialogBody.setText(body);
        //close dialog
        Button close = (Button) findViewById(R.id.success_done);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMainActivity= new Intent(SucessSelfie.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the existing task, so Back from
                // MainActivity cannot return to this screen.
                goToMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(goToMainActivity);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

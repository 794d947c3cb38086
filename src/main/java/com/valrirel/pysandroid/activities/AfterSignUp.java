/*
 * Passes the server reply it was opened with on to the main screen when the user taps continue, so
 * the main screen receives the first download unchanged.
 */
package com.valrirel.pysandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.valrirel.pysandroid.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Tells the new user that the account exists, then opens the main screen with the first download.
 */
public class AfterSignUp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_sign_up);

        // Read once here and captured by the click handler; a missing extra gives null, which is
        // passed on as null.
        final String responseString = getIntent().getStringExtra("responseString");
        Button next = (Button) findViewById(R.id.after_sign_up_continue);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AfterSignUp.this, MainActivity.class);
                intent.putExtra("responseString", responseString);
                // CLEAR_TOP with NEW_TASK clears any screens above an existing main screen in its
                // task, and finish() removes this one, so the back key cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

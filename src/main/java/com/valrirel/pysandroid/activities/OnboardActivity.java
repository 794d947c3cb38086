/*
 * Opens sign-up or log-in on top of itself without finishing, so the back key from either screen
 * returns here.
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
 * First screen of a new user: the ways to sign up and to log in.
 */
public class OnboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        Button signUp = (Button) findViewById(R.id.onboard_sign_up);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the log-in screen's link to sign-up, this keeps the current screen in the
                // back stack.
                startActivity(new Intent(OnboardActivity.this, SignUpActivity.class));
            }
        });

        Button logIn = (Button) findViewById(R.id.onboard_log_in);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OnboardActivity.this, NewLoginActivity.class));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the app's fonts to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

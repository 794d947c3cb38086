/*
 * The log-in button sends only when validForm passes. It shows the spinner first and hands it to
 * UserLoginTask with the typed e-mail and password; what follows the reply is up to that task. The
 * sign-up button replaces this screen with SignUpActivity.
 */
package com.valrirel.pysandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.asynchtasks.UserLoginTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Log-in screen: checks the e-mail and password like the sign-up form, then runs UserLoginTask.
 */
public class NewLoginActivity extends AppCompatActivity {

    private EditText mEmailView;
    private EditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailView = (EditText) findViewById(R.id.login_email);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        final CircleProgressBar cBar = (CircleProgressBar) findViewById(R.id.progressBar);
        cBar.setColorSchemeResources(R.color.colorPYSOrange, R.color.colorPYSAccent);

        Button login = (Button) findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validForm()) {
                    cBar.setVisibility(View.VISIBLE);
                    // Each valid tap starts one task with the text in the fields at that moment.
                    new UserLoginTask(NewLoginActivity.this, mEmailView.getText().toString(),
                            mPasswordView.getText().toString(), cBar).execute((Void) null);
                }
            }
        });

        Button gotoSignUp = (Button) findViewById(R.id.goto_sign_up);
        gotoSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NewLoginActivity.this, SignUpActivity.class));
                // finish() removes the log-in screen, so the back key from sign-up does not land
                // here.
                finish();
            }
        });
    }

    // Shows the field errors and returns false when the form can't be sent
    private boolean validForm() {
        // Both fields are checked on every call, so both can show errors at once; focus goes to
        // the last field that failed, which is the password when both fail.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        View focusView = null;

        // An empty e-mail gets only the required-field message, not the format message.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
        } else if (ValidationTools.invalidEmail(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
        }

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        } else if (password.length() < 4) {
            mPasswordView.setError(getString(R.string.error_short_password));
            focusView = mPasswordView;
        } else if (ValidationTools.invalidPassword(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
        }

        // Returning false leaves the fields as typed so the user can correct them.
        if (focusView != null) {
            focusView.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

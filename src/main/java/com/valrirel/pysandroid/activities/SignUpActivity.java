/*
 * Shows the sign-up form, turns the "Terms of Use" and "Privacy Policy" phrases into links, and
 * handles the sign-up button. A click first runs attemptSignUp, which checks the four text fields,
 * marks errors and copies the email and password into fields. If that passes, the terms checkbox
 * must be ticked before UserRegisterTask is started with the email, the password and the progress
 * bar. On every failure path the bar is hidden and a dialog is shown. The App Indexing client is
 * built in onCreate, connected in onStart and disconnected in onStop.
 */
package com.valrirel.pysandroid.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.asynchtasks.UserRegisterTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A sign up screen that registers a new account via email/password.
 */
public class SignUpActivity extends AppCompatActivity {

    // Keep track of the register task
    private static UserRegisterTask mAuthTask = null;

    /**
     * Filled by attemptSignUp on each click and read by the click handler when it builds the
     * register task, so attemptSignUp must run first.
     */
    private String email;
    private String email2;
    private String password;
    private String verifyPassword;
    private String dob;
    private String zip;
    private int dobDay;
    private int dobMonth;
    private int dobYear;

    // UI references
    private EditText mNewEmailView;
    private EditText mNewEmailConfirmView;
    private EditText mNewPasswordView;
    private EditText mConfirmPasswordView;
    /**
     * Built at the end of onCreate, so it already exists when onStart connects it.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);

        // styles the terms of use text for hyperlink clicks
        TextView terms = (TextView) findViewById(R.id.terms_of_use);
        // The text is set before Linkify runs because addLinks only scans the text the view holds
        // at that moment.
        terms.setText(getString(R.string.terms_and_conditions));
        // Accepts every regex hit, so each occurrence of a phrase becomes a link.
        Linkify.MatchFilter mMatchFilter = new Linkify.MatchFilter() {
            @Override
            public final boolean acceptMatch(CharSequence s, int start, int end) {
                return true;
            }
        };
        // Ignores the matched text and returns a fixed target; combined with the scheme prefix
        // below, a tap opens that page over http.
        Linkify.TransformFilter mTransformFilterTerms = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return "www.rewards-app.example/terms-of-use";
            }
        };
        Linkify.TransformFilter mTransformFilterPrivacy = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return "www.rewards-app.example/privacy-policy";
            }
        };
        // These literal patterns are case-sensitive. If the string resource does not contain the
        // exact phrase, no link is added for it.
        Pattern mPatternTerms = Pattern.compile("Terms of Use");
        Pattern mPatternPrivacy = Pattern.compile("Privacy Policy");
        String scheme = "http://";
        Linkify.addLinks(terms, mPatternTerms, scheme, mMatchFilter, mTransformFilterTerms);
        Linkify.addLinks(terms, mPatternPrivacy, scheme, mMatchFilter, mTransformFilterPrivacy);

        // click to go to login
        Button mGotoLogin = (Button) findViewById(R.id.goto_login);
        mGotoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // load login activity page
                startActivity(new Intent(SignUpActivity.this, NewLoginActivity.class));
                // Finishing here means Back from the login screen does not return to this form.
                finish();
            }
        });



        // Set up the new user view.
        mNewEmailView = (EditText) findViewById(R.id.new_email);
        mNewEmailConfirmView = (EditText) findViewById(R.id.new_email2);
        mNewPasswordView = (EditText) findViewById(R.id.create_password);
        mConfirmPasswordView = (EditText) findViewById(R.id.confirm_password);

        mNewEmailView.requestFocus();

        // Set up the sign up button
        final Button mConfirmSignUpButton = (Button) findViewById(R.id.sign_up);
        // The same bar is hidden by attemptSignUp on invalid input and is handed to the register
        // task on success.
        final CircleProgressBar cBar = (CircleProgressBar) findViewById(R.id.progressBar);
        cBar.setColorSchemeResources(R.color.colorPYSOrange, R.color.colorPYSAccent);

        mConfirmSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar is shown before validation. Each failure branch below hides it again,
                // and on success it is left visible for the task.
                cBar.setVisibility(View.VISIBLE);
                cBar.animate();
                // Besides returning the result, this call stores the current email and password
                // that the task below uses.
                boolean check = attemptSignUp();
                if (check) {
                    // The terms box is only checked after the fields pass, so field errors are
                    // shown before the terms reminder.
                    final CheckBox mCheckTerms = (CheckBox) findViewById(R.id.check_terms);
                    if (mCheckTerms.isChecked()) {
                        // Only the email and password go to the task; the confirmation fields are
                        // used just for validation. A new task replaces mAuthTask on each
                        // successful click.
                        mAuthTask = new UserRegisterTask(SignUpActivity.this, email, password, cBar);
                        mAuthTask.execute((Void) null);
                    } else {
                        // No task is started on this path, so the bar has to be hidden here.
                        cBar.setVisibility(View.INVISIBLE);
                        final Dialog alertDialog = new Dialog(SignUpActivity.this);
                        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alertDialog.setContentView(R.layout.oops_dialog);
                        TextView title = (TextView) alertDialog.findViewById(R.id.dialog_title);
                        TextView details = (TextView) alertDialog.findViewById(R.id.dialog_details);
                        title.setText("Alert");
                        details.setText("Please read and accept our Terms of Use.");
                        Button button = (Button) alertDialog.findViewById(R.id.close_dialog);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();

                            }
                        });
                        alertDialog.show();
                    }
                } else {
                    // failed sign up attempt
                    final Dialog alertDialog = new Dialog(SignUpActivity.this);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.oops_dialog);
                    TextView details = (TextView) alertDialog.findViewById(R.id.dialog_details);
                    details.setText(getString(R.string.sign_up_failed));
                    Button button = (Button) alertDialog.findViewById(R.id.close_dialog);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }

        });
        // App Indexing API client
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Validates the sign up form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and false is returned.
     */
    private boolean attemptSignUp() {
        // Ends up as the opposite of cancel; it is false whenever any check below fails.
        boolean complete = true; //true if nothing failed and form complete.

        // Store values at the time of the sign up attempt.
        email = mNewEmailView.getText().toString();
        email2 = mNewEmailConfirmView.getText().toString();
        password = mNewPasswordView.getText().toString();
        verifyPassword = mConfirmPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mNewEmailView.setError(getString(R.string.error_field_required));
            focusView = mNewEmailView;
            cancel = true;
        } else if (ValidationTools.invalidEmail(email)) {
            mNewEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mNewEmailView;
            cancel = true;
        } else if (!email.equals(email2)) {
            mNewEmailConfirmView.setError("Emails do not match. Try again.");
            focusView = mNewEmailConfirmView;
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            mNewPasswordView.setError(getString(R.string.error_field_required));
            focusView = mNewPasswordView;
            cancel = true;
        } else if (password.length() < 4) {
            mNewPasswordView.setError(getString(R.string.error_short_password));
            focusView = mNewPasswordView;
            cancel = true;
        } else if (ValidationTools.invalidPassword(password)) {
            mNewPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mNewPasswordView;
            cancel = true;
        }

        // check make sure confirm password was entered correctly and valid
        if (TextUtils.isEmpty(verifyPassword)) {
            mConfirmPasswordView.setError(getString(R.string.error_field_required));
            focusView = mConfirmPasswordView;
            cancel = true;
        } else if (verifyPassword.length() < 4) {
            mConfirmPasswordView.setError(getString(R.string.error_short_password));
            focusView = mConfirmPasswordView;
            cancel = true;
        } else if (ValidationTools.invalidPassword(verifyPassword)) {
            mConfirmPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mConfirmPasswordView;
            cancel = true;
        }
        // passwords don't match
        if (!password.equals(verifyPassword)) {
            mConfirmPasswordView.setError(getString(R.string.error_passwords_no_match));
            focusView = mConfirmPasswordView;
            cancel = true;
        }

        // focusView holds the last failing field in the order email, confirm email, password,
        // confirm password, so that field gets focus.
        if (cancel) {
            // There was an error; focus the last form field with an error.
            focusView.requestFocus();
            complete = false;
            // The bar is looked up again because the local reference in onCreate is not in scope
            // here.
            CircleProgressBar cBar = (CircleProgressBar) findViewById(R.id.progressBar);
            cBar.setVisibility(View.INVISIBLE);
        }
        return complete;
    }


    /**
     * Builds the App Indexing view action for this page.
     */
    public Action getIndexApiAction() {
        // Describes this page to App Indexing by a name and a URL.
        Thing object = new Thing.Builder()
                .setName("SignUp Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        // A view action marked completed, built again on every onStart and onStop call.
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the view is reported with start.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onStart in reverse order: the view is ended before the client disconnects.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    @Override
    protected void attachBaseContext(Context newBase){
        // Wraps the context before onCreate runs, so views inflated by this activity get the
        // Calligraphy font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

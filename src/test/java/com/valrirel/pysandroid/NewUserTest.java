/*
 * Exercises the new-user path under Robolectric: the onboarding buttons, the sign-up form's checks
 * and its server round trip, log-in, the Firebase push token and the install-referrer broadcast.
 * Each test drives a real activity by filling fields and clicking. It then reads the outcome from
 * the intents the activity requested, toasts, dialogs, field errors, Shared_Preferences and the
 * server's copy of the user, using helpers inherited from AppTestCase. Each private helper builds
 * a fresh activity, fills the form, submits it in one step and returns the activity for
 * inspection. Tests that open the main screen end by waiting for MainActivity.synchInProgress to
 * clear, so they do not finish while its sync is still running.
 */
package com.valrirel.pysandroid;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valrirel.pysandroid.activities.AfterSignUp;
import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.activities.NewLoginActivity;
import com.valrirel.pysandroid.activities.OnboardActivity;
import com.valrirel.pysandroid.activities.SignUpActivity;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.database.models.UserBalances;
import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.services.MyInstanceIDListenerService;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Onboarding, sign-up, log-in, the push token and the install referrer. */
public class NewUserTest extends AppTestCase {

    /**
     * Sets the text of the EditText with the given id; a view of another kind under that id fails
     * with a ClassCastException.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Turns the field's error into a String, or null when no error is set, so assertEquals and
     * assertNull can compare it directly.
     */
    private static String error(android.app.Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Builds, creates and resumes a new SignUpActivity, fills both e-mail and both password
     * fields, sets the terms box and clicks sign-up, returning the activity so a test can read the
     * errors the click left.
     */
    private static SignUpActivity signUpForm(String email, String email2, String password, String password2, boolean terms) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(activity, R.id.new_email, email);
        type(activity, R.id.new_email2, email2);
        type(activity, R.id.create_password, password);
        type(activity, R.id.confirm_password, password2);
        ((CheckBox) activity.findViewById(R.id.check_terms)).setChecked(terms);
        // The click happens before returning, so any request or dialog it starts is already under
        // way when the caller looks.
        activity.findViewById(R.id.sign_up).performClick();
        return activity;
    }

    /**
     * Same pattern for the log-in screen; the returned activity can be refilled and clicked again,
     * as the right-password test does.
     */
    private static NewLoginActivity logIn(String email, String password) {
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /**
     * Both buttons are clicked on the same onboarding instance, and each click must request its
     * own activity, checked in turn.
     */
    @Test
    public void onboardingLeadsToSignUpAndToLogIn() throws Exception {
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
        onboard.findViewById(R.id.onboard_sign_up).performClick();
        waitForActivity(SignUpActivity.class);
        onboard.findViewById(R.id.onboard_log_in).performClick();
        waitForActivity(NewLoginActivity.class);
    }

    /**
     * A matching e-mail pair, a five-character password and ticked terms pass every check, so the
     * form is sent and AfterSignUp follows.
     */
    @Test
    public void signUpStoresTheUserAndTheFirstDownload() throws Exception {
        String email = newEmail();
        signUpForm(email, email, "pass1", "pass1", true);
        Intent afterSignUp = waitForActivity(AfterSignUp.class);
        assertEquals("You have successfully signed up!", lastToast());
        assertEquals(email, Shared_Preferences.getUsername());
        // The locally stored version code is turned into a string to compare with the server's
        // app_version field.
        assertEquals(Shared_Preferences.getAppVersionCode().toString(), serverUser(email).getString("app_version"));

        // The recorded intent is started by hand, because Robolectric only records activity starts
        // and does not perform them.
        AfterSignUp after = (AfterSignUp) launch(afterSignUp).get();
        after.findViewById(R.id.after_sign_up_continue).performClick();
        Intent main = waitForActivity(MainActivity.class);
        launch(main);
        // The main screen's download fills the local task table; the wait ends once the three
        // selfie tasks this test expects are stored.
        waitFor(() -> SelfieTask.getAllSelfieTasks().size() == 3);
        // After the download a new user is still NotVerified, holds the referral code the server
        // made for it and has a positive balance.
        assertEquals("NotVerified", Shared_Preferences.getProfileComplete());
        assertEquals(serverUser(email).getString("referral_code"), Shared_Preferences.getReferralCode());
        assertEquals(Integer.valueOf(3), Shared_Preferences.getMacroDbRevision());
        assertTrue(UserBalances.userBalanceLatest() > 0);
        waitFor(() -> !MainActivity.synchInProgress);
    }

    @Test
    public void signUpFormShowsEachErrorAndSendsNothing() throws Exception {
        // With every field empty, each required field reports its own error and a sign-up-failed
        // dialog is shown.
        SignUpActivity empty = signUpForm("", "", "", "", true);
        assertEquals("This field is required", error(empty, R.id.new_email));
        assertEquals("This field is required", error(empty, R.id.create_password));
        assertEquals("This field is required", error(empty, R.id.confirm_password));
        Dialog oops = ShadowDialog.getLatestDialog();
        assertEquals(empty.getString(R.string.sign_up_failed), ((TextView) oops.findViewById(R.id.dialog_details)).getText().toString());

        // The e-mail has no at-sign and both passwords contain spaces, so three fields carry
        // errors at once.
        SignUpActivity bad = signUpForm("not-an-email", "not-an-email", "a b c d", "a b c d", true);
        assertEquals("This e-mail address is invalid", error(bad, R.id.new_email));
        assertEquals("A password may not contain spaces", error(bad, R.id.create_password));
        assertEquals("A password may not contain spaces", error(bad, R.id.confirm_password));

        // Here the e-mails differ, the first password has three characters and the passwords
        // differ; the too-short error lands on the first password field and the mismatch on the
        // confirm field.
        SignUpActivity differ = signUpForm("a@example.com", "b@example.com", "abc", "pass2", true);
        assertEquals("Emails do not match. Try again.", error(differ, R.id.new_email2));
        assertEquals("This password is too short", error(differ, R.id.create_password));
        assertEquals("Passwords do not match", error(differ, R.id.confirm_password));

        // A form that would otherwise pass is stopped by the terms dialog because the box is
        // unticked.
        SignUpActivity noTerms = signUpForm("a@example.com", "a@example.com", "pass1", "pass1", false);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertEquals("Please read and accept our Terms of Use.", ((TextView) terms.findViewById(R.id.dialog_details)).getText().toString());
        ((Button) terms.findViewById(R.id.close_dialog)).performClick();
        // After the dialog is closed and 300 ms pass, no activity has been requested and no
        // username saved, so none of the four attempts signed anyone up.
        settle(300);
        assertNull(nextActivity());
        assertNull(Shared_Preferences.getUsername());
    }

    @Test
    public void takenNameGoesToLogInAndNoServerSaysSo() throws Exception {
        // The e-mail of an already registered user is reused after its local username is cleared,
        // so the sign-up below reaches the server with a taken name.
        String email = loggedInUser(false);
        Shared_Preferences.setUsername(null);
        signUpForm(email, email, "other1", "other1", true);
        waitForActivity(NewLoginActivity.class);
        assertEquals("Username has already been registered. Try logging with your registered email.", lastToast());

        // USER_API is a mutable static; it is pointed at port 1 on the loopback address, where the
        // connection fails, and restored in finally so later tests reach the usual server even if
        // the wait fails.
        String userApi = He_Man_APIs.USER_API;
        He_Man_APIs.USER_API = "http://127.0.0.1:1/mobile/user";
        try {
            signUpForm("x@example.com", "x@example.com", "pass1", "pass1", true);
            // The error toast comes from the failed request, so the test polls for it instead of
            // asserting at once.
            waitFor(() -> "Server could not be contacted, please verify internet connection and try again".equals(lastToast()));
        } finally {
            He_Man_APIs.USER_API = userApi;
        }
        // Neither the taken-name attempt nor the failed request leaves a username stored.
        assertNull(Shared_Preferences.getUsername());
    }

    @Test
    public void logInWithTheRightPasswordOpensTheMainScreenWithTheDownload() throws Exception {
        // A wrong password for the seeded account yields the error toast and stores no user.
        NewLoginActivity login = logIn("seed@example.com", "wrong-one");
        waitFor(() -> "Username and/or Password is incorrect. Please try again.".equals(lastToast()));
        assertNull(Shared_Preferences.getUsername());

        // The same activity is reused and only the password is replaced, so the e-mail typed
        // earlier is sent again.
        type(login, R.id.login_password, "seedpass");
        login.findViewById(R.id.login_button).performClick();
        Intent main = waitForActivity(MainActivity.class);
        assertEquals("seed@example.com", Shared_Preferences.getUsername());
        launch(main);
        waitFor(() -> SelfieTask.getAllSelfieTasks().size() == 3);
        // The seeded account is already complete and has a payout account, both copied into the
        // preferences by the download.
        assertEquals("completed", Shared_Preferences.getProfileComplete());
        assertEquals("seed.paypal@example.com", Shared_Preferences.getPayAccount());
        waitFor(() -> !MainActivity.synchInProgress);
    }

    @Test
    public void logInFormIsCheckedBeforeSending() throws Exception {
        // Both checks fail locally: the e-mail has no at-sign and a two-character password is too
        // short.
        NewLoginActivity login = logIn("nobody", "ab");
        assertEquals("This e-mail address is invalid", error(login, R.id.login_email));
        assertEquals("This password is too short", error(login, R.id.login_password));
        // No toast after 300 ms shows that no reply came back, since the form was never sent.
        settle(300);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pushTokenIsStoredAndSentToTheServer() throws Exception {
        String name = loggedInUser(false);
        // Logging in started exactly one service; running it stores the Firebase token locally and
        // sends it to the server.
        assertEquals(1, runStartedServices());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Shared_Preferences.getDeviceToken());
        waitFor(() -> token.equals(serverUser(name).optString("device_token")));

        // Clearing the stored token and calling onTokenRefresh directly checks that the listener
        // service writes the current token back.
        Shared_Preferences.setDeviceToken(null);
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertEquals(token, Shared_Preferences.getDeviceToken());

        // Setting up the main screen subscribes to the updates topic and reports the app version,
        // which the server copy must then hold.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("updates"));
        waitFor(() -> "52".equals(serverUser(name).optString("app_version")));
        waitFor(() -> !MainActivity.synchInProgress);
    }

    @Test
    public void installReferrerIsSentAtSignUpAndCounted() throws Exception {
        // A first user supplies the referral code; clearing the username lets a second user sign
        // up on the same device.
        String referrer = loggedInUser(false);
        String code = serverUser(referrer).getString("referral_code");
        Shared_Preferences.setUsername(null);

        // The broadcast uses the install-referrer action and is limited to this package; after 100
        // ms the app's receiver has saved the code as the referrer.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app().getPackageName()).putExtra("referrer", code));
        settle(100);
        assertEquals(code, Shared_Preferences.getReferrer());

        String email = newEmail();
        signUpForm(email, email, "pass1", "pass1", true);
        waitForActivity(AfterSignUp.class);
        assertEquals(code, serverUser(email).getString("referred_by"));
        // A sync request for the referring user reports the new sign-up as its single referral.
        JSONObject sync = post("/mobile/sync", new JSONObject().put("Username", referrer));
        assertEquals(1, sync.getInt("numReferrals"));
    }
}

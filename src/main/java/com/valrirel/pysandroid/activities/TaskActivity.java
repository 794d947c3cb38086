/*
 * Shows one described step of a task, read from the launch extras: an HTML title and body, and a
 * photo that opens full screen when its button is tapped. The "got it" button makes sure the
 * camera permission is granted before it asks TaskContainer.getNextScreen for the screen at this
 * step's ordering plus one. For any step not titled "Your profile shot!", it first requires a
 * profile status of "completed" (or no status at all). If the permission is missing, it requests
 * it and checks again after 3000 ms through a shared Handler. onPause and onResume hold back or
 * rerun that pending check, and a final denial sends the user to the app's system settings.
 */
package com.valrirel.pysandroid.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.github.chrisbanes.photoview.PhotoView;
import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.activity_logic.TaskContainer;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TaskActivity extends AppCompatActivity {

    /**
     * Request code sent with every camera permission request. This class never reads a result
     * callback; it learns the answer by checking the permission again later.
     */
    private static final int REQUEST_CAMERA = 0;

    public Integer id;
    /**
     * Ordering of this step within the task; nextScreen is always screenSeq + 1 and is the
     * ordering passed to TaskContainer.getNextScreen.
     */
    public Integer screenSeq;
    public Integer nextScreen;

    public String title;
    public String reward;
    public String body;
    public String textReq;
    /**
     * Used in two ways: as a local file path for BitmapFactory, and as the Glide load source and
     * cache signature in the full-screen dialog.
     */
    public String photoURL;

    private TextView mTitle;
    private TextView mBody;
    private PhotoView mTaskImage;

    /**
     * Last result of the camera check, set on the tap and again by the delayed check.
     */
    private boolean cam;
    // The camera check that waits for the answer to the permission prompt. The prompt pauses this
    // screen, so the check is taken off while paused and runs again on resume.
    private final Handler handler = new Handler();
    /**
     * Non-null only while a delayed check is waiting to run; run() clears it as its first step, so
     * onResume will not post a check that has already finished.
     */
    private Runnable cameraCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task);

        mTitle = (TextView) findViewById(R.id.task_title);

        mBody = (TextView) findViewById(R.id.task_details);
        // Lets links inside the HTML body respond to taps.
        mBody.setMovementMethod(LinkMovementMethod.getInstance());

        mTaskImage = (PhotoView) findViewById(R.id.task_image);
        final Button imageButton = (Button) findViewById(R.id.task_image_button);

        Bundle extras = getIntent().getExtras();

        id = extras.getInt("taskId");
        title = extras.getString("title");
        reward = extras.getString("reward");
        body = extras.getString("body");
        textReq = extras.getString("required_text");
        photoURL = extras.getString("photo_url");
        // Bundle.getInt gives 0 when the key is absent, so a step with no "ordering" leads to
        // screen 1.
        screenSeq = extras.getInt("ordering");
        // Example: a step with ordering 2 moves on to the screen with ordering 3.
        nextScreen = screenSeq + 1;

        mTitle.setText(Html.fromHtml(title));
        mBody.setText(Html.fromHtml(body));

        // decodeFile returns null when the path cannot be decoded, which leaves the image empty.
        mTaskImage.setImageBitmap(BitmapFactory.decodeFile(photoURL));
        mTaskImage.setClickable(true);

        if (mTaskImage.isClickable()) {
            final Activity activity = this;

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.full_screen_photo);
                    dialog.setCancelable(true);

                    ImageView img = (ImageView) dialog.findViewById(R.id.image_view);

                    // The signature is the path string itself, so Glide reuses its cache for the
                    // same path and loads again when the path changes.
                    Glide.with(activity).load(photoURL)
                            .signature(new StringSignature(photoURL))
                            .into(img);

                    Button button = (Button) dialog.findViewById(R.id.close_preview);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        }


        Button mNext = (Button) findViewById(R.id.got_it);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // True only on devices below Android M or when the permission is already granted;
                // otherwise a request has been made or offered, and the result is false.
                cam = mayRequestCamera();
                if (cam) {
                    // The profile-shot step goes straight on without checking profile status,
                    // since that step is part of completing the profile.
                    if (title.equals("Your profile shot!")) {
                        Intent intent = TaskContainer.getNextScreen(TaskActivity.this, id, nextScreen);
                        startActivity(intent);
                    } else {
                        String profileStatus = Shared_Preferences.getProfileComplete();
                        // A null status is treated like "completed" and moves on; any other value
                        // shows a dialog and keeps the user on this step.
                        if (profileStatus != null && !profileStatus.equals("completed")) {
                            //user has not completed the account registration process
                            final Dialog dialog = new Dialog(TaskActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.activity_incomplete_profile);

                            TextView dialogTitle = (TextView) dialog.findViewById(R.id.incomplete_title);
                            dialogTitle.setText(getString(R.string.profile_incomplete_title));

                            TextView description = (TextView) dialog.findViewById(R.id.incomplete_description);

                            // "NotVerified" gets the gallery message; every other incomplete
                            // status gets the general one.
                            if(profileStatus.equals("NotVerified")) {
                                description.setText(getString(R.string.profile_incomplete_gallery));
                            } else {
                                description.setText(getString(R.string.profile_complete));
                            }

                            Button close = (Button) dialog.findViewById(R.id.close_incomplete);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } else {
                            //user registration is complete

                            Intent intent = TaskContainer.getNextScreen(TaskActivity.this, id, nextScreen);
                            startActivity(intent);
                        }
                    }

                } else {
                    // Gives the user 3000 ms to answer the system prompt, then checks again. The
                    // Handler is made with the screen on the UI thread, so the check and its
                    // dialogs run there.
                    handler.postDelayed(cameraCheck = new Runnable() {
                        @Override
                        public void run() {
                            cameraCheck = null;
                            // Only checks; the request was made on the tap.
                            cam = checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                            if (!cam) {
                                final Dialog alertDialog = new Dialog(TaskActivity.this);
                                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                alertDialog.setContentView(R.layout.oops_dialog);

                                TextView title = (TextView) alertDialog.findViewById(R.id.dialog_title);
                                title.setText("Permissions");

                                TextView details = (TextView) alertDialog.findViewById(R.id.dialog_details);
                                details.setText(getString(R.string.no_camera_permission));

                                Button button = (Button) alertDialog.findViewById(R.id.close_dialog);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        setUpPermissions();
                                    }
                                });
                                alertDialog.show();
                            } else {
                                // Same routing as the tap path: the profile shot skips the status
                                // check, and other steps need a completed or absent status.
                                if (title.equals("Your profile shot!")) {
                                    Intent intent = TaskContainer.getNextScreen(TaskActivity.this, id, nextScreen);
                                    startActivity(intent);
                                } else {
                                    String profileStatus = Shared_Preferences.getProfileComplete();
                                    if (profileStatus != null && !profileStatus.equals("completed")) {
                                        //user has not completed the account registration process
                                        final Dialog dialog = new Dialog(TaskActivity.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.activity_incomplete_profile);

                                        TextView dialogTitle = (TextView) dialog.findViewById(R.id.incomplete_title);
                                        dialogTitle.setText(getString(R.string.profile_incomplete_title));

                                        TextView description = (TextView) dialog.findViewById(R.id.incomplete_description);

                                        if(profileStatus.equals("NotVerified")) {
                                            description.setText(getString(R.string.profile_incomplete_gallery));
                                        } else {
                                            description.setText(getString(R.string.profile_complete));
                                        }

                                        Button close = (Button) dialog.findViewById(R.id.close_incomplete);
                                        close.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    } else {
                                        //user registration is complete

                                        Intent intent = TaskContainer.getNextScreen(TaskActivity.this, id, nextScreen);
                                        startActivity(intent);
                                    }
                                }

                            }

                        }
                    }, 3000);
                }

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the delayed check while the permission prompt or another screen covers this one.
        if (cameraCheck != null) handler.removeCallbacks(cameraCheck);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A check that was taken off while paused runs as soon as the screen returns, without
        // another 3000 ms wait.
        if (cameraCheck != null) handler.post(cameraCheck);
    }

    private boolean mayRequestCamera() {
        // Below Android M, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // When a rationale is due, the request is made only after the user taps OK on the
        // indefinite Snackbar; otherwise it is made at once. Both paths return false.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
            Snackbar.make(mTitle, R.string.camera_permission,
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok,
                    new View.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        }
                    }).show();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
        return false;
    }

    public void setUpPermissions() {

        // Builds an intent for this app's page in system settings, where the user can grant the
        // camera permission by hand.
        Intent i = new Intent();

        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of this app's back
        // stack and the recents list.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
        // Closes this step, so coming back from settings does not return to a screen whose check
        // has already failed.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its fonts apply to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

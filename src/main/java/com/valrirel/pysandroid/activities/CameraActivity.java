/*
 * Both the camera path and the picker path end in onActivityResult, which writes to the single
 * photoFile chosen in onCreate. It then stores a Selfie row with the time and the last known
 * location, and opens the screen for ordering + 1 through TaskContainer. The file name holds the
 * task id, the ordering and a millisecond timestamp, so each opening of the screen gets its own
 * file. Location is read only when the user allowed it in the shared preferences.
 */
package com.valrirel.pysandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.activity_logic.TaskContainer;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.database.models.UploadScreen;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Camera screen of a task: the device's camera app takes the selfie into a file of the app (or the
 * user picks a photo, where the task allows uploads), which is stored before the next screen opens.
 */
public class CameraActivity extends AppCompatActivity {
    /**
     * The request codes tell apart the two results that come back to onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_PICK_PHOTO = 2;

    private Integer taskId;
    private Integer ordering;
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Bundle extras = getIntent().getExtras();
        // getInt gives 0 when an extra is absent, and both values end up in the file name and in
        // the stored row.
        taskId = extras.getInt("taskId");
        ordering = extras.getInt("ordering");
        TextView required = (TextView) findViewById(R.id.camera_required_text);
        required.setText(extras.getString("required_text"));

        File dir = new File(getFilesDir(), "selfies");
        // The folder is in app-private storage, so the camera app can write there only through the
        // FileProvider URI granted below.
        dir.mkdirs();
        // For example, task 7 at ordering 2 gives selfie_7_2_ followed by the current milliseconds
        // and .jpg.
        photoFile = new File(dir, "selfie_" + taskId + "_" + ordering + "_" + System.currentTimeMillis() + ".jpg");

        Button take = (Button) findViewById(R.id.take_photo);
        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The authority string must match the provider declared for the app, or
                // getUriForFile throws.
                Uri output = FileProvider.getUriForFile(CameraActivity.this, "com.valrirel.pysandroid.fileprovider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                // Write permission on the URI lets the camera app save the picture straight into
                // photoFile.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            }
        });

        Button upload = (Button) findViewById(R.id.upload_photo);
        // The upload button is shown and wired only when the task allows uploads; otherwise it
        // keeps the visibility the layout gives it.
        if (SelfieTask.allowUpload(taskId)) {
            UploadScreen uploadScreen = UploadScreen.getUploadScreenByOrdering(taskId, ordering);
            // Without an upload screen row for this ordering, the button keeps the text from the
            // layout.
            if (uploadScreen != null) {
                upload.setText(uploadScreen.getUploadScreenButtonText());
            }
            upload.setVisibility(View.VISIBLE);
            upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_PICK_PHOTO);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker leaves this screen open and stores nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            // A taken photo is already in photoFile, so only a picked photo must be copied into
            // it, 4 KB at a time.
            if (requestCode == REQUEST_PICK_PHOTO) {
                InputStream in = getContentResolver().openInputStream(data.getData());
                FileOutputStream out = new FileOutputStream(photoFile);
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // After a failed copy, nothing is stored and the user stays on this screen.
            Rollbar.reportException(e, "critical", "Picked photo could not be copied");
            return;
        }
        // This check also covers the camera path: if the camera app returned OK without writing
        // the file, no row is made.
        if (!photoFile.exists()) {
            return;
        }

        // Without a location, the selfie is stored at 0.0, 0.0.
        Double lat = 0.0, lon = 0.0;
        Location location = lastLocation();
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
        // Uses the device's local time as year-month-day, then hours:minutes:seconds on a 24-hour
        // clock.
        String createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Selfie.addSelfie(createdAt, taskId, lat, lon, ordering, photoFile.getAbsolutePath());

        // The next screen is chosen by ordering + 1, so a selfie at ordering 2 leads to whatever
        // TaskContainer gives for 3; finish() keeps this screen out of the back stack.
        startActivity(TaskContainer.getNextScreen(this, taskId, ordering + 1));
        finish();
    }

    // Null unless the user allowed location services and the device knows where it is
    private Location lastLocation() {
        if (!Shared_Preferences.getAllowLocationServices()) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Tries the GPS fix first, then the network provider's; both may be null, so the
            // method can still return null.
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

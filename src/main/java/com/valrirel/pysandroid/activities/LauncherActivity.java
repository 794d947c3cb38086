/*
 * Splash screen that shows a background image and builds the shared Launcher. After a three-second
 * sleep on a background thread it asks the Launcher for the intent of the next screen and starts
 * it, unless this activity is already finishing. Because onPause finishes the activity, leaving
 * the splash early cancels that launch. Failed Google API connections are reported to Rollbar.
 */
package com.valrirel.pysandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.activity_logic.Launcher;
import com.rollbar.android.Rollbar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LauncherActivity extends AppCompatActivity
implements GoogleApiClient.OnConnectionFailedListener{
    /**
     * Static so the timer thread can reach it; it is replaced on every onCreate.
     */
    public static Launcher m_launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);

        getWindow().setBackgroundDrawableResource(R.drawable.screen);

        m_launcher = Launcher.createInstance(this);

        // The plain Thread is not tied to the lifecycle, so it starts the next activity only
        // while this one has not finished in onPause.
        Thread timerThread = new Thread() {
            public void run(){
                try{
                    sleep(3000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
                finally{
                    // Placed in finally so the next screen is still chosen when the sleep is
                    // interrupted.
                    Intent mainIntent = m_launcher.processLaunch();
                    if (!isFinishing()) startActivity(mainIntent);
                }
            }
        };

        timerThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once the next activity covers the splash, finishing here keeps the splash out of the
        // back stack.
        finish();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Rollbar.reportMessage("Connection to Google API Failed");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}

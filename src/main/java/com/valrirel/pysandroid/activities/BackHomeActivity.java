package com.valrirel.pysandroid.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * A task screen whose back key returns to the main screen.
 */
public class BackHomeActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}

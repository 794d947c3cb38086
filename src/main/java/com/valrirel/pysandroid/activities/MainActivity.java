/*
 * Hosts the main screen: a toolbar, a pull-to-refresh container and a bottom navigation whose tabs
 * swap fragments into one container. On creation it records the installed version and blocks with
 * a Play Store dialog when the server reports a higher version code. It also hands any
 * responseString extra to a DatabaseTask, requests location permission and subscribes to push
 * updates. Syncs run through MobileSyncTask, guarded by the static synchInProgress flag, so a new
 * one starts only while that flag is false. completeRefresh, databaseComplete and downloadComplete
 * all finish by rebuilding the selected tab through selectFragment.
 */
package com.valrirel.pysandroid.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.asynchtasks.DatabaseTask;
import com.valrirel.pysandroid.asynchtasks.MobileSyncTask;
import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.fragments.BankFragment;
import com.valrirel.pysandroid.fragments.GalleryFragment;
import com.valrirel.pysandroid.fragments.HomeFragment;
import com.valrirel.pysandroid.fragments.SettingsFragment;
import com.valrirel.pysandroid.interfaces.DatabaseCallback;
import com.valrirel.pysandroid.interfaces.DownloadCallback;
import com.valrirel.pysandroid.threads.DownloadTask;
import com.valrirel.pysandroid.threads.SelfieTaskComplete;
import com.valrirel.pysandroid.utilities.DownloadReceiver;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import java.lang.reflect.Field;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements DownloadCallback, DatabaseCallback {

    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int REQUEST_LOCATION = 0;
    /**
     * Only onResume stores its task here; the pig and swipe listeners keep their tasks in local
     * variables.
     */
    public static MobileSyncTask mSynchTask;
    /**
     * Static, so it is shared by every instance; it is set true before each sync starts and
     * cleared in completeRefresh.
     */
    public static boolean synchInProgress = false;
    protected BottomNavigationView mBottomNav;
    private Toolbar myToolbar;
    private boolean loc;
    /**
     * Index of the selected bottom tab, 0 to 3; the refresh callbacks reselect the tab at this
     * index.
     */
    private int mSelectedItem = 0;
    /**
     * Result of Gallery.checkBadge; a value above zero swaps in the badge version of the inactive
     * gallery icon.
     */
    Integer galleryFlag = -1;
    private SwipeRefreshLayout swipeContainer;
    private TextView mActionBarTitle;
    String versionName = "";
    Integer versionCode = 0;
    /**
     * Registered in onResume and unregistered in onPause, so it gets broadcasts only while the
     * activity is resumed.
     */
    private DownloadReceiver receiver = new DownloadReceiver(this);
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);



        setContentView(R.layout.activity_main);

        // If the package lookup fails, versionCode stays 0 and versionName stays "", and the error
        // is reported as non-critical.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(),0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
            Shared_Preferences.setAppVersionCode(versionCode);
            Shared_Preferences.setAppVersionName(versionName);
        } catch (Exception e) {
            Rollbar.reportException(e, "non-critical", "failed to get app version");
        }

        Integer pysVersion = Shared_Preferences.getAppVersionCodeFromServer();
        // Example: the server reports 53 and the installed code is 52, so the app is marked
        // outdated; a server value of 0 never marks it outdated.
        if(pysVersion>versionCode && pysVersion!=0) {
            Shared_Preferences.setLatestPysVersion(false);

        } else {
            Shared_Preferences.setLatestPysVersion(true);
        }

        // The dialog cannot be cancelled, so only its button closes it; that button opens a
        // chooser for the store page and finishes the activity. The rest of onCreate still runs
        // underneath the dialog.
        if(!Shared_Preferences.getLatestPysVersion()) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("New version required")
                    .setMessage("Visit Google Play Store to install latest update.")
                    .setCancelable(false)
                    .setPositiveButton("Take me to the play store", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valrirel.pysandroid"));
                            startActivity(Intent.createChooser(intent, "Can't find the Play store, please go to the store and get the latest app"));
                            finish();
                        }
                    })
                    .setIcon(R.mipmap.ic_icon)
                    .show();
        }

        Intent intent = getIntent();


        if(intent != null) {
            String responseString = intent.getStringExtra("responseString");
            // A null or empty extra skips the database step; otherwise the string is processed by
            // DatabaseTask, with this activity passed as its callback.
            if (responseString != null && !responseString.isEmpty()) {
                DatabaseTask db = new DatabaseTask(this);
                db.execute(responseString);
            }
        }

        // The flag stored here reflects this moment; a grant given in the permission dialog is
        // written back by onRequestPermissionsResult.
        loc = mayRequestLocation(findViewById(android.R.id.content));

        Shared_Preferences.setAllowLocationServices(loc);

        subscribeToPushService();

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        mActionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        ImageView pig = (ImageView) findViewById(R.id.action_bar_pig);
        pig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap starts a manual sync and shows the spinner itself; while a sync is already
                // running, it only hides the spinner.
                if(!synchInProgress){
                    synchInProgress = true;
                    swipeContainer.setRefreshing(true);
                    MobileSyncTask mSynchTask = new MobileSyncTask(MainActivity.this);
                    mSynchTask.execute((Void) null);
                } else{
                    swipeContainer.setRefreshing(false);
                }
            }
        });
        setSupportActionBar(myToolbar);

        // The pig listener reads swipeContainer only when clicked, after onCreate has assigned it
        // here.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // A pull starts a refresh only while the tab's lists are scrolled to their top.
        swipeContainer.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                return child != null && canScrollUp(child);
            }
        });
        // A pull gesture already shows the spinner, so unlike the pig tap this listener does not
        // set refreshing to true.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!synchInProgress) {
                    synchInProgress = true;

                    MobileSyncTask mSynchTask = new MobileSyncTask(MainActivity.this);
                    mSynchTask.execute((Void) null);
                } else {
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        LinearLayout ll = (LinearLayout) findViewById(R.id.bottom_container);
        ll.setVisibility(View.VISIBLE);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mBottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Shift mode is turned off before the listener is attached and the first tab is drawn, so
        // every tab is laid out in fixed mode from the start.
        disableShiftMode(mBottomNav);


        mBottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                selectFragment(item);
                return true;
            }
        });

        mSelectedItem = 0;

        // onSaveInstanceState keeps nothing, so every onCreate, including after recreation, opens
        // the home tab.
        selectFragment(mBottomNav.getMenu().getItem(mSelectedItem));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // Any single grant counts. Example: coarse denied and fine granted sets loc to true.
            // The result is ORed into the value stored when the request was made.
            for (int result : grantResults) loc |= result == PackageManager.PERMISSION_GRANTED;
            Shared_Preferences.setAllowLocationServices(loc);
        }
    }

    /**
     * Returns true below Android M or when either location permission is already held. Otherwise
     * it requests both, first behind a Snackbar when the system says a rationale should be shown,
     * and returns false; the final answer arrives later in onRequestPermissionsResult.
     */
    private boolean mayRequestLocation(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Only asks when both permissions are missing, since either one is enough.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION) || shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                Snackbar.make(view, R.string.camera_permission, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.M)
                            public void onClick(View v) {
                                requestPermissions(new String[]{
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                }, REQUEST_LOCATION);
                            }
                        })
                        .show();
            } else {
                requestPermissions(new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, REQUEST_LOCATION);
            }
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so every return to the foreground starts a sync
        // unless one is already running.
        if (!synchInProgress) {
            synchInProgress = true;

            mSynchTask = new MobileSyncTask(this);
            mSynchTask.execute((Void) null);
        }


        // Registered on each resume, and paired with the unregister in onPause so the receiver is
        // never registered twice.
        registerReceiver(receiver, new IntentFilter("com.valrirel.pysandroid.downloadreceiver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Walks the view tree depth first; -1 checks the upward direction. Example: a list inside a
     * FrameLayout that is scrolled down returns true, so the pull is ignored.
     */
    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (canScrollUp(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void subscribeToPushService() {

        FirebaseMessaging.getInstance().subscribeToTopic("updates");
    }





    /**
     * Leaves the bundle empty and skips super, so no view or fragment state is saved for
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    public void completeRefresh() {
        // Clearing the flag lets the next pull, pig tap or resume start another sync.
        synchInProgress = false;
        swipeContainer.setRefreshing(false);
        DownloadTask downloadTask = new DownloadTask(this, this);



        SelfieTaskComplete.checkNotUploaded(this);

        // Rebuilds the current tab so its new fragment shows the data just synced.
        selectFragment(mBottomNav.getMenu().getItem(mSelectedItem));
    }

    /**
     * Uses reflection to set the private mShiftingMode field of the support library's menu view.
     * If that field does not exist, the error is logged and shifting stays on.
     */
    public void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Restores the accessibility flag once the value has been written.
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);

                // Reapplying each item's checked state makes it lay out again under the new mode.
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }

    /**
     * Maps the chosen item to a new fragment, active icon, title and tab index; an unknown id
     * falls back to home. Every other tab gets its inactive icon, and the back stack is emptied
     * before the new fragment replaces the container.
     */
    protected void selectFragment(MenuItem item) {
        android.support.v4.app.Fragment frag;

        int active_icon;
        String title;
        // Read again on every call, so the gallery badge reflects the current gallery state each
        // time a tab is drawn.
        galleryFlag = Gallery.checkBadge();

        switch (item.getItemId()) {
            case R.id.action_home:
                frag = HomeFragment.newInstance();
                active_icon = R.drawable.home_active;
                title = "PAY YOUR SELFIE";
                mSelectedItem = 0;
                break;
            case R.id.action_gallery:
                frag = GalleryFragment.newInstance();
                active_icon = R.drawable.gallery_active;
                title = "Selfie Shelfie";
                mSelectedItem = 1;
                break;
            case R.id.action_bank:
                frag = BankFragment.newInstance();
                active_icon = R.drawable.bank_active;
                title = "Selfie Cash";
                mSelectedItem = 2;
                break;
            case R.id.action_settings:
                frag = SettingsFragment.newInstance();
                active_icon = R.drawable.settings_active;
                title = "General Stuff";
                mSelectedItem = 3;
                break;
            default:
                frag = HomeFragment.newInstance();
                active_icon = R.drawable.home_active;
                title = "PAY YOUR SELFIE";
                mSelectedItem = 0;
                break;
        }


        for(int i = 0; i < mBottomNav.getMenu().size(); i++) {
            MenuItem menuItem = mBottomNav.getMenu().getItem(i);
            if(menuItem.getItemId() != item.getItemId()) {
                switch(menuItem.getItemId()) {
                    case R.id.action_home:
                        menuItem.setIcon(R.drawable.home_inactive);
                        break;
                    case R.id.action_gallery:

                        // Example: a checkBadge result of 2 shows the badge icon; 0 or -1 shows
                        // the plain icon.
                        if(galleryFlag>0) {
                            // Clearing the tint list lets the badge drawable keep its own colours.
                            // It stays cleared for the rest of this view's life, even after the
                            // badge goes away.
                            mBottomNav.setItemIconTintList(null);
                            menuItem.setIcon(R.drawable.gallery_badge_inactive);
                        } else {
                            menuItem.setIcon(R.drawable.gallery_inactive);
                        }
                        break;
                    case R.id.action_bank:
                        menuItem.setIcon(R.drawable.bank_inactive);
                        break;
                    case R.id.action_settings:
                        menuItem.setIcon(R.drawable.settings_inactive);
                        break;
                }
                menuItem.setChecked(false);
            }
        }

        item.setChecked(true);
        item.setIcon(active_icon);
        mActionBarTitle.setText(title);

        // Pops every back stack entry right away, so the new tab starts from the root and back
        // does not step through an older tab's fragments.
        while(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        if(frag != null) {
            // Skips the swap once the activity is finishing, for example after the exit dialog's
            // Yes or the update dialog's button.
            if(!isFinishing()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, frag, frag.getTag());
                try {
                    // Allowing state loss lets a refresh callback swap fragments even after state
                    // was saved. If it still throws, the exception is swallowed and the old
                    // fragment stays.
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e){

                }
            }
        }
    }

    @Override
    public void databaseComplete() {
        // Rebuilds the selected tab once the database work reports that it is done.
        selectFragment(mBottomNav.getMenu().getItem(mSelectedItem));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void downloadComplete() {
        // Goes through runOnUiThread, so the fragment swap happens on the UI thread whatever
        // thread calls this.
        refreshViewFromWorkerThread();
    }

    @Override
    public void onBackPressed() {
        // Back never pops fragments here; it always asks before exiting.
        doExit();
    }

    private void doExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  //Alertdialog
        // Not cancelable, so only Yes or No can close it.
        builder.setCancelable(false);
        builder.setMessage("Would you like to exit?");
        builder.setIcon(R.mipmap.ic_icon);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void refreshViewFromWorkerThread() {                                                     // Refreshes the current fragment on the UI thread.
        final MainActivity activity = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mSelectedItem is read when the runnable runs, not when it is posted, so a tab
                // change made in between wins.
                activity.selectFragment(activity.mBottomNav.getMenu().getItem(activity.mSelectedItem));
            }
        });
    }
}

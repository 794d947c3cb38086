/*
 * Builds the bank screen from stored balances and preferences and sends cashout requests. On view
 * creation it may show one warning dialog, for an incomplete profile or a missing pay account.
 * Until the profile is completed it folds approved money into pending. It then shows both amounts
 * as currency, picks the pig background from the approved amount and lists past cashouts. The
 * cashout button is enabled only at 20 or more approved while Cashout.open is true, and a tap
 * checks the preferences again before starting CashoutTask with the host activity as its callback.
 * onDetach clears a private field of the support Fragment by reflection.
 */
package com.valrirel.pysandroid.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.asynchtasks.CashoutTask;
import com.valrirel.pysandroid.database.models.Cashout;
import com.valrirel.pysandroid.database.models.CashoutViewAdapter;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.UserBalances;
import com.valrirel.pysandroid.interfaces.DownloadCallback;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import java.lang.reflect.Field;
import java.text.NumberFormat;

/**
 * Shows the user's balances and cashout history, and sends cashout requests.
 */
public class BankFragment extends android.support.v4.app.Fragment {

    /**
     * Approved balance as formatted currency text, shown in piggybank.
     */
    String showBalance;
    /**
     * Read from UserBalances on each onCreateView, and set to 0.0 there when the profile is not
     * completed.
     */
    Double approved_balance;
    /**
     * Pending amount shown on screen, which also holds the approved amount while the profile is
     * not completed.
     */
    Double pending_balance;
    /**
     * Count from Selfie.getNumPendingPhotos(), shown in a sentence under the pending amount.
     */
    Integer numPending;
    TextView showPending;
    TextView pendingCount;
    RecyclerView recycleView;
    TextView piggybank;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public BankFragment(){

    }

    /**
     * Builds the fragment with no arguments Bundle; all state is read from preferences and models
     * in onCreateView.
     */
    public static Fragment newInstance(){
        BankFragment fragment = new BankFragment();
        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Brings up the main pig bank
        View fragview = inflater.inflate(R.layout.activity_cashout, container, false);

        // Kept final so the click listeners below can build dialogs on the same activity.
        final Activity activity = getActivity();

        // Read once for the warning and balance logic; the cashout click reads both values again.
        final String profileStatus = Shared_Preferences.getProfileComplete();
        final String pay_account   = Shared_Preferences.getPayAccount();

        // Warn about an incomplete profile or a missing PayPal account
        approved_balance = UserBalances.getApprovedBalance();
        // A null status skips this dialog. Example: status "NotVerified" with 3.00 approved shows
        // the profile dialog, while the same status with 0.00 approved falls through to the pay
        // account check.
        if ( (profileStatus != null) && !(profileStatus.equals("completed")) && (approved_balance > 0) ) {
            final Dialog alertDialog = new Dialog(activity);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.oops_dialog);

            TextView oopsy_title = (TextView) alertDialog.findViewById(R.id.dialog_title);
            oopsy_title.setText(getString(R.string.profile_incomplete_gallery_title));
            TextView oopsy = (TextView) alertDialog.findViewById(R.id.dialog_details);
            // "NotVerified" gets the gallery text; every other non-completed status gets the
            // profile_complete string.
            if(profileStatus.equals("NotVerified")){
                oopsy.setText(getString(R.string.profile_incomplete_gallery));
            }else{
                oopsy.setText(getString(R.string.profile_complete));
            }

            Button closepig = (Button) alertDialog.findViewById(R.id.close_dialog);
            closepig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }else if( (pay_account == null) || pay_account.isEmpty() ){
            final Dialog alertDialog = new Dialog(activity);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.activity_incomplete_profile);

            TextView oopsy_title = (TextView) alertDialog.findViewById(R.id.incomplete_title);
            oopsy_title.setText("PayPal");
            TextView oopsy = (TextView) alertDialog.findViewById(R.id.incomplete_description);
            oopsy.setText("Please setup your PayPal account! "
                    + "We want you to earn cash for your selfies, but in order"
                    + " to pay you we need your PayPal email. Please go to "
                    + "Settings and set your PayPal email. You can't cashout "
                    + "until you do.");

            Button closePopup = (Button) alertDialog.findViewById(R.id.close_incomplete);
            closePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }

        // Formats with the device's default locale and currency.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();

        // Until the profile is completed, approved money counts as pending
        pending_balance = UserBalances.getPendingBalance();
        // Unlike the dialog check above, a null status counts as not completed here. Example:
        // pending 1.50, approved 4.00, status "NotVerified" gives 5.50 pending and 0.00 approved,
        // so the empty background is shown and the button is not enabled.
        if( (profileStatus == null) || !(profileStatus.equals("completed")) ){
            pending_balance += approved_balance;
            approved_balance = 0.0;
        }

        // To show the amount Pending
        showPending = (TextView) fragview.findViewById(R.id.amount_pending);
        showPending.setText(formatter.format(pending_balance));

        // To show number of pending photos
        pendingCount = (TextView) fragview.findViewById(R.id.describe_pending);
        numPending = Selfie.getNumPendingPhotos();
        String printCount = "You have " + numPending.toString() + " photos pending approval.";
        pendingCount.setText( printCount);

        // To show Approved Balance
        showBalance = formatter.format(approved_balance);
        // Its background is chosen below in bands of 2.50 up to 15, then above 15 and below 20,
        // then 20 or more. Zero or a negative amount gets progressbar01. Example: 6.00 falls in
        // the third band, progressbar31x.
        piggybank = (TextView) fragview.findViewById(R.id.pig_balance);
        piggybank.setText(showBalance);

        // The host activity must implement DownloadCallback, or this cast throws when the view is
        // created.
        final DownloadCallback cb = (DownloadCallback) getActivity();

        // Set the pig bank background for the approved balance
        if (approved_balance > 0.0 && approved_balance <= 2.50) { piggybank.setBackgroundResource(R.drawable.progressbar11x); }
        else if (approved_balance > 2.50 && approved_balance <= 5)  {  piggybank.setBackgroundResource(R.drawable.progressbar21x); }
        else if (approved_balance > 5 && approved_balance <= 7.5)  {  piggybank.setBackgroundResource(R.drawable.progressbar31x); }
        else if (approved_balance > 7.5 && approved_balance <= 10)  {  piggybank.setBackgroundResource(R.drawable.progressbar41x); }
        else if (approved_balance > 10 && approved_balance <= 12.5)  {  piggybank.setBackgroundResource(R.drawable.progressbar51x); }
        else if (approved_balance > 12.5 && approved_balance <= 15)  {  piggybank.setBackgroundResource(R.drawable.progressbar61x); }
        else if (approved_balance > 15 && approved_balance < 20)  {  piggybank.setBackgroundResource(R.drawable.progressbar71x); }
        else if (approved_balance >= 20)  {  piggybank.setBackgroundResource(R.drawable.progressbar81x); }
        else{ piggybank.setBackgroundResource(R.drawable.progressbar01); }

        // If you have sufficient $$ you can turn the CashoutButton on
        Button cashout = (Button) fragview.findViewById(R.id.cashout_button);
        // The 20 threshold matches the top background band. This block only enables the button and
        // never disables it, so in every other case the button keeps the state the layout gives
        // it.
        if ( (approved_balance >= 20) && (Cashout.open == true) ) {
            cashout.setTextColor(getResources().getColor(R.color.colorBackgrd));
            cashout.setEnabled(true);
        }
        // The listener is attached in every case, but taps reach it only while the button is
        // enabled.
        cashout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read again because Settings may have changed the values since the view was
                // built.
                String profileStatus = Shared_Preferences.getProfileComplete();
                String pay_account   = Shared_Preferences.getPayAccount();
                // Unlike the check in onCreateView, this one does not need a positive approved
                // balance, and a null status skips it.
                if( (profileStatus != null) && !(profileStatus.equals("completed")) ){

                    final Dialog alertDialog = new Dialog(activity);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.activity_incomplete_profile);

                    TextView oopsy_title = (TextView) alertDialog.findViewById(R.id.incomplete_title);
                    oopsy_title.setText(getString(R.string.profile_incomplete_title));
                    TextView oopsy = (TextView) alertDialog.findViewById(R.id.incomplete_description);
                    // The text chosen for each status is the same as in the creation-time dialog.
                    if( profileStatus.equals("NotVerified") ){
                        oopsy.setText(getString(R.string.profile_incomplete_gallery));
                    }else {
                        oopsy.setText(getString(R.string.profile_complete));
                    }

                    Button closePopup = (Button) alertDialog.findViewById(R.id.close_incomplete);
                    closePopup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }else if( (pay_account == null) || pay_account.isEmpty() ){
                    // The same PayPal dialog as in onCreateView, so a cashout never starts without
                    // a stored pay account.
                    final Dialog alertDialog = new Dialog(activity);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.activity_incomplete_profile);

                    TextView oopsy_title = (TextView) alertDialog.findViewById(R.id.incomplete_title);
                    oopsy_title.setText("PayPal");
                    TextView oopsy = (TextView) alertDialog.findViewById(R.id.incomplete_description);
                    oopsy.setText("Please setup your PayPal account! "
                            + "We want you to earn cash for your selfies, but in order"
                            + " to pay you we need your PayPal email. Please go to "
                            + "Settings and set your PayPal email. You can't cashout "
                            + "until you do.");

                    Button closePopup = (Button) alertDialog.findViewById(R.id.close_incomplete);
                    closePopup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();

                }else{
                    // Cleared before sending, so a rebuilt view will not enable the button again.
                    // The current button is disabled too, so a second tap sends nothing.
                    Cashout.open = false;
                    // Here view is the cashout button itself.
                    view.setEnabled(false);
                    
                    // Start async task to send request
                    CashoutTask.sendCashoutTask(cb, activity.getApplicationContext() );
                } 
            }
        });

        // History of the Cashouts requests
        recycleView = (RecyclerView) fragview.findViewById(R.id.cashout_recycler_view);
        recycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the cashout list as it stands when the view is created, so a request
        // sent by this screen shows only after the view is built again.
        CashoutViewAdapter adapter = new CashoutViewAdapter(getActivity(), Cashout.getAllCashouts());
        recycleView.setAdapter(adapter);
        // Tells RecyclerView that changes to the adapter's items do not change its own size.
        recycleView.setHasFixedSize(true);

        // The view is returned whether or not a warning dialog was shown, and it is drawn beneath
        // any such dialog.
        return fragview;
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Clear the support library's child fragment manager after detaching
        try {
            // Looks the field up by name on the support Fragment class. If that class has no such
            // field, NoSuchFieldException is logged and detaching goes on.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // Runs after super.onDetach() so that the framework's own detach work is finished
            // first.
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            Log.v("fragment error", "no such field");

        } catch (IllegalAccessException e) {
            Log.v("fragment error", "runtime exception");

        } catch (Exception e) { Log.v("fragment error", e.toString());
        }
    }
}

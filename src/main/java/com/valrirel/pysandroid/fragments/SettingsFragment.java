/*
 * The fields are filled from Shared_Preferences each time the view is created. Saving trims the
 * typed e-mail, stores it locally first and then sends it with PayAccountTask. The resend button
 * starts EmailVerificationTask. Both tasks get the host activity.
 */
package com.valrirel.pysandroid.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrirel.pysandroid.R;
import com.valrirel.pysandroid.asynchtasks.EmailVerificationTask;
import com.valrirel.pysandroid.asynchtasks.PayAccountTask;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

/**
 * The user's account: name and referral code, the PayPal e-mail for cashouts and the verification
 * e-mail.
 */
public class SettingsFragment extends Fragment {

    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragview = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView name = (TextView) fragview.findViewById(R.id.settings_name);
        name.setText(Shared_Preferences.getUsername());
        TextView referral = (TextView) fragview.findViewById(R.id.settings_referral);
        referral.setText(Shared_Preferences.getReferralCode());

        final EditText payAccount = (EditText) fragview.findViewById(R.id.paypal_email);
        payAccount.setText(Shared_Preferences.getPayAccount());
        Button save = (Button) fragview.findViewById(R.id.save_paypal);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim drops leading and trailing spaces, so they never reach the stored value or
                // the server.
                String email = payAccount.getText().toString().trim();
                // The preference is written before the task starts, without waiting for its reply.
                Shared_Preferences.setPayAccount(email);
                // An empty field stores and sends an empty string.
                new PayAccountTask(getActivity(), email).execute((Void) null);
            }
        });

        Button verify = (Button) fragview.findViewById(R.id.resend_verification);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts one task.
                new EmailVerificationTask(getActivity()).execute((Void) null);
            }
        });
        return fragview;
    }
}

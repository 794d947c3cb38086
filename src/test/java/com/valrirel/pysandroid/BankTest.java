/*
 * Drives MainActivity's bank tab against the server. The helper makes a user with twenty dollars
 * approved by going through the selfie upload, completion and sync endpoints. Tests then tap
 * cashout and compare the screen text, the stored Cashout rows, the approved balance and the
 * server's record. Other tests set balances and profile state directly in the local database and
 * preferences, then switch tabs so the bank tab is drawn again from them.
 */
package com.valrirel.pysandroid;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.database.models.AppDBRevision;
import com.valrirel.pysandroid.database.models.Cashout;
import com.valrirel.pysandroid.database.models.UserBalances;
import com.valrirel.pysandroid.utilities.Shared_Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bank tab and cashing out. */
public class BankTest extends AppTestCase {

    /** A verified user whose park selfie the server accepted: $20 approved. */
    private static String userWithTwentyDollars(boolean payPalOnServer) throws Exception {
        String name = loggedInUser(true);
        if (payPalOnServer) {
            // Registering the PayPal account is optional, so one caller can get a user whose
            // payout the server refuses.
            post("/mobile/pay_account", new JSONObject().put("username", name).put("email", "pay@example.com").put("type", "paypal"));
        }
        // Asks for an upload slot for ordering 2 of task 102; the first selfie in the reply
        // carries the URL the photo is PUT to.
        JSONObject task = post("/mobile/selfie", new JSONObject().put("username", name).put("selfieTaskID", 102)
                .put("photos", new JSONArray().put(new JSONObject().put("order", 2).put("taken_at", "2026-12-01 10:00:00"))));
        put(task.getJSONArray("selfies").getJSONObject(0).getString("url"),
                Files.readAllBytes(new File("stubs/server/images/task.jpg").toPath()));
        // Completing the selfie and then syncing on the server side settles its reward before the
        // app's own first sync, which the tests expect to show $20.00 approved.
        post("/mobile/selfie/complete", new JSONObject().put("username", name).put("selfieTaskID", 102).put("ordering", 2));
        post("/mobile/sync", new JSONObject().put("Username", name));
        return name;
    }

    /**
     * Taps the bank item in the bottom navigation, then settles so the tab's views exist before
     * callers look them up by id.
     */
    private static MainActivity bankTab(MainActivity main) throws Exception {
        main.findViewById(R.id.action_bank).performClick();
        settle(100);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void cashoutAtTwentyDollarsPaysAndRecordsIt() throws Exception {
        String name = userWithTwentyDollars(true);
        MainActivity main = bankTab(openMain(name, "secret1"));
        // A pay account is on file, so neither the profile dialog nor the PayPal dialog is
        // expected here.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("$20.00", text(main, R.id.pig_balance));
        assertEquals("$0.00", text(main, R.id.amount_pending));
        assertEquals("You have 0 photos pending approval.", text(main, R.id.describe_pending));
        Button cashout = (Button) main.findViewById(R.id.cashout_button);
        assertTrue(cashout.isEnabled());

        cashout.performClick();
        assertFalse(cashout.isEnabled()); // a second tap sends nothing
        // The payout answer arrives asynchronously, so the test waits for the success toast
        // instead of asserting at once.
        waitFor(() -> "Your cashout has been processed!".equals(lastToast()));
        assertEquals("accepted", serverUser(name).getJSONArray("cashouts").getJSONObject(0).getString("status"));
        assertEquals(1, Cashout.getAllCashouts().size());
        assertEquals("$20.00 sent to pay@example.com", Cashout.getAllCashouts().get(0).getDesc());
        assertEquals(Double.valueOf(0.0), UserBalances.getApprovedBalance());
        // Storing the cashout also raises the local database revision above zero.
        assertTrue(AppDBRevision.getAppDBLatest() > 0);

        // Once settled, the redrawn tab shows the emptied balance, a disabled button and the
        // single history row.
        settle(200);
        assertEquals("$0.00", text(main, R.id.pig_balance));
        assertFalse(main.findViewById(R.id.cashout_button).isEnabled());
        RecyclerView history = (RecyclerView) main.findViewById(R.id.cashout_recycler_view);
        assertEquals("$20.00 sent to pay@example.com",
                ((TextView) history.getChildAt(0).findViewById(R.id.cashout_desc)).getText().toString());
    }

    @Test
    public void refusedCashoutStoresNothing() throws Exception {
        // This user has no pay account on the server, so the server refuses the payout.
        String name = userWithTwentyDollars(false);
        MainActivity main = openMain(name, "secret1");
        Shared_Preferences.setPayAccount("only.here@example.com"); // never reached the server
        bankTab(main).findViewById(R.id.cashout_button).performClick();
        waitFor(() -> "We were unable to process your cashout, please ensure you have a data connection and try again.".equals(lastToast()));
        assertTrue(Cashout.getAllCashouts().isEmpty());
        // The server still logs the attempt as refused, while locally no Cashout row is written
        // and the $20 stays approved.
        assertEquals("refused", serverUser(name).getJSONArray("cashouts").getJSONObject(0).getString("status"));
        assertEquals(Double.valueOf(20.0), UserBalances.getApprovedBalance());
    }

    @Test
    public void unverifiedProfileFoldsApprovedIntoPendingAndSaysWhy() throws Exception {
        // Opening the activity starts a sync; waiting for it to finish keeps it from overwriting
        // the preference and balances set next.
        loggedInUser(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.synchInProgress);
        Shared_Preferences.setProfileComplete("NotVerified");
        UserBalances.updateUserBalance(3.0, 22.0, 25.0, 0); // net counts the pending too
        bankTab(main);
        // The unverified profile makes the tab show the 3 and the 22 together as $25.00 pending,
        // leaving nothing to cash out.
        assertEquals("$25.00", text(main, R.id.amount_pending));
        assertEquals("$0.00", text(main, R.id.pig_balance));
        assertFalse(main.findViewById(R.id.cashout_button).isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.profile_incomplete_gallery), ((TextView) dialog.findViewById(R.id.dialog_details)).getText().toString());
        dialog.findViewById(R.id.close_dialog).performClick();
        assertFalse(dialog.isShowing());

        // With the profile completed and the pay account emptied, the next visit shows the PayPal
        // dialog instead; going home first makes the bank tab draw again.
        Shared_Preferences.setProfileComplete("completed");
        Shared_Preferences.setPayAccount("");
        main.findViewById(R.id.action_home).performClick();
        bankTab(main);
        Dialog payPal = ShadowDialog.getLatestDialog();
        assertEquals("PayPal", ((TextView) payPal.findViewById(R.id.incomplete_title)).getText().toString());
        payPal.findViewById(R.id.close_incomplete).performClick();
        assertFalse(payPal.isShowing());
        // The PayPal dialog only prompts: once it is closed, cashout stays enabled for the 22
        // approved.
        assertTrue(main.findViewById(R.id.cashout_button).isEnabled());
    }

    @Test
    public void pigPictureFollowsTheApprovedBalancesTier() throws Exception {
        loggedInUser(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.synchInProgress);
        Shared_Preferences.setPayAccount("pay@example.com");
        // Balances are paired by index with the expected pig drawable. Neighbours such as 2.50 and
        // 2.51 sit on either side of a tier edge: 0 gives progressbar01, 0.01 and 2.50 give 11x,
        // 2.51 and 5 give 21x, and 20 and 35 both give 81x.
        double[] balances = {0, 0.01, 2.50, 2.51, 5, 7.5, 10, 12.5, 15, 19.99, 20, 35};
        int[] pigs = {R.drawable.progressbar01, R.drawable.progressbar11x, R.drawable.progressbar11x,
                R.drawable.progressbar21x, R.drawable.progressbar21x, R.drawable.progressbar31x, R.drawable.progressbar41x,
                R.drawable.progressbar51x, R.drawable.progressbar61x, R.drawable.progressbar71x,
                R.drawable.progressbar81x, R.drawable.progressbar81x};
        for (int i = 0; i < balances.length; i++) {
            UserBalances.updateUserBalance(0.0, balances[i], balances[i], 0);
            // Home then bank again, so the tab is drawn anew from the balance just stored.
            main.findViewById(R.id.action_home).performClick();
            bankTab(main);
            TextView pig = (TextView) main.findViewById(R.id.pig_balance);
            assertEquals("balance " + balances[i], pigs[i], shadowOf(pig.getBackground()).getCreatedFromResId());
            // Cashout unlocks at exactly 20: 19.99 keeps it disabled, while 20 and 35 enable it.
            assertEquals(balances[i] >= 20, main.findViewById(R.id.cashout_button).isEnabled());
        }
    }
}

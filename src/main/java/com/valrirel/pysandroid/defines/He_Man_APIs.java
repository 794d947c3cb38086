package com.valrirel.pysandroid.defines;

import com.valrirel.pysandroid.BuildConfig;
import com.valrirel.pysandroid.asynchtasks.RemoteApiTask;

import java.util.concurrent.ExecutionException;

/**
 * SERVER_BASE plus the fixed mobile API paths, and a blocking fetch helper.
 */
public class He_Man_APIs {

    /*
     * PUBLIC FIELDS
     */

    // Backend server: the pys.server system property when set, else the build's server
    public static String SERVER_BASE = System.getProperty("pys.server", BuildConfig.BASE_SERVER);

    // JSON APIs on top
    public static String USER_API = SERVER_BASE + "/mobile/user";
    /**
     * These URLs are built once, when the class loads. Reassigning SERVER_BASE afterwards leaves
     * every API string pointing at the old base.
     */
    public static String AUTH_API = SERVER_BASE + "/mobile/auth";
    public static String USER_DEVICE = SERVER_BASE + "/mobile/device";
    public static String SYNC_API = SERVER_BASE + "/mobile/sync";
    public static String SELFIE_API = SERVER_BASE + "/mobile/selfie";
    public static String SELFIE_URL_API = SERVER_BASE + "/mobile/selfie/url";
    public static String SELFIE_COMPLETE_API = SERVER_BASE + "/mobile/selfie/complete";
    public static String CASHOUT_API = SERVER_BASE + "/mobile/cashout";
    public static String RESET_PASSWORD = SERVER_BASE + "/mobile/relogin";
    public static String EMAIL_VERIFICATION = SERVER_BASE + "/mobile/reverify";
    public static String PAY_ACCOUNT = SERVER_BASE + "/mobile/pay_account";


    /*
     * HELPER FUNCTIONS
     */

    /**
     * Runs a RemoteApiTask for the given URL and waits for its result.
     * Returns an empty string if the task is interrupted or fails.
     */
    public static String getJsonApi(String api) {
        RemoteApiTask apiTask = new RemoteApiTask(api);
        apiTask.execute((Void) null);
        // This stays empty if get() throws, so callers see the same value for a failed or
        // interrupted task.
        String res = "";
        try {
            // get() blocks the calling thread until the task finishes.
            res = apiTask.get();
        }catch(InterruptedException e1) {
            e1.printStackTrace();
        }catch(ExecutionException e2) {
            e2.printStackTrace();
        }
        return res;
    }

} // End class

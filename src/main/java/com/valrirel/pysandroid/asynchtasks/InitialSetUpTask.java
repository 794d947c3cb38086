/*
 * Builds the register and login requests and sends them to their endpoints. Each method first
 * resets the three stored DB revisions to 0, so the body always reports revision 0 for all three.
 * It also stores the device model and adds the device token, device type, OS level and app version
 * to the body. Neither method starts a thread: each runs callAPI on the calling thread and returns
 * its HTTPReturn directly.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.os.Build;

import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.utilities.APIHelper;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialSetUpTask {

    /* attempts to register a new user with the API
     * and returns the result
     */
    public static HTTPReturn addUser(String email, String password) {
        String json = "";

        // Load up default 0 versions
        Shared_Preferences.setAppDbRevision(0);
        Shared_Preferences.setMacroDbRevision(0);
        Shared_Preferences.setMicroDbRevision(0);

        String android_os = String.valueOf(Build.VERSION.SDK_INT);
        String android_build_version = Build.VERSION.RELEASE;
        String carrier = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The model is both stored locally and sent in the body.
        Shared_Preferences.setDeviceModel(model);

        // The stored referrer is sent as referred_by; only registration includes it.
        String referrer_code = Shared_Preferences.getReferrer();

        // build jsonObject
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("microDBVersion", Shared_Preferences.getMicroDbRevision());
            jsonObject.accumulate("appDBVersion", Shared_Preferences.getAppDbRevision());
            jsonObject.accumulate("macroDBVersion", Shared_Preferences.getMacroDbRevision());
            jsonObject.accumulate("username", email);
            jsonObject.accumulate("password", password);
            jsonObject.accumulate("device_token", Shared_Preferences.getDeviceToken());
            jsonObject.accumulate("device_type", "Android");
            // os_version carries the numeric SDK level, not the release name.
            jsonObject.accumulate("os_version", android_os);
            jsonObject.accumulate("app_version", Shared_Preferences.getAppVersionCode().toString());
            jsonObject.accumulate("model", model);
            jsonObject.accumulate("referred_by", referrer_code);
            // convert JSONObject to String
            json = jsonObject.toString();

        } catch (JSONException e) {
            Rollbar.reportException(e, "critical", "Can't create json object");
        }
        // If building the JSON failed, json is still the empty string and that empty body is sent
        // anyway.
        return APIHelper.callAPI(He_Man_APIs.USER_API, json);
    }

    /* attempts to authenticate an existing user with the API
     * and returns the result
     */
    public static HTTPReturn authenticateUser(String email, String password) {
        String json = "";

        // Load up default 0 versions
        Shared_Preferences.setAppDbRevision(0);
        Shared_Preferences.setMacroDbRevision(0);
        Shared_Preferences.setMicroDbRevision(0);

        String android_os = String.valueOf(Build.VERSION.SDK_INT);
        String android_build_version = Build.VERSION.RELEASE;
        String carrier = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        Shared_Preferences.setDeviceModel(model);

        // build jsonObject
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("microDBVersion", Shared_Preferences.getMicroDbRevision());
            jsonObject.accumulate("appDBVersion", Shared_Preferences.getAppDbRevision());
            jsonObject.accumulate("macroDBVersion", Shared_Preferences.getMacroDbRevision());
            jsonObject.accumulate("username", email);
            jsonObject.accumulate("password", password);
            jsonObject.accumulate("device_token", Shared_Preferences.getDeviceToken());
            jsonObject.accumulate("device_type", "Android"); // Hard code device type
            jsonObject.accumulate("os_version", android_os);
            jsonObject.accumulate("app_version", Shared_Preferences.getAppVersionCode().toString());
            jsonObject.accumulate("model", model);

            // convert JSONObject to String
            json = jsonObject.toString();
        } catch (JSONException e) {
            Rollbar.reportException(e, "critical", "Can't create json object");
        }
        // The JSONException catch covers only building the body. The request is sent even if that
        // step failed.
        return APIHelper.callAPI(He_Man_APIs.AUTH_API, json);
    }

}

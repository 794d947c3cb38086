/*
 * Keeps the app's settings in one private SharedPreferences file, reached through static getters
 * and setters that all go through the m_preferences field. setSharedPreferences must run first,
 * since every other method dereferences that field and would throw NullPointerException while it
 * is still null. String getters return null for an unset key, while Boolean and Integer getters
 * fall back to the matching default constant. Each setter writes one key with apply(), and
 * setAppVersionCode also starts an UpdateDeviceTask.
 */
package com.valrirel.pysandroid.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrirel.pysandroid.asynchtasks.UpdateDeviceTask;

public class Shared_Preferences {
    // Context to store activity information
    public static Context m_ctx = null;
    // SharedPreferences keys
    public static final String SETTINGS = "com.valrirel.SETTINGS";
    /**
     * These keys share the prefix of SETTINGS, and InstallReferrerReceiver writes REFERRER into
     * this same file by name, so getReferrer returns what that receiver stored.
     */
    public static final String USER_NAME = "com.valrirel.USER_NAME";
    public static final String FULL_NAME = "com.valrirel.FULL_NAME";
    public static final String REFERRAL_CODE = "com.valrirel.REFERRAL_CODE";
    public static final String DEVICE_TOKEN = "com.valrirel.DEVICE_TOKEN";
    public static final String PAY_ACCOUNT = "com.valrirel.PAY_ACCOUNT";
    public static final String REFERRER = "com.valrirel.REFERRER";
    /**
     * Used only as a key: it joins the text of the USER_NAME constant rather than any stored user
     * name, giving PROFILE_com.valrirel.USER_NAME.jpeg, and the profile image file name is stored
     * under it.
     */
    public static final String PROFILE_IMAGE_FILENAME = "PROFILE_"+ USER_NAME + ".jpeg";
    public static final String PROFILE_LOCATION = "com.valrirel.PROFILE_LOCATION";
    public static final String PROFILE_DOB = "com.valrirel.PROFILE_DOB";
    public static final String DEVICE_MODEL = "com.valrirel.DEVICE_MODEL";
    public static final String PROFILE_COMPLETE = "com.valrirel.PROFILE_COMPLETE";
    public static final String APP_JWT = "com.valrirel.APP_JWT";

    // Defaults
    public static final Boolean PROFILE_FROM_DOWNLOAD = false;
    /**
     * These Boolean and Integer constants, and PROFILE_FROM_DOWNLOAD above, are fallback defaults,
     * not keys; their getters and setters use literal keys equal to the constant names, such as
     * "LATEST_PYS_VERSION", without the com.valrirel prefix.
     */
    public static final Boolean LATEST_PYS_VERSION = true;

    /**
     * All three revisions read as 0 until a setter first stores a value.
     */
    public static final Integer MICRO_DB_REVISION = 0;
    public static final Integer MACRO_DB_REVISION = 0;
    public static final Integer APP_DB_REVISION = 0;
    /**
     * Unlike its neighbours, this String is a default, not a key: getAppVersionName returns this
     * text itself when nothing is stored under "APP_VERSION_NAME".
     */
    public static final String APP_VERSION_NAME = "com.valrirel.APP_VERSION";
    public static final Integer APP_VERSION_CODE_FROM_SERVER = 0;
    public static final Integer APP_VERSION_CODE = 0;

    public static final Boolean ALLOW_LOCATION_SERVICES = false;

    /**
     * Gives callers the shared instance directly; it is null until setSharedPreferences has run.
     */
    public static SharedPreferences getSharedPreferences() {
      return m_preferences;
    }

    /**
     * Single instance used by every method here; calling setSharedPreferences again with the same
     * SETTINGS name reaches the same stored data, so reassigning it loses nothing.
     */
    static private SharedPreferences m_preferences = null;

  //  This method should be called in ApplicationOnCreate()
  // Setup which SharedPreferences to use for the singleton
  public static void setSharedPreferences(Context ctx) {
        m_ctx = ctx;
        // MODE_PRIVATE keeps the file to this app; InstallReferrerReceiver opens the same SETTINGS
        // name with mode 0, the same value, so both see the same data.
        m_preferences = m_ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Like the other String getters, this returns null if the key has never been set.
     */
    public static String getUsername() {
        return m_preferences.getString(USER_NAME, null);
    }

    public static String getDeviceToken() {
        return m_preferences.getString(DEVICE_TOKEN, null);
    }

    public static String getReferralCode() {
        return m_preferences.getString(REFERRAL_CODE, null);
    }

    public static String getFullName() {
        return m_preferences.getString(FULL_NAME, null);
    }

    public static String getPayAccount() { return m_preferences.getString(PAY_ACCOUNT, null); }

    public static String getReferrer() { return m_preferences.getString(REFERRER, null); }

    public static String getProfileLocation()  { return m_preferences.getString(PROFILE_LOCATION, null); }

    /**
     * Boolean getters read a primitive and autobox it, so they never return null; with nothing
     * stored this one returns false.
     */
    public static Boolean getProfileFromDownload()  { return m_preferences.getBoolean("PROFILE_FROM_DOWNLOAD", PROFILE_FROM_DOWNLOAD); }

    public static Boolean getLatestPysVersion()  { return m_preferences.getBoolean("LATEST_PYS_VERSION", LATEST_PYS_VERSION); }

    public static String getProfileDob() { return m_preferences.getString(PROFILE_DOB, null); }

    public static String getProfileImageFilename() {
        return m_preferences.getString(PROFILE_IMAGE_FILENAME, null);
    }

    public static String getDeviceModel() {
        return m_preferences.getString(DEVICE_MODEL, null);
    }

    public static String getProfileComplete() {
        return m_preferences.getString(PROFILE_COMPLETE, null);
    }

    public static String getAppJwt() {
        return m_preferences.getString(APP_JWT, null);
    }

    /**
     * getInt throws ClassCastException if the key holds a non-int value; in this class these keys
     * are written only by the matching Integer setters below.
     */
    public static Integer getMicroDbRevision()  { return m_preferences.getInt("MICRO_DB_REVISION", MICRO_DB_REVISION); }

    public static Integer getMacroDbRevision()  { return m_preferences.getInt("MACRO_DB_REVISION", MACRO_DB_REVISION); }

    public static Integer getAppDbRevision()  { return m_preferences.getInt("APP_DB_REVISION", APP_DB_REVISION); }

    public static Integer getAppVersionCode()  { return m_preferences.getInt("APP_VERSION_CODE", APP_VERSION_CODE); }

    /**
     * With no stored value this returns the text com.valrirel.APP_VERSION rather than null.
     */
    public static String getAppVersionName()  { return m_preferences.getString("APP_VERSION_NAME", APP_VERSION_NAME); }

    public static Integer getAppVersionCodeFromServer()  { return m_preferences.getInt("APP_VERSION_CODE_FROM_SERVER", APP_VERSION_CODE_FROM_SERVER); }

    public static Boolean getAllowLocationServices()  { return m_preferences.getBoolean("ALLOW_LOCATION_SERVICES", ALLOW_LOCATION_SERVICES); }

    // setters
    public static void setUsername(String username) {
        // Each setter opens its own editor and calls apply(), which updates the in-memory values
        // at once, so the next getter sees them, while the disk write happens in the background.
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(USER_NAME, username);
        editor.apply();
    }

    public static void setReferrer(String referrer) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(REFERRER, referrer);
        editor.apply();
    }

    public static void setPayAccount(String pay_account) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(PAY_ACCOUNT, pay_account);
        editor.apply();
    }

    public static void setDeviceToken(String token) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(DEVICE_TOKEN, token);
        editor.apply();
    }

    public static void setReferralCode(String refer_code) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(REFERRAL_CODE, refer_code);
        editor.apply();
    }

    public static void setFullName(String fullname) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(FULL_NAME, fullname);
        editor.apply();
    }

    public static void setProfileLocation(String location) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(PROFILE_LOCATION, location);
        editor.apply();
    }

    /**
     * Boolean and Integer setters unbox their argument for putBoolean or putInt, so passing null
     * throws NullPointerException.
     */
    public static void setProfileFromDownload(Boolean bool) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putBoolean("PROFILE_FROM_DOWNLOAD", bool);
        editor.apply();
    }

    public static void setLatestPysVersion(Boolean bool) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putBoolean("LATEST_PYS_VERSION", bool);
        editor.apply();
    }

    public static void setProfileDob(String dob) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(PROFILE_DOB, dob);
        editor.apply();
    }

    public static void setProfileComplete(String status) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(PROFILE_COMPLETE, status);
        editor.apply();
    }

    public static void setAppJwt(String jwt) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(APP_JWT, jwt);
        editor.apply();
    }

    public static void setDeviceModel(String model) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(DEVICE_MODEL, model);
        editor.apply();
    }

    // Stores the local file name of the profile image
    public static void setProfileImageFilename(String filename) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(PROFILE_IMAGE_FILENAME, filename);
        editor.apply();
    }

    public static void setMicroDbRevision(Integer revision) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putInt("MICRO_DB_REVISION", revision);
        editor.apply();
    }

    public static void setMacroDbRevision(Integer revision) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putInt("MACRO_DB_REVISION", revision);
        editor.apply();
    }

    public static void setAppDbRevision(Integer revision) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putInt("APP_DB_REVISION", revision);
        editor.apply();
    }

    public static void setAppVersionCode(Integer versionCode) {
        getAppVersionCode();
        // The new code is applied before the task starts, so anything that reads it from these
        // preferences afterwards gets the new value.
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putInt("APP_VERSION_CODE", versionCode);
        editor.apply();
        // send the device update to the server
        UpdateDeviceTask task = new UpdateDeviceTask();
        // A new task starts on every call, even when versionCode equals the stored value.
        task.execute();
    }

    public static void setAppVersionName(String versionName) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString("APP_VERSION_NAME", versionName);
        editor.apply();
    }

    /**
     * Stored under its own key, apart from APP_VERSION_CODE, and unlike setAppVersionCode this
     * starts no task.
     */
    public static void setAppVersionCodeFromServer(Integer versionCode) {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putInt("APP_VERSION_CODE_FROM_SERVER", versionCode);
        editor.apply();
    }

    public static void setAllowLocationServices(Boolean bool) {
        // Read back by getAllowLocationServices, which gives false until this is first called.
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putBoolean("ALLOW_LOCATION_SERVICES", bool);
        editor.apply();
    }
} // Shared_Preferences

/*
 * String keys for shared preference fields, each value being the same "com.valrirel." prefix plus
 * its own name, so the seven constants hold seven distinct strings.
 */
package com.valrirel.pysandroid.defines;

public class SharedPreferencesDefines {

    // these are all shared preference fields
    public static final String SETTINGS = "com.valrirel.SETTINGS";

    public static final String APP_JWT = "com.valrirel.APP_JWT";
    public static final String USER_NAME = "com.valrirel.USER_NAME";
    public static final String DEVICE_TOKEN = "com.valrirel.DEVICE_TOKEN";
    public static final String REFERRAL_CODE = "com.valrirel.REFERRAL_CODE";

    public static final String FIRST_LAUNCH = "com.valrirel.FIRST_LAUNCH";
    public static final String DEVICE_MODEL = "com.valrirel.DEVICE_MODEL";
}

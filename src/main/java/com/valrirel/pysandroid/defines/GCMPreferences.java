package com.valrirel.pysandroid.defines;

/**
 * Only key names live here. The values themselves are stored in shared preferences.
 */
public class GCMPreferences {

    /**
     * Shared preferences key field to store that the server has been successfully updated
     * with the Instance's token
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * Key field to store the GCM registration was acknowledged
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}

package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID, which needs Google Play services and Google's cloud. It makes
 * one random token for this install (this process) and hands it out.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}

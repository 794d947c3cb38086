package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result; this machine has no Play services, so a
 * connection never fails with one.
 */
public final class ConnectionResult {
}

/*
 * One-method callback interface whose implementers receive downloadComplete with no arguments.
 */
package com.valrirel.pysandroid.interfaces;

public interface DownloadCallback {
    void downloadComplete();
}

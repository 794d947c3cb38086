/*
 * One-method callback interface whose implementers receive databaseComplete with no arguments.
 */
package com.valrirel.pysandroid.interfaces;

public interface DatabaseCallback {
    void databaseComplete();
}

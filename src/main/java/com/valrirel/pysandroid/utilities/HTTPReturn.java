/*
 * Pairs an integer response code with a response string in one object.
 */
package com.valrirel.pysandroid.utilities;

public class HTTPReturn {
    public int responseCode;
    public String responseString;

    public HTTPReturn(int responseCode, String responseString) {
        this.responseCode = responseCode;
        this.responseString = responseString;
    }
}

/*
 * callAPI opens one connection per call and signs the body with HmacAuthentication. It reads
 * either the normal stream or the error stream depending on the status, and turns network failures
 * into codes, so callers always get an HTTPReturn. convertStreamToString reads a stream fully as
 * UTF-8 and closes it.
 */
package com.valrirel.pysandroid.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Posts JSON to the backend and returns the status code with the body.
 */
public class APIHelper {
    /**
     * Milliseconds, used both for connecting and for reading.
     */
    private static final int TIMEOUT = 15000;

    // 408 when the server times out, 500 when it can't be reached at all
    public static HTTPReturn callAPI(String url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("x-ssm-key", "mobile");
            // The signed text is the method, the content type and the body joined with no
            // separator; for the signature to check out, the receiver must join the same three
            // parts the same way.
            String canonical = "POST" + "application/json; charset=UTF-8" + json;
            connection.setRequestProperty("x-ssm-signature", HmacAuthentication.calculateHMAC("YOUR_HMAC_SECRET", canonical));
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(json);
            writer.close();
            int code = connection.getResponseCode();
            // Codes of 400 and up carry their body on the error stream, and getInputStream would
            // throw for them.
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null when there is no body, which gives an empty string.
            String response = body == null ? "" : convertStreamToString(body);
            connection.disconnect();
            return new HTTPReturn(code, response);
        } catch (SocketTimeoutException e) {
            return new HTTPReturn(408, e.toString());
        } catch (IOException e) {
            return new HTTPReturn(500, e.toString());
        }
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        is.close();
        // The bytes are gathered first and decoded once, so multibyte characters split across 4 KB
        // reads come out whole.
        return out.toString("UTF-8");
    }
}

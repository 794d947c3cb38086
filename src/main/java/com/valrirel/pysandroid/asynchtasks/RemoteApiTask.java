/*
 * Posts to any URL given to the constructor on a background thread and returns the whole response
 * body as one string. getApi does the work: it sets JSON headers, adds an HMAC signature computed
 * over the method and content type (no body is written), then reads the reply line by line.
 * onPostExecute and onCancelled do nothing. The result therefore reaches a caller only through
 * AsyncTask.get() or a direct call to getApi.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.os.AsyncTask;
import android.os.Debug;

import com.valrirel.pysandroid.utilities.HmacAuthentication;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteApiTask extends AsyncTask<Void, Void, String> {

    private final String mUrl;
    /**
     * Holds the last body returned by doInBackground. Nothing else in this class reads it.
     */
    private String res;

    public RemoteApiTask(String url) {
        this.mUrl = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        if(Debug.isDebuggerConnected()){
            Debug.waitForDebugger();
        }
        res = getApi(mUrl);
        return res;
    }

    @Override
    protected void onPostExecute(final String success) {

    }

    @Override
    protected void onCancelled() {

    }

    public String getApi(String url){
        // Lines are appended without their line breaks, so a multi-line body comes back joined
        // into a single line.
        StringBuffer jsonString = new StringBuffer();
        String responseString;

        try{
            URL final_url = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) final_url.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("x-ssm-key", "mobile");
            // The signature covers the method and the Content-Type value. If either header above
            // changes without a matching change here, the two disagree.
            String canonical = "POST"+"application/json; charset=UTF-8"; // method, type and the empty body
            String hmac = HmacAuthentication.calculateHMAC("YOUR_HMAC_SECRET", canonical);
            connection.setRequestProperty("x-ssm-signature", hmac);
            connection.connect();

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while((line = br.readLine()) != null){
                jsonString.append(line);
            }
            br.close();
            connection.disconnect();
            responseString = jsonString.toString();
        }catch (IOException e){
            Rollbar.reportException(e, "critical", "Unexpected data from server");
            // On an I/O failure the exception text is returned in place of a body. A caller cannot
            // tell an error from a reply by the return type alone.
            responseString = e.toString();
        }
        return responseString;
    }
}

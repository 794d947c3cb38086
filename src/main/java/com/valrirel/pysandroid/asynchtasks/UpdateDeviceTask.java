/*
 * Sends the stored username, device token and app version code to the user-device endpoint on a
 * background thread. onPostExecute only calls the superclass, so the reply is neither shown nor
 * retried here.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.os.AsyncTask;
import android.os.Debug;

import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.utilities.APIHelper;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceTask extends AsyncTask<Void, Void, HTTPReturn> {

    @Override
    protected HTTPReturn doInBackground(Void... params) {
        if(Debug.isDebuggerConnected()){
            Debug.waitForDebugger();
        }
        String json = updateReqData();

        HTTPReturn result = APIHelper.callAPI(He_Man_APIs.USER_DEVICE, json);
        return result;
    }

    @Override
    protected void onPostExecute(HTTPReturn httpReturn) {
        super.onPostExecute(httpReturn);
    }

    /**
     * Being static, this can be called without running the task. It produces
     * {"username":…,"device_token":…,"app_version":"<code as text>"}, with the version code sent
     * as a string. On a JSON error it returns an empty string, which doInBackground still posts.
     */
    public static String updateReqData(){
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("username", Shared_Preferences.getUsername());
            jsonObject.accumulate("device_token", Shared_Preferences.getDeviceToken());
            jsonObject.accumulate("app_version", Shared_Preferences.getAppVersionCode().toString());
            json = jsonObject.toString();
        }catch (JSONException e) {
            Rollbar.reportException(e, "critical", "Can't create json object");
        }
        return json;
    }
}

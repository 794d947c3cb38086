/*
 * Retries pending selfie uploads in the background and confirms each finished upload with the
 * server. checkNotUploaded starts one worker thread, guarded by the static running flag, that
 * walks the selfies not yet uploaded. Selfies marked "uploading" are PUT to their stored URL
 * through uploadToS3; if that returns anything but 200, a fresh URL is fetched with getSelfieURL
 * and tried once more. Selfies marked "uploaded" only need confirming. successUpload tells the
 * server a selfie is complete, and updateLocalSelfieStatus applies the reply by running its SQL
 * statement and storing the new micro DB revision, profile status and balances.
 */
package com.valrirel.pysandroid.asynchtasks;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Debug;
import android.util.Log;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.database.DataBaseHelper;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.UserBalances;
import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.utilities.APIHelper;
import com.valrirel.pysandroid.utilities.BitMapHelper;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfieUploadTask  {
    /**
     * Set before the thread starts and cleared at the end of its run. A second call while a pass
     * is in progress returns without doing anything.
     */
    private static boolean running = false;

    public static void checkNotUploaded(final MainActivity activity) {
        if(!running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Debug.isDebuggerConnected()) {
                        Debug.waitForDebugger();
                    }
                    List<Selfie> selfies = Selfie.getSelfiesNotUploaded();
                    Integer notUploaded = selfies.size();
                    if (notUploaded > 0) {
                        for (int i = 0; i < notUploaded; i++) {
                            String status = selfies.get(i).getStatus();
                            Integer ordering = selfies.get(i).getSelfieOrdering();
                            Integer taskId = selfies.get(i).getSelfieTaskId();
                            String photo_URL = selfies.get(i).getPhotoUrl();
                            // Selfies with any status other than "uploading" or "uploaded" are
                            // skipped.
                            if (status.equals("uploading")) {
                                Integer result = uploadToS3(photo_URL, ordering, taskId);
                                // uploadToS3 returns 500 for every local failure, so only a real
                                // 200 from the server passes this check.
                                if (result == 200) {
                                    // The view is refreshed only after the server confirms.
                                    // Otherwise the selfie is marked "uploaded", so the next pass
                                    // skips the upload and repeats only the confirm step.
                                    if (successUpload(ordering, taskId)) {
                                        activity.refreshViewFromWorkerThread();
                                    } else {
                                        Selfie.updateSelfieStatusByTaskIdAndOrdering(ordering, taskId, "uploaded");
                                    }
                                } else {
                                    // Upload failed: request a new upload URL and retry
                                    String newurl = getSelfieURL(taskId, ordering);
                                    // An empty string means getSelfieURL failed. In that case the
                                    // selfie stays "uploading" with its old URL, and result keeps
                                    // the code from the first attempt.
                                    if (!newurl.isEmpty()) {
                                        result = uploadToS3(newurl, ordering, taskId);
                                        if (result == 200) {
                                            if (successUpload(ordering, taskId)) {
                                                activity.refreshViewFromWorkerThread();
                                            } else {
                                                Selfie.updateSelfieStatusByTaskIdAndOrdering(ordering, taskId, "uploaded");
                                            }
                                        } else {
                                            // Saving the new URL means the next pass uploads to it
                                            // instead of the URL that just failed.
                                            Selfie.updateSelfieStatusAndUrlByTaskIdAndOrdering(ordering, taskId, "uploading", newurl);
                                        }
                                    }
                                    // Reached after the second attempt fails, or after no new URL
                                    // came back. result then holds the code of the last attempt
                                    // made.
                                    if (result != 200) {
                                        Map<String, String> info = new HashMap<String, String>();
                                        info.put("code", result.toString());
                                        info.put("username", Shared_Preferences.getUsername());
                                        Rollbar.reportMessage("Upload Failed", "error", info);
                                    }
                                }
                            } else if (status.equals("uploaded")) {
                                // The file is already stored, so only the server confirmation is
                                // retried here.
                                if (successUpload(ordering, taskId)) {
                                    activity.refreshViewFromWorkerThread();
                                }
                            }
                        }
                    }
                    running = false;
                }
            }).start();
        }
    }

    /**
     * Returns the HTTP status of a PUT of the selfie's local bitmap, sent as JPEG bytes, to
     * urlstring. It returns 500 when the URL is malformed, the bitmap gives no bytes, or the
     * request throws. For example, an empty urlstring fails inside new URL and returns 500 without
     * touching the network.
     */
    public static Integer uploadToS3(String urlstring, Integer order, Integer taskId){
        if(Debug.isDebuggerConnected()){
            Debug.waitForDebugger();
        }
        URL url;
        // 500 is the default, so every early exit and every caught exception reports failure to
        // checkNotUploaded.
        Integer responseCode = 500;

        try{
            url = new URL(urlstring);
        }catch (Exception e){
            Log.v("Error forming S3 URL", e.toString());
            return responseCode;
        }

        // The bytes come from the local selfie record found by task id and ordering, not from the
        // URL.
        byte[] image = BitMapHelper.bitMapToByteArray(Selfie.getSelfieByTaskIdAndOrder(taskId, order).getLocal());

        if(image == null){
            responseCode = 500;
        } else {
            try{
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", "image/jpeg");
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                if (image != null) {
                    out.write(image);
                    out.close();
                    // Reading the response code after the stream is closed completes the request
                    // and waits for the server's reply.
                    responseCode = connection.getResponseCode();
                }
            }catch (Exception e){
                Log.v("Upload to S3", e.toString());
            }
        }
        return responseCode;
    }

    /**
     * Posts the three DB revisions, the task id, the username and the ordering to the
     * selfie-complete endpoint. Returns true only when the reply is 200 and
     * updateLocalSelfieStatus applies it. If building the JSON fails, the error is reported and an
     * empty body is still sent.
     */
    public static boolean successUpload(Integer order, Integer taskId){
        boolean success = false;
        String json = "";

        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("microDBVersion", Shared_Preferences.getMicroDbRevision());
            jsonObject.accumulate("appDBVersion", Shared_Preferences.getAppDbRevision());
            jsonObject.accumulate("macroDBVersion", Shared_Preferences.getMacroDbRevision());
            jsonObject.accumulate("selfieTaskID", taskId);
            jsonObject.accumulate("username", Shared_Preferences.getUsername());
            jsonObject.accumulate("ordering", order);
            json = jsonObject.toString();
        }catch (JSONException e){
            Rollbar.reportException(e, "critical", "Can't create json object");
        }

        HTTPReturn result = APIHelper.callAPI(He_Man_APIs.SELFIE_COMPLETE_API, json);
        if(result.responseCode == 200){
            success = updateLocalSelfieStatus(result.responseString);
        }
        return success;
    }

    /**
     * Expects microDBVersion, username, netBalance, acceptedBalance, pendingBalance, numReferrals,
     * profile_status and sql_statement.statement. If any field is missing or has the wrong type,
     * an exception is thrown before anything is stored and the method returns false.
     */
    public static boolean updateLocalSelfieStatus(String response){
        boolean success = false;

        try{
            JSONObject jObj = new JSONObject(response);
            Integer microDBVersion = jObj.getInt("microDBVersion");
            String username = jObj.getString("username");
            Double netBalance = jObj.getDouble("netBalance");
            Double acceptedBalance = jObj.getDouble("acceptedBalance");
            Double pendingBalance = jObj.getDouble("pendingBalance");
            Integer numReferrals = jObj.getInt("numReferrals");
            String profileStatus = jObj.getString("profile_status");
            String statement = jObj.getJSONObject("sql_statement").getString("statement");

            // The profile status is saved even if the SQL statement below fails.
            Shared_Preferences.setProfileComplete(profileStatus);

            SQLiteDatabase db = DataBaseHelper.writeDatabase();

            try{
                // The micro revision advances only if the statement runs, and success reflects
                // only this step.
                db.execSQL(statement);
                Shared_Preferences.setMicroDbRevision(microDBVersion);
                success = true;
            }catch(SQLException e){
                Rollbar.reportException(e, "Critical", "Update selfie from json failed.");
            }

            // Balances are applied only when the reply's username matches the stored one. A
            // mismatch is reported to Rollbar but does not change the return value.
            if(username.equals(Shared_Preferences.getUsername())){
                UserBalances.updateUserBalance(pendingBalance, acceptedBalance, netBalance, numReferrals);
            } else {
                Rollbar.reportException(new Throwable("invalid username"), "critical", "server username does not match app username");
            }
        }catch (Exception e) {
            Rollbar.reportException(e, "critical", "update selfie status failed");
        }
        return success;
    }

    /**
     * Builds the same body as successUpload, for the upload-URL endpoint. Returns an empty string
     * if building it fails.
     */
    public static String selfieURLJson(Integer taskId, Integer order){
        String json = "";
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("microDBVersion", Shared_Preferences.getMicroDbRevision());
            jsonObject.accumulate("appDBVersion", Shared_Preferences.getAppDbRevision());
            jsonObject.accumulate("macroDBVersion", Shared_Preferences.getMacroDbRevision());
            jsonObject.accumulate("selfieTaskID", taskId);
            jsonObject.accumulate("username", Shared_Preferences.getUsername());
            jsonObject.accumulate("ordering", order);
            json = jsonObject.toString();
        } catch (Exception e) {
            Rollbar.reportException(e, "critical", "update selfie status failed");
        }

        return json;
    }

    /**
     * Returns the reply's "url" field. It returns an empty string when the call is not 200 or the
     * field cannot be read, and checkNotUploaded treats an empty string as no new URL.
     */
    public static String getSelfieURL(Integer taskId, Integer order){
        String reqJson = selfieURLJson(taskId, order);

        HTTPReturn results = APIHelper.callAPI(He_Man_APIs.SELFIE_URL_API, reqJson);
        String photoURL = "";

        if(results.responseCode == 200){
            try{
                photoURL = new JSONObject(results.responseString).getString("url");
            } catch (Exception e) {
                Rollbar.reportException(e, "critical", "Unable to decode selfie url json");
            }
        }
        return photoURL;
    }
}

/*
 * Sends completed selfie-task revisions to the server and applies the server's reply locally.
 * checkNotUploaded starts one background pass, guarded by a static flag. The pass calls
 * sendCompletedTask for each revision from getRevsToUpload, which builds the body with
 * selfieReqData, posts it to SELFIE_API and, on HTTP 200, runs updateLocalDB. Each success marks
 * the revision "completed" and runs deleteTaskPhotos. Every pass ends by handing off to
 * SelfieUploadTask.checkNotUploaded. The class reads the username and revision numbers from
 * Shared_Preferences and also writes the app revision and profile status there.
 */
package com.valrirel.pysandroid.threads;

import android.os.Debug;

import com.valrirel.pysandroid.activities.MainActivity;
import com.valrirel.pysandroid.asynchtasks.SelfieUploadTask;
import com.valrirel.pysandroid.database.models.AppDBRevision;
import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.database.models.UserBalances;
import com.valrirel.pysandroid.defines.He_Man_APIs;
import com.valrirel.pysandroid.utilities.APIHelper;
import com.valrirel.pysandroid.utilities.HTTPReturn;
import com.valrirel.pysandroid.utilities.Shared_Preferences;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfieTaskComplete {
    /**
     * Set when a pass starts and cleared when it ends, so a call made while a pass is running
     * starts nothing and is not queued.
     */
    private static boolean running = false;

    public static void checkNotUploaded(final MainActivity activity) {
        if(!running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(Debug.isDebuggerConnected()) {
                        Debug.waitForDebugger();
                    }
                    List<AppDBRevision> appRevs = AppDBRevision.getRevsToUpload();
                    Integer notUploaded = appRevs.size();
                    // Both branches call SelfieUploadTask.checkNotUploaded, so it runs after all
                    // revisions have been tried, or straight away when none are waiting.
                    if(notUploaded > 0) {
                        for (int i = 0; i < notUploaded; i++) {
                            Integer revID = appRevs.get(i).getSelfieTransRevID();
                            Integer taskID = appRevs.get(i).getSelfieTransTask();
                            boolean success = sendCompletedTask(revID, taskID);
                            // A failed send leaves the revision's status unchanged, and the loop
                            // moves on to the next one.
                            if (success) {
                                AppDBRevision.updateRevStatus(revID, "completed");
                                // Photo cleanup runs after each successful revision, not once per
                                // pass.
                                deleteTaskPhotos();
                            }
                        }
                        SelfieUploadTask.checkNotUploaded(activity);
                    } else {
                        SelfieUploadTask.checkNotUploaded(activity);
                    }
                    running = false;
                }
            }).start();
        }
    }

    /**
     * Builds the request body from the rows of one revision. Rows from the "Selfie" table become
     * entries in photos, "SurveyAnswer" rows become entries in answers, and rows from other tables
     * are ignored. If building the outer object throws, an empty string is returned.
     */
    public static String selfieReqData(Integer revID, Integer taskId) {
        String json = "";
        String username = Shared_Preferences.getUsername();
        Integer microDBVersion = Shared_Preferences.getMicroDbRevision();
        Integer appDBVersion = Shared_Preferences.getAppDbRevision();
        Integer macroDBVersion = Shared_Preferences.getMacroDbRevision();
        Integer numPhotos = 0;
        JSONArray selfieJsonArray = new JSONArray();
        JSONArray answerJsonArray = new JSONArray();
        List<AppDBRevision> appRev = AppDBRevision.getSelfieInfoByRevID(revID);
        for(Integer i = 0; i < appRev.size(); i++) {
            AppDBRevision revision = appRev.get(i);
            String tableName = revision.getTransTableName();
            if(tableName.equals("Selfie")) {
                // Photo data is split on two underscores into order, latitude, longitude and
                // taken_at; "3__1.5__-2.25__t" gives order 3, latitude 1.5, longitude -2.25,
                // taken_at "t".
                String[] selfieInfo = revision.getSelfieTrans().split("__");
                try {
                    Integer order = Integer.parseInt(selfieInfo[0]);
                    Float lat = Float.parseFloat(selfieInfo[1]);
                    Float lon = Float.parseFloat(selfieInfo[2]);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order", order);
                    jsonObject.put("latitude", lat);
                    jsonObject.put("longitude", lon);
                    jsonObject.put("taken_at", selfieInfo[3]);

                    selfieJsonArray.put(jsonObject);
                } catch (JSONException e) {
                    Rollbar.reportException(e, "critical", "Can't create json object");
                }
            }
            if(tableName.equals("SurveyAnswer")) {
                // Answers are split on three underscores. "4___yes" gives order 4 with answer
                // "yes", while "4___" splits to just "4" (trailing empties are dropped), so the
                // answer becomes "missing answer".
                String[] answerInfo = revision.getSelfieTrans().split("___");
                try {
                    Integer order = Integer.parseInt(answerInfo[0]);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order", order);
                    if(answerInfo.length > 1) {
                        jsonObject.put("answer", answerInfo[1]);
                    } else {
                        jsonObject.put("answer", "missing answer");
                    }

                    answerJsonArray.put(jsonObject);
                } catch (JSONException e) {
                    Rollbar.reportException(e, "critical", "Can't create json object");
                }
            }
        }

        try {
            // Every call raises the stored app revision by one, before the body is built. The
            // body's appDBVersion is the revID argument, not that stored value.
            Shared_Preferences.setAppDbRevision(appDBVersion + 1);

            JSONObject jsonObject = new JSONObject();
            // Each key is new on this object, so accumulate stores a plain value, just as put
            // would.
            jsonObject.accumulate("microDBVersion", microDBVersion);
            jsonObject.accumulate("appDBVersion", revID);
            jsonObject.accumulate("macroDBVersion", macroDBVersion);
            jsonObject.accumulate("selfieTaskID", taskId);
            jsonObject.accumulate("username", username);
            jsonObject.accumulate("photos", selfieJsonArray);
            jsonObject.accumulate("answers", answerJsonArray);
            json = jsonObject.toString();
        } catch (JSONException e) {
            Rollbar.reportException(e, "critical", "Can't create json object");
        }
        return json;
    }

    public static boolean sendCompletedTask(Integer revID, Integer taskId) {

        String json = selfieReqData(revID, taskId);

        HTTPReturn result = APIHelper.callAPI(He_Man_APIs.SELFIE_API, json);

        // Only HTTP 200 counts as success. Any other code skips the local update and makes the
        // method return false.
        if(result.responseCode == HttpURLConnection.HTTP_OK) {
            updateLocalDB(result.responseString);
        }

        return result.responseCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Applies the server reply in order: profile status, then balances, then per-selfie status and
     * URL. A missing or mistyped key throws, so later steps are skipped while earlier ones stay
     * applied; for example, when "selfies" is absent the balances are already written.
     */
    public static void updateLocalDB(String res) {
        try {
            JSONObject jObj = new JSONObject(res);
            // Version values are read but not used
            Integer microDBVersion = jObj.getInt("microDBVersion");
            Integer appDBVersion = jObj.getInt("appDBVersion");
            Integer macroDBVersion = jObj.getInt("macroDBVersion");
            String username = jObj.getString("username");

            Double netBalance = jObj.getDouble("netBalance");
            Double acceptedBalance = jObj.getDouble("acceptedBalance");
            Double pendingBalance = jObj.getDouble("pendingBalance");
            Integer numReferrals = jObj.getInt("numReferrals");
            String profileStatus = jObj.getString("profile_status");
            // The profile status is saved before the username check, so it is stored even when the
            // usernames differ.
            Shared_Preferences.setProfileComplete(profileStatus);
            // Balances are written only when the reply's username equals the stored one; otherwise
            // the mismatch is reported and the selfie updates below still run.
            if(username.equals(Shared_Preferences.getUsername())) {
                UserBalances.updateUserBalance(pendingBalance, acceptedBalance, netBalance, numReferrals);
            } else {
                Rollbar.reportException(new Throwable("invalid username"), "critical", "server username does not match app username");
            }

            Integer selfieTaskID = jObj.getInt("selfieTaskID");
            JSONArray selfieArr = jObj.getJSONArray("selfies");
            for(int i = 0; i < selfieArr.length(); i++) {
                JSONObject obj = selfieArr.getJSONObject(i);
                Integer order = obj.getInt("order");
                String url = obj.getString("url");
                String status = obj.getString("status");
                // Each selfie row is located by task id plus its order within the task, then given
                // the server's status and url.
                Selfie.updateSelfieStatusAndUrlByTaskIdAndOrdering(order, selfieTaskID, status, url);
            }

        } catch (JSONException e) {
            Rollbar.reportException(e, "critical", "Json response error");
        }
    }

    /**
     * Deletes the files of task photos. For gallery selfies it also deletes the file and removes
     * the matching Gallery and Selfie rows.
     */
    public static void deleteTaskPhotos() {
        List<String> photos = SelfieTask.getSelfieTaskPhotosToDelete();
        for(String photo: photos) {
            new File(photo).delete();
        }

        List<String> selfies = Gallery.getSelfiesToDelete();

        for(String photo: selfies) {
            new File(photo).delete();
            Gallery.deleteByPhoto(photo);
            Selfie.deleteByPhoto(photo);
        }
    }
}

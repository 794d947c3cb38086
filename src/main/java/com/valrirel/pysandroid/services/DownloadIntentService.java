/*
 * Intent service that copies the resource at the URL extra into a local file named by the FILENAME
 * extra, then reports the outcome. On success it tells DownLoadFiles the file is done and
 * broadcasts NOTIFICATION with FILEPATH and RESULT_OK. On an IOException it drops the name from
 * DownLoadFiles.filesQueued and broadcasts RESULT_CANCELED instead. Callers must set both extras,
 * and FILENAME is opened directly as the output path.
 */
package com.valrirel.pysandroid.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Debug;
import android.support.annotation.Nullable;

import com.valrirel.pysandroid.utilities.DownLoadFiles;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadIntentService extends IntentService {

    public static final String RESULT = "result";
    public static final String NOTIFICATION = "com.valrirel.pysandroid.downloadreceiver";
    public static final String FILEPATH = "filepath";
    public static final String FILENAME = "filename";
    public static final String URL = "urlpath";

    private int result = Activity.RESULT_CANCELED;

    public DownloadIntentService() {
        super("DownloadIntentService");
    }

    public DownloadIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // The FILENAME value serves three roles: output path, key passed to DownLoadFiles, and
        // FILEPATH in the broadcast.
        String fileURL = intent.getStringExtra(URL);
        String fileName = intent.getStringExtra(FILENAME);
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        try {
            URL url = new URL(fileURL);

            URLConnection connection = url.openConnection();
            connection.connect();

            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream(fileName);

            // Bytes are copied in 1024-byte chunks, writing only count bytes each time because the
            // last read may fill part of the buffer; a 2500-byte file is written as 1024, 1024 and
            // 452.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();

            output.close();
            input.close();
            // DownLoadFiles is notified before the broadcast goes out.
            DownLoadFiles.downloadComplete(fileName);
            publishResults(fileName, Activity.RESULT_OK);
        } catch (IOException e) {

            e.printStackTrace();
            // A malformed URL also lands here, since MalformedURLException is an IOException, so
            // the name is removed from the queue and RESULT_CANCELED is sent.
            DownLoadFiles.filesQueued.remove(fileName);
            publishResults(fileName, Activity.RESULT_CANCELED);
        }
    }

    //pass back the results
    private void publishResults(String outputPath, int result) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(FILEPATH, outputPath);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);
    }

}

package com.valrirel.pysandroid.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;

import com.valrirel.pysandroid.database.models.Gallery;
import com.valrirel.pysandroid.database.models.Helpers;
import com.valrirel.pysandroid.database.models.Selfie;
import com.valrirel.pysandroid.database.models.SelfieTask;
import com.valrirel.pysandroid.services.DownloadIntentService;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * filesQueued is static and shared by every instance and thread. Each entry lives from queueing
 * until downloadComplete, or a failed downloadFile, removes it.
 */
public class DownLoadFiles {
	// filesQueued is a HashMap of all of the pictures currently waiting to be downloaded or with downloads in progress
	static public ConcurrentHashMap<String, DownloadableImage> filesQueued = new ConcurrentHashMap<String, DownloadableImage>();

	public DownLoadFiles(List<DownloadableImage> d_files, Activity act) {
		for (int i = 0; i < d_files.size(); i++) {
			DownloadableImage file = d_files.get(i);
			String file_name = file.file_name;
			// If we are already downloading or going to download this file, skip it.
			if(!filesQueued.containsKey(file_name)) {
				// if it's not in filesQueued, add it and send it to the background download service
				filesQueued.put(file_name, file);
				// The map entry is added before the service starts, so the completion, which finds
				// it by file name, always has it.
				queueToDownloadService(d_files.get(i).image_url, file_name, act);
			}
		}

	} // constructor

	public void queueToDownloadService(String fileURL, String fileName, Activity activity) {
		Intent intent = new Intent(activity, DownloadIntentService.class);
		intent.putExtra("filename", fileName);
		intent.putExtra("urlpath", fileURL);
		activity.startService(intent);
	}

	/**
	 * Returns at once and works on a new thread. On success it calls downloadComplete from that
	 * thread. On IOException it drops the entry so the file can be queued again.
	 */
	static public void downloadFile(final String fileURL, final String fileName) {
		new Thread(new Runnable() {
		    public void run() {
				if (Debug.isDebuggerConnected()) Debug.waitForDebugger();

				try {
					URL url = new URL(fileURL);
					URLConnection connection = url.openConnection();
					connection.connect();

					// download the file
					InputStream input = new BufferedInputStream(connection.getInputStream());
					OutputStream output = new FileOutputStream(fileName);

					// Copies in 1 KB chunks until read returns -1 at end of stream.
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1) {
						// writing data to file
						output.write(data, 0, count);
					}

					// flushing output
					output.flush();

					// closing streams
					output.close();
					input.close();
					downloadComplete(fileName);

				} catch (IOException e) {
					e.printStackTrace();
					filesQueued.remove(fileName);   // we tried to download this file and had an error
				}
		    }
		}).start();
	} // downloadFile

	/**
	 * Writes the local path back to the record that the entry names. A table name outside the
	 * three cases updates nothing, but the entry is still removed. A name not in the map only
	 * logs.
	 */
	public static void downloadComplete(final String fileName) {
			final DownloadableImage dimage = filesQueued.get(fileName);
			if (dimage != null) {
				switch (dimage.table) {
					case "SelfieTask":
						Helpers.updateImageLocation(dimage.record_id, dimage.id_column, dimage.table, dimage.column_name, dimage.file_name);
						// since this is the image of task we have now downloaded, update the SelfieTask status
						SelfieTask.updateSelfieTaskStatusById(dimage.group_id, "downloaded");
						break;
					case "Selfie":
						// since this is the selfie image we have now downloaded, update the Selfie location
						Helpers.updateSelfieLocation(dimage.record_id, dimage.file_name);
						// Reads the selfie after its location is stored, so the gallery gets the
						// local path.
						Gallery.addToLocalGallery(Selfie.getSelfieById(dimage.record_id));
						break;
					case "DescriptionScreen":
						Helpers.updateImageLocation(dimage.record_id, dimage.id_column, dimage.table, dimage.column_name, dimage.file_name);
						break;
				}   // switch
				filesQueued.remove(fileName);
			} else {
				Log.d("Downloadfiles", "no image found");
			}
	} // downloadComplete

	/**
	 * Expects the file name under the same "filename" extra that queueToDownloadService sends.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String fileName = bundle.getString("filename");
				downloadComplete(fileName);
			}
		}
	};
} // class

package com.valrirel.pysandroid.utilities;

import android.content.Context;

import com.valrirel.pysandroid.interfaces.DownloadCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
		Holds everything needed to download an image and then update the database field that refers to it
		with the local path of the downloaded file.
*/
public class DownloadableImage {
	// Context variables. Everyone shares the m_ctx
	public static Context m_ctx;

	// name of the database table in which we will store the changes
	public String table;

	// id of the record we are updating
	public Integer record_id;

	// name of the id field in the table that we are using to search for the record that contains this field.
	public String id_column;

	// name of the field that will have the updated path info (it's a local path not a url)
	public String column_name;

	// name of the local file that we're going to save the new image to
	public String file_name;

	// full http url that needs to be downloaded
	public String image_url;

	// group designator if a record has multiple images
	public Integer group_id;

	/**
	 * Must be set before any constructor runs, because the constructor uses m_ctx to find the
	 * files directory.
	 */
	public static void setContext(Context ctx) {
		m_ctx = ctx;
	}

	// reference id of the queued download
	public long reference;

	// this is a reference to a function to call when this download is finished.
	public DownloadCallback cb;

	public void setReference(long ref) {
		reference = ref;
	}

	// constructor populates all the values used for updating the database record
	public DownloadableImage(Integer g_id, String file_url, String tbl, Integer rec_id, String id_col, String col_name, DownloadCallback function) {

		// rec_id must not be null, because it is unboxed to build the file name below.
		group_id = g_id;
		image_url = file_url;
		table = tbl;
		record_id = rec_id;
		id_column = id_col;
		column_name = col_name;

		// Generate a timestamp to create the filename
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss.SSS");
		// Millisecond resolution only. Two images for the same record and table made in the same
		// millisecond get the same file name, and so the same filesQueued key.
		String timestamp = sdf.format(new Date());

		// Create image directory if it doesn't already exist
		File storageDir = new File(m_ctx.getFilesDir().getAbsolutePath() + "/images");
		if (!storageDir.exists()) storageDir.mkdirs();

		// generate file name for image using the record id and table so we can link it back in an emergency.
		file_name = storageDir.getAbsolutePath() + "/" + Integer.toString(rec_id, 10) + "_" + tbl + "_" + timestamp + ".jpg";

		cb = function;
	} // constructor
} // class

/*
 * Downloads a zipped book and opens it. The start button runs DownloadFileAsync, which shows a
 * progress dialog first, then streams the zip into the download folder on a background thread. It
 * unzips the file into the books folder and hands the result to the UI thread. There, the dialog
 * is dismissed and KidbookActivity is started with that result as the book folder name. The dialog
 * field is set in onCreateDialog, so it is in place before any progress update arrives.
 */
package com.zalriria.android.monsters.kidbook;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zalriria.android.monsters.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;

public class KidbookDownloadActivity extends FragmentActivity {
	// Status Codes for Downloading ProgressDialog
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

	// Paths
	public static final String KIDBOOKS_LOCATION = Environment.getExternalStorageDirectory() + "/zalriria/kidbooks/";
	/**
	 * Downloaded zips land here and are then unpacked into KIDBOOKS_LOCATION.
	 */
	public static final String DOWNLOAD_LOCATION = Environment.getExternalStorageDirectory() + "/zalriria/downloads/";
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	private ProgressDialog mProgressDialog;
	private Button startBtn;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kidbook_download);		

		// Create Required Directories
		createDirectories();

		// Setup Listeners
		setupListeners();
	}

	/*
	 * Create Directories for Downloaded Files
	 */
	private void createDirectories() {
		File downloadLoc = new File(DOWNLOAD_LOCATION);
		File kbLoc = new File(KIDBOOKS_LOCATION);
		// mkdirs also creates missing parent folders and does nothing when the folder already
		// exists.
		downloadLoc.mkdirs();
		kbLoc.mkdirs();
	}

	/*
	 * Layout Listeners
	 */
	private void setupListeners() {
		startBtn = (Button) findViewById(R.id.startBtn);
		startBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startDownload();
			}
		});
	}

	/* 
	 * Start Downloading File
	 */
	private void startDownload(){
		String url= "http://192.168.1.105/kidbook.zip";
		new DownloadFileAsync().execute(url);
	}

	/* 
	 * Downloading Progress Bar
	 */
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Only id 0 makes a dialog; any other id returns null.
		case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}

	/**
	 * Download File to Temp Location
	 */
	@SuppressWarnings("deprecation")
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		/**
		 * Set during the download and read again in the unzip step, so both steps use the same
		 * saved file.
		 */
		String fileName;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// showDialog calls onCreateDialog, which sets mProgressDialog before onProgressUpdate
			// uses it.
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
		@Override
		protected String doInBackground(String... aurl) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				int lenghtOfFile = conexion.getContentLength();
				// The saved file name comes from the last URL segment; a URL ending in book.zip
				// gives base book and extension zip, so the file is saved as book.zip.
				String baseName = FilenameUtils.getBaseName(url.toString());
				String extension = FilenameUtils.getExtension(url.toString());
				fileName = baseName + "." + extension;

				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(DOWNLOAD_LOCATION + fileName);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// The progress value is a whole percent; 512 bytes read out of 2048 gives
					// 512*100/2048 = 25.
					publishProgress(""+(int)((total*100)/lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.e(TAG, "Download failed", e);
				// Returning null skips the unzip, and onPostExecute then launches nothing.
				return null;
			} finally {
				// Runs on both success and failure and ignores close errors, so streams left open
				// by an exception still get closed.
				IOUtils.closeQuietly(output);
				IOUtils.closeQuietly(input);
			}

			try {
				String zipFile = DOWNLOAD_LOCATION + fileName;
				String unzipLocation = KIDBOOKS_LOCATION;

				Decompress decompress = new Decompress(zipFile, unzipLocation);
				// The string from unzip becomes the value passed to onPostExecute and is used
				// there as the book folder name.
				return decompress.unzip();
			} catch(Exception e) {
				Log.e(TAG, "Unzip failed", e);
				return null;
			}

		}
		protected void onProgressUpdate(String... progress) {
			// Progress arrives as a decimal string and is parsed back to an int for the dialog
			// bar.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}
		@Override
		protected void onPostExecute(String bookName) {
			// The dialog is dismissed first, so it closes whether or not a book is launched.
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);

			try {
				if (bookName != null) {
					launchKidbook(bookName);
				}
			} catch(Exception e) {
				Log.e(TAG, "Unable to launch kidbook", e);
			}
		}
	}

	/**
	 * Launch KidBook Activity Screen
	 */
	private void launchKidbook(String kidbookName) {
		Log.v(TAG,"Launching KidBook: " + kidbookName);
		// Create Intent
		Intent intent = new Intent(this, KidbookActivity.class);

		// The key must match the extra that KidbookActivity reads; it appends this name to
		// KIDBOOKS_LOCATION to find the book's JSON file.
		intent.putExtra("kidbookFolder", kidbookName);

		// Start Activity
		startActivityForResult(intent, 0);
	}
}

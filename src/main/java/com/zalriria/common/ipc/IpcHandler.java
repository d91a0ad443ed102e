/*
 * Turns messages posted from any thread into UI actions on the main looper, choosing the action
 * from arg1 rather than what. updateProgress, updateReport and cancelAlert build and post a
 * Message. handleMessage then exits the app, resumes the worker activity, or shows the message
 * object as a short toast. The handler also holds an optional progress dialog, which hide
 * dismisses.
 */
package com.zalriria.common.ipc;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.zalriria.ExitApp;
import android.zalriria.SDKConfig;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.monsters.launch.LauncherActivity;
import com.zalriria.android.preferences.Preferences;

import org.apache.commons.lang.ClassUtils;

public class IpcHandler extends Handler {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public ProgressDialog mProgressDialog = null;
	public final LauncherActivity mContext;
	public final Preferences mPrefs;
	public SDKConfig sdkConfig;

	// Handler messages, carried in arg1.
	public static final int MESSAGE_DISPLAY_STRING = 0;
	public static final int MESSAGE_CANCEL_SERVER_SESSION = 2;
	public static final int MESSAGE_CANCEL_ALERT = 3;
	public static final int MESSAGE_EXIT_APP_NOW = 4;
	
	public static final int MESSAGE_DETECT_NETWORK = 12;
	public static final int MESSAGE_ERROR_NULL = 10;
	public static final int MESSAGE_ERROR_NO_NETWORK = 13;
	public static final int MESSAGE_REQUEST_TOKEN = 14;
	public static final int MESSAGE_NO_YT_INFO = 17;
	public static final int MESSAGE_ERROR_RTSP = 18;
	public static final int MESSAGE_RECEIVED_TOKEN = 11;
	public static final int MESSAGE_LOW_BANDWIDTH = 15;
	public static final int MESSAGE_HIGH_BANDWIDTH = 16;

	private String mDialogTitle;
	private String mDialogMessage;

	public IpcHandler(FragmentActivity context) {
		// Binding to the main looper makes handleMessage run on the UI thread whatever thread
		// posts, which the toasts need.
		super(context.getMainLooper());
		// The cast throws ClassCastException unless the activity passed is a LauncherActivity.
		mContext = (LauncherActivity)context;
		mPrefs = new Preferences(context);
		sdkConfig = new SDKConfig(context);
	}


	/**
	 * Get the latest dialog message from this handler.
	 */
	public String getDialogMessage() {
		return mDialogMessage;
	}
	
	
	/**
	 * Get the latest dialog title from this handler.
	 */
	public String getDialogTitle() {
		return mDialogTitle;
	}
	

	/**
	 * Handles messages posted to this handler.
	 */
	public void handleMessage(Message msg) {
		Log.d(TAG, "Handling message [" + msg + "]");
		// Only codes 3 and 4 have their own branch; any other arg1, including 0 from updateReport,
		// falls to default.
		switch (msg.arg1) {
		case MESSAGE_EXIT_APP_NOW:
			Log.d(TAG, "Received EXIT APP NOW request");
			ExitApp.now();
			break;
			
		case MESSAGE_CANCEL_ALERT:
			Log.d(TAG, "Canceling server session");
			ExitApp.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LEAVE_IT_ALONE);
			break;

		default:
			if (msg.obj != null) {
				Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}


	/**
	 * Sets only arg1 and no obj, so any code other than 3 or 4 is handled silently.
	 */
	public void updateProgress(int msg) {
		Message ipcMsg = new Message();
		ipcMsg.arg1 = msg;
		sendMessage(ipcMsg);		
	}

	/**
	 * Code 0 lands in default, so the string is shown as a toast on the UI thread.
	 */
	public void updateReport(String msg) {
		Message ipcMsg = new Message();
		ipcMsg.arg1 = IpcHandler.MESSAGE_DISPLAY_STRING;
		ipcMsg.obj = msg;
		sendMessage(ipcMsg);		
	}


	public void hide() {
		// Dismisses only a dialog that exists and is showing, so with no dialog this does nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}


	/**
	 * Convenience method to route cancel from child or
	 * background thread.
	 */
	public void cancelAlert() {
		Message ipcMsg = new Message();
		ipcMsg.arg1 = MESSAGE_CANCEL_ALERT;
		sendMessage(ipcMsg);
	}
	

	public void report(String msg) {
		// Unlike updateReport, this shows the toast at once on the calling thread, so callers
		// should be on the UI thread.
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

} // END CLASS DEFINITION IpcHandler

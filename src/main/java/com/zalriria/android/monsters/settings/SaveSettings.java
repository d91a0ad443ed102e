/*
 * Background task that replaces the stored application choices with the current contents of a list
 * adapter. The constructor puts up a blocking progress dialog. doInBackground opens the
 * SQLiteAdapter for writing, deletes every row, then inserts one row per adapter item: its
 * description and its checked flag. onPostExecute dismisses the dialog and ends the calling
 * activity with RESULT_OK.
 */
package com.zalriria.android.monsters.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.zalriria.common.misc.SQLiteAdapter;

import org.apache.commons.lang.ClassUtils;

class SaveSettings extends AsyncTask<Void, Void, Void>
{
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	Context context;
	private ArrayAdapter<ApplicationSetting> listAdapter;
	private SQLiteAdapter mySQLiteAdapter;
	ProgressDialog waitSpinner;

	public SaveSettings(Context context, ArrayAdapter<ApplicationSetting> listAdapter)
	{
		this.context = context;
		this.listAdapter = listAdapter;
		waitSpinner = new ProgressDialog(this.context);
		// show() creates and displays the dialog at once, so the task has to be constructed on the
		// UI thread.
		waitSpinner = ProgressDialog.show(context, "Please Wait ...",
				"Saving settings ...", true);
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{		
		mySQLiteAdapter = new SQLiteAdapter(context);
		
    	mySQLiteAdapter.openToWrite();
    	
    	// Clearing first means the table ends up holding exactly the adapter's items; an empty
    	// adapter leaves it empty.
    	mySQLiteAdapter.deleteAll();
    	Log.i(TAG, "---> Deleting all apps from DB");
    	for (int idx = 0; idx < listAdapter.getCount(); idx++)
    	{
    		ApplicationSetting application = listAdapter.getItem(idx);
    		Log.i(TAG, "  ---> Setting [" + application.isChecked() + "] [" + application.getDescription() + "]");
        	mySQLiteAdapter.insert(application.getDescription(), application.isChecked());
    	}	
    	
    	mySQLiteAdapter.close();
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		// Runs on the UI thread after all writes finish. The casts below require the context to be
		// a SettingsApplicationsActivity, otherwise a ClassCastException is thrown.
		waitSpinner.cancel();
		((SettingsApplicationsActivity)context).setResult(Activity.RESULT_OK);
		((SettingsApplicationsActivity)context).finish();
	}
}

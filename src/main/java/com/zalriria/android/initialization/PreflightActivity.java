/*
 * Startup activity that prepares shared preferences and then hands control to the login screen.
 * onCreate clears any leftover generic user, records the network speed and whether a Flash player
 * is installed, and then asks WorkerActivityLauncher to open the entry screen. The other lifecycle
 * overrides only log before calling through to the superclass.
 */
package com.zalriria.android.initialization;

import android.os.Bundle;
import android.zalriria.FlashPlayerFinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.zalriria.android.preferences.Preferences;

import org.apache.commons.lang.ClassUtils;

public class PreflightActivity extends FragmentActivity
{ 
	private final String			TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	
	public Preferences mPrefs;	
	private   View				mView = null;
	
	//======================================================================
	// Activity overrides
	//======================================================================	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mPrefs = new Preferences(PreflightActivity.this);
		
		// For convenience. Trash the account that may have been left over.
		mPrefs.clearGenericUser();
		
		FlashPlayerFinder	fpf = new FlashPlayerFinder(this);
		// Detects the network speed and stores it in the preferences
		new NetworkDetector(this);
		boolean installed = fpf.isFlashInstalled();
		
		mPrefs.hasFlashPlayer(installed);
		
		WorkerActivityLauncher wal = new WorkerActivityLauncher(this);
		// The entry-screen state starts LoginActivity for result with request code
		// RESULT_CODE_LOGIN, so its outcome comes back to this activity.
		wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_ENTRY_SCREEN);
	}
	
	@Override
	protected void onPause()
	{
		Log.i(TAG, " *** onPause    isFinishing() [" + isFinishing() + "]");
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		Log.i(TAG, " *** onResume");	
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		Log.i(TAG, " *** onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG, " *** onDestroy");
		super.onDestroy();
	}
}

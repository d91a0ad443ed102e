package android.zalriria;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;

/**
 * All state is static and shared by every instance. The constructor must run first with an
 * Activity, because now() and resumeWorkerActivity() use mContext and now() casts it to Activity.
 */
public class ExitApp {

	private static final String TAG = "DEBUG -- ExitApp";
	
    public static int 	resumeWorkerState;   // Value of WorkerActivity onResume() when bringing it up
    public static boolean exitingNow;
    
    static Context mContext;
    
    public ExitApp(Context aContext) {
    	
    	mContext = aContext;
    	exitingNow = false;
    	// -1 means the worker has not been resumed since this object was built.
    	resumeWorkerState = -1;
	}
    
	public boolean getExitNowFlag() {
		return exitingNow;
	}
	
	public int getResumeWorkerState() {
		return resumeWorkerState;
	}

	/**************************
	 * Exit the application
	 **************************/
	public static void now() {

		Log.d(TAG, "---> exiting application [" + mContext.getPackageName() + "]");
		
		// Set before the worker is resumed, so getExitNowFlag() already reports true while the
		// launcher runs.
		exitingNow = true;
		
		// Tell the user that the application is exiting
		Toast.makeText(mContext, R.string._exit_message, Toast.LENGTH_SHORT).show();

		// Resume the worker activity with the exit state
		resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_EXIT_NOW_PLEASE);
			
		Log.d(TAG, "Exiting Application [" + ((Activity) mContext).getLocalClassName() + "]");
		
		// Clear the User preferences
		Preferences mPrefs = new Preferences(mContext);
		mPrefs.clearGenericUser();
		
		// Re-set the flag for no app running
		mPrefs.appIsRunning(false);						

		// Remove this Activity from the stack ...
		((Activity) (mContext)).finish();

    }

	/******************************
	 * Resume the worker activity with the given running state
	 ******************************/
	public static void resumeWorkerActivity(int appRunningState) {

		Log.d(TAG, "ResumeWorkerActivity [" + appRunningState + "]");
		
		// Stored before the launcher is called, so getResumeWorkerState() returns this state even
		// if the launch throws.
		ExitApp.resumeWorkerState = appRunningState;
		
	    WorkerActivityLauncher cal = new WorkerActivityLauncher(mContext);
		cal.resumeWorkerActivity(appRunningState);
	}

	
}

/*
 * Maps an application state number to the activity that should run next and starts it from the
 * context activity. resumeWorkerActivity first resets the per-call result settings. It then picks
 * a subpackage, activity name, intent flags and an extras bitmask for the state, and turns each
 * tested bit into string extras on the intent. The intent is started either for result with the
 * state's request code or plainly. Setters such as setTargetUrl, setAccountToDelete and
 * setPhotoFetchId feed those extras and must be called before the launch that reads them.
 */
package com.zalriria.android.initialization;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.photo.PhotoBucketFetchDelegate;

public class WorkerActivityLauncher {

	private static final String TAG = "DEBUG -- "+"WorkerActivityLauncher";	
	
	/**
	 * Activity States 
	 */
	public static final int APP_STATE_UNINITIALIZED = -1;
	/**
	 * State values are switch keys for resumeWorkerActivity and are not consecutive; a new state
	 * needs a value not already taken, including 100 used by APP_STATE_TEST_HARNESS below.
	 */
	public static final int APP_STATE_NEW_PLAYGROUND = 0;
	public static final int APP_STATE_LEAVE_IT_ALONE = 2;
	public static final int APP_STATE_EXIT_NOW_PLEASE = 3;
	public static final int APP_STATE_NEW_SERVER_SESSION = 7;
	public static final int APP_STATE_ENTRY_SCREEN = 8;
	public static final int APP_STATE_CHILD_CHOOSER = 9;
	public static final int APP_STATE_DELETE_ALL_TEST_ACCOUNTS = 10;
	public static final int APP_STATE_DELETE_TEST_ACCOUNT = 11;
	public static final int APP_STATE_SYNC_ACCOUNT = 12;
	public static final int APP_STATE_RESTART_LOGIN = 13;
	public static final int APP_STATE_LOGIN_GENERIC = 14;
	public static final int APP_STATE_AUTOREGISTER = 15;
	public static final int APP_STATE_OPTIONS_MENU = 16;
	public static final int APP_STATE_OPTIONS_CHILDREN = 17;
	public static final int APP_STATE_OPTIONS_SETTINGS_MENU = 18;
	public static final int APP_STATE_OPTIONS_APPLICATIONS = 19;
	public static final int APP_STATE_LOGIN = 20;
	public static final int APP_STATE_REGISTRATION = 21;
	
	public static final int APP_STATE_LAUNCH_WEBSITE = 30;
	public static final int APP_STATE_LAUNCH_VIMEO   = 31;
	public static final int APP_STATE_LAUNCH_YOUTUBE = 32;
	public static final int APP_STATE_LAUNCH_GALLERY = 33;
	
	public static final int APP_STATE_PHOTO_FEED = 34;
	
	
	/**
	 * Result Codes from child activities
	 */	
	public static final int RESULT_CODE_OK = 0;
	/**
	 * States that wait for a result take their request code from these. Several states share
	 * RESULT_CODE_LOGIN or RESULT_CODE_SETTINGS, so the request code alone can't tell those states
	 * apart.
	 */
	public static final int RESULT_CODE_CANNOT_CONNECT = -2;
	public static final int RESULT_CODE_APPLICATION = 100;
	public static final int RESULT_CODE_LOGIN = 101;
	public static final int RESULT_CODE_SYNC_ACCOUNT = 102;
	public static final int RESULT_CODE_SETTINGS = 103;
	
	public static final int RESULT_CODE_WEBSITE = 104;
	public static final int RESULT_CODE_VIMEO = 105;
	public static final int RESULT_CODE_YOUTUBE = 106;
	public static final int RESULT_CODE_GALLERY = 107;
	public static final int RESULT_CODE_PHOTO_FEED = 108;

	
	/**
	 * TEST Commands
	 */
	public static final int APP_STATE_TEST_HARNESS = 100;
		
	/**
	 * Extras flags
	 */
	public static final int EXTRAS_AUTO_LOCK = 1;
	/**
	 * Each extras flag is a distinct power of two, so a state ORs several together into extras_bm
	 * and resumeWorkerActivity tests each one with a bitwise AND; the next free bit is 32768.
	 */
	public static final int EXTRAS_GOTO_CHILD_CHOOSER = 2;
	public static final int EXTRAS_LOCKING_INITIALIZED = 4;

	public static final int EXTRAS_INCLUDE_GENERICS = 8;
	/**
	 * PASSWORD_INCORRECT and EXIT_BUTTON_LENGTH both write keyEntryToastMsg, so if both bits were
	 * set the later put, for EXIT_BUTTON_LENGTH, would replace the first; no case in the switch
	 * sets either bit.
	 */
	public static final int EXTRAS_PASSWORD_INCORRECT = 16;
	public static final int EXTRAS_EXIT_BUTTON_LENGTH = 32;
	public static final int EXTRAS_LOGIN_WITH_USERNAME = 64; // True if we should use the Username field. False = email
	public static final int EXTRAS_INCLUDE_ADMIN_LOGIN = 128; // True if we need to include the admin login name

	public static final int EXTRAS_STOP_BEFORE_MEDIA_FEED = 256;
	public static final int EXTRAS_STOP_AFTER_MEDIA_FEED = 512;
	
	public static final int EXTRAS_INCLUDE_DELETE_ALL_TEST_ACCOUNTS_CMD=  1024;
	public static final int EXTRAS_INCLUDE_DELETE_TEST_ACCOUNT_CMD=  	  2048;
	public static final int EXTRAS_INCLUDE_SYNC_ACCOUNT_CMD=  	  		  4096;
	public static final int EXTRAS_INCLUDE_TARGET_URL=  	  		      8192;
	public static final int EXTRAS_INCLUDE_PHOTO_FEED_CMD=  	  		 16384;
	/**
	 * Combines the photo-feed and target-URL bits: 16384 | 8192 = 24576.
	 */
	public static final int EXTRAS_INCLUDE_PREFS = EXTRAS_INCLUDE_PHOTO_FEED_CMD |
			                                       EXTRAS_INCLUDE_TARGET_URL;
	

	/**
	 * Bitmask covering the low extras bits.
	 */
	public static final int EXTRAS_MASK = EXTRAS_AUTO_LOCK |
			                              EXTRAS_GOTO_CHILD_CHOOSER |
			                              EXTRAS_LOCKING_INITIALIZED |
			                              EXTRAS_INCLUDE_GENERICS |
			            				  EXTRAS_PASSWORD_INCORRECT|
			                              EXTRAS_EXIT_BUTTON_LENGTH|
			                              EXTRAS_LOGIN_WITH_USERNAME|
			                              EXTRAS_INCLUDE_ADMIN_LOGIN|
			                              EXTRAS_STOP_BEFORE_MEDIA_FEED|
			                              EXTRAS_STOP_AFTER_MEDIA_FEED|
			                              EXTRAS_INCLUDE_DELETE_ALL_TEST_ACCOUNTS_CMD|
			                              EXTRAS_INCLUDE_DELETE_TEST_ACCOUNT_CMD;

	private static final String ACCELEROMETER  ="com.zalriria.android.monsters.accelerometer";	
	/**
	 * Every component class name is BASE, a subpackage and the activity name. For example, LOGIN
	 * plus "LoginActivity" gives com.zalriria.android.monsters.login.LoginActivity.
	 */
	private static final String BASE   			="com.zalriria.android.monsters";		
	private static final String SETTINGS 		=BASE+".settings";
	private static final String PLAY 			=BASE+".playground";
	private static final String SERVER 			=BASE+".server";
	private static final String LOGIN 			=BASE+".login";
	private static final String REGISTRATION 	=BASE+".registration";
	private static final String WEB 			=BASE+".web";
	private static final String VIMEO 			=BASE+".vimeo";
	private static final String YOUTUBE 		=BASE+".youtube";
	private static final String GALLERY 		=BASE+".gallery";
	
	private static final String TEST_HARNESS 	="com.zalriria.android.testharness";
	
	/**
	 * Last state passed to resumeWorkerActivity, read through getAppRunningState; it starts at
	 * APP_STATE_UNINITIALIZED.
	 */
	private int appRunningState = APP_STATE_UNINITIALIZED;
	private Context		mContext;
	private Preferences mPref;

	/**
	 * These are reset at the start of each call, so only the state being launched sets them.
	 */
	private boolean		startForResult=false;
	private int			resultCode=RESULT_CODE_OK;
	
	/**
	 * Read only by the APP_STATE_DELETE_TEST_ACCOUNT launch, which sends them as the email and
	 * password extras; they keep their values across calls until replaced.
	 */
	private String		account_to_delete=null;
	/**
	 * Defaults to true. With it true, the delete-all, delete, sync and photo-feed states add
	 * EXTRAS_AUTO_LOCK plus a stop-before media feed bit, or a stop-after bit for the photo feed.
	 * APP_STATE_LOGIN sends EXTRAS_AUTO_LOCK either way and adds EXTRAS_STOP_BEFORE_MEDIA_FEED
	 * only when this is false.
	 */
	private boolean		auto_lock_enabled=true;
	private String		account_to_delete_pw=null;

	/**
	 * Sent as the URL extra by the website, Vimeo and YouTube states; it stays null if
	 * setTargetUrl was never called.
	 */
	private String		target_url=null;
	
	/**
	 * Sent as the decimal string fetchPhotoFeedId by the photo-feed and gallery states; without
	 * setPhotoFetchId it goes out as -1.
	 */
	private    int	photo_bucket_id     = -1;
	private PhotoBucketFetchDelegate mPhotoFetchDelegate = null;
	
	/**
	 * Setup the launcher with a context. The context will be used to
	 * launch the needed activity.
	 * @param aContext
	 */
	public WorkerActivityLauncher(Context aContext){
		// The context must be an Activity, since both launching and finishing cast it to Activity.
		mContext     = aContext;	
		mPref		 = new Preferences(aContext);
	}
	
	/**
	 * Get the appRunningState flag.
	 */
	public int getAppRunningState(){
		return appRunningState;
	}	

	/**
	 * Set the account being deleted
	 */
	public void setAccountToDelete(String acct){
		account_to_delete=acct;
	}
	
	/**
	 * Set the password of the account being deleted
	 */
	public void setAccountToDeletePw(String pw){
		account_to_delete_pw=pw;
	}
	
	/**
	 * Set the autolock flag as appropriate
	 * @param val
	 */
	public void setAutoLock(boolean val) {
		auto_lock_enabled=val;
	}
	
	/**
	 * Store the URL that we want to visit next (vimeo, youtube or web)
	 * @param url
	 */
	public void setTargetUrl(String url) {
		target_url=url;
	}
	
	public void setPhotoFetchDelegate(PhotoBucketFetchDelegate aDelegate) {
		mPhotoFetchDelegate=aDelegate;
	}
	
	public void setPhotoFetchId(int which) {
		photo_bucket_id=which;
	}
	
	/**
	 * Only logs; the codes and data are not examined.
	 */
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		Log.v(TAG, "Returned from search");
	}
	
	/**
	 * Launch the activity that belongs to the given state, or finish
	 * the context activity if the state has none.
	 * @param appRunningState
	 */
	public void resumeWorkerActivity(int appRunningState) {
		// Every launching case replaces this with its own subpackage; the finish path never reads
		// it.
		String pkgName ="com.zalriria.android.monsters";
		String activityName=null;
		Intent launchIntent;
		int	flags=0;
		int extras_bm=0;
		
		// Stored before the switch, so getAppRunningState reports the requested state even when
		// that state leads to finish.
		this.appRunningState = appRunningState;
		// Reset on each call so a state without a result request, such as
		// APP_STATE_NEW_PLAYGROUND, is not started for result because of an earlier call.
		startForResult=false;
		resultCode=RESULT_CODE_OK;
		
		launchIntent = new Intent(Intent.ACTION_MAIN);
		
		switch(appRunningState) {
		// The login screen runs for result with request code 101, with no flags and no extras.
		case APP_STATE_ENTRY_SCREEN:
		{
			Log.d(TAG, "APP_STATE_ENTRY_SCREEN");
			pkgName=LOGIN;
			activityName = "LoginActivity";
			
			startForResult=true;
			resultCode=RESULT_CODE_LOGIN;
			break;
		}
		// Same target as APP_STATE_NEW_PLAYGROUND, plus FLAG_ACTIVITY_NO_HISTORY so the playground
		// leaves the back stack once the user navigates away. NEW_TASK combined with CLEAR_TASK
		// empties the existing task before the playground starts.
		case APP_STATE_LEAVE_IT_ALONE:
			pkgName=PLAY;
			activityName="PlaygroundActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK;
			extras_bm=EXTRAS_AUTO_LOCK;
			break;
			
		case APP_STATE_NEW_PLAYGROUND:
			pkgName=PLAY;
			activityName="PlaygroundActivity";
			flags=Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK;
			extras_bm=EXTRAS_AUTO_LOCK;
			break;
			
		case APP_STATE_NEW_SERVER_SESSION:
			pkgName=SERVER;
			activityName="ServerSessionActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP;
			extras_bm=EXTRAS_AUTO_LOCK;
			break;
			
		case APP_STATE_RESTART_LOGIN:
			Log.d(TAG, "APP_STATE_RESTART_LOGIN");
			pkgName=LOGIN;
			activityName="LoginActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP;
			
			startForResult=true;
			resultCode=RESULT_CODE_LOGIN;
			break;
			
		// Example with auto_lock_enabled true: extras_bm = 1 | 64 = 65. The intent gets autoStart
		// and loginWithUsernameKey set to true, targets
		// com.zalriria.android.monsters.server.ServerSessionActivity, and starts for result with
		// request code 101.
		case APP_STATE_LOGIN:
			pkgName=SERVER;
			activityName="ServerSessionActivity";
			flags=Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK;
			
			startForResult=true;
			resultCode=RESULT_CODE_LOGIN;
			
			if(auto_lock_enabled==true) {
				extras_bm=EXTRAS_AUTO_LOCK|EXTRAS_LOGIN_WITH_USERNAME;
			}
			else {
				extras_bm=EXTRAS_AUTO_LOCK|EXTRAS_LOGIN_WITH_USERNAME|EXTRAS_STOP_BEFORE_MEDIA_FEED;
			}
			break;
			
		// Adds the generic account's email and password from string resources as extras; with no
		// flags set, the activity joins the current task.
		case APP_STATE_LOGIN_GENERIC:
			pkgName=SERVER;
			activityName="ServerSessionActivity";
			extras_bm=EXTRAS_AUTO_LOCK|EXTRAS_INCLUDE_GENERICS;

			startForResult=true;
			resultCode=RESULT_CODE_LOGIN;
			break;
			
		// No flags, extras or result: RegistrationAutoActivity is started with a plain
		// startActivity.
		case APP_STATE_AUTOREGISTER:
			// We need to put up a UI and accept player input.
			pkgName=REGISTRATION;
			activityName="RegistrationAutoActivity";
			break;

		case APP_STATE_REGISTRATION:
			pkgName=REGISTRATION;
			extras_bm=EXTRAS_AUTO_LOCK;
			activityName="RegistrationActivity";
			break;
			
		case APP_STATE_OPTIONS_MENU:
			startForResult=true;
			resultCode = RESULT_CODE_SETTINGS;
			pkgName = SETTINGS;
			activityName = "SettingsActivity";
			break;

		// Shares request code 103 with APP_STATE_OPTIONS_MENU.
		case APP_STATE_OPTIONS_APPLICATIONS:
			/* This is called from an option in settings menu
			 */
			startForResult=true;
			resultCode = RESULT_CODE_SETTINGS;
			pkgName = SETTINGS;
			activityName = "SettingsApplicationsActivity";
			break;

		// Always sends deleteAllTestAccounts plus the admin credentials read from string
		// resources; auto lock also adds autoStart and stopBeforeMediaFeed.
		case APP_STATE_DELETE_ALL_TEST_ACCOUNTS:
			pkgName=SERVER;
			activityName="ServerSessionActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP;
			if(auto_lock_enabled==true) {
				extras_bm=EXTRAS_INCLUDE_DELETE_ALL_TEST_ACCOUNTS_CMD|
						  EXTRAS_INCLUDE_ADMIN_LOGIN|
						  EXTRAS_AUTO_LOCK|
						  EXTRAS_STOP_BEFORE_MEDIA_FEED;
			}
			else {
				extras_bm=EXTRAS_INCLUDE_DELETE_ALL_TEST_ACCOUNTS_CMD|
						  EXTRAS_INCLUDE_ADMIN_LOGIN;
			}
			break;
	
		// Needs setAccountToDelete and setAccountToDeletePw first, since the email and password
		// extras come from those fields.
		case APP_STATE_DELETE_TEST_ACCOUNT:
			pkgName=SERVER;
			activityName="ServerSessionActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP;
			extras_bm=EXTRAS_INCLUDE_DELETE_TEST_ACCOUNT_CMD;
			if(auto_lock_enabled==true) {
				extras_bm|=EXTRAS_AUTO_LOCK|EXTRAS_STOP_BEFORE_MEDIA_FEED;
			}
			break;

		case APP_STATE_SYNC_ACCOUNT:
			pkgName=SERVER;
			activityName="ServerSessionActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP;
			extras_bm=EXTRAS_INCLUDE_SYNC_ACCOUNT_CMD;

			startForResult=true;
			resultCode=RESULT_CODE_SYNC_ACCOUNT;
			if(auto_lock_enabled==true) {
				extras_bm|=EXTRAS_AUTO_LOCK|EXTRAS_STOP_BEFORE_MEDIA_FEED;
			}
			break;

		// Sends fetchPhotoFeed and the bucket id set by setPhotoFetchId; auto lock adds the
		// stop-after bit rather than stop-before.
		case APP_STATE_PHOTO_FEED:
			pkgName=SERVER;
			activityName="ServerSessionActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP;
			extras_bm=EXTRAS_INCLUDE_PHOTO_FEED_CMD;

			startForResult=true;
			resultCode=RESULT_CODE_PHOTO_FEED;
			if(auto_lock_enabled==true) {
				extras_bm|=EXTRAS_AUTO_LOCK|EXTRAS_STOP_AFTER_MEDIA_FEED;
			}
			break;

		// The three media states differ only in subpackage, activity and request code, 104 to 106.
		// Each one sends target_url as the URL extra and uses FLAG_ACTIVITY_NO_HISTORY.
		case APP_STATE_LAUNCH_WEBSITE:
			startForResult=true;
			resultCode=RESULT_CODE_WEBSITE;
			pkgName=WEB;
			extras_bm=EXTRAS_INCLUDE_TARGET_URL;
			activityName="WebActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY;
			break;

		case APP_STATE_LAUNCH_VIMEO:
			startForResult=true;
			resultCode=RESULT_CODE_VIMEO;
			pkgName=VIMEO;
			extras_bm=EXTRAS_INCLUDE_TARGET_URL;
			activityName="VimeoActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY;
			break;

		case APP_STATE_LAUNCH_YOUTUBE:
			startForResult=true;
			resultCode=RESULT_CODE_YOUTUBE;
			pkgName=YOUTUBE;
			extras_bm=EXTRAS_INCLUDE_TARGET_URL;
			activityName="YouTubeActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY;
			break;

		// Reuses the photo-feed bit, so GalleryActivity also receives fetchPhotoFeed and the
		// bucket id.
		case APP_STATE_LAUNCH_GALLERY:
			startForResult=true;
			resultCode=RESULT_CODE_GALLERY;
			extras_bm=EXTRAS_INCLUDE_PHOTO_FEED_CMD;
			pkgName=GALLERY;
			activityName="GalleryActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY;
			break;

		// ==================================================
		// Special cases below this line
		// ==================================================

		case APP_STATE_EXIT_NOW_PLEASE:
			// A null name sends control to the else branch below, which clears appIsRunning and
			// finishes the context activity.
			activityName=null;
			break;

		// Sends gotoChildChooserKey and lockingInitializedKey as true, with no flags and no result
		// request.
		case APP_STATE_CHILD_CHOOSER:
			/* If we have multiple children in the family to choose
			 * from.
			 */
			pkgName=SERVER;
			activityName="ServerSessionActivity";
			extras_bm=EXTRAS_GOTO_CHILD_CHOOSER|EXTRAS_LOCKING_INITIALIZED;
			break;

		// The class name built below is com.zalriria.android.testharness.TestHarnessActivity,
		// resolved inside the com.zalriria.android.monsters application package.
		case APP_STATE_TEST_HARNESS:
			pkgName=TEST_HARNESS;
			activityName="TestHarnessActivity";
			flags=Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP;
			break;

		// Any state without a case, such as -1, 17 or 18, also leaves activityName null and ends
		// in finish.
		default:
			break;
		}
		
		// An empty name also routes to finish, so a case that set one would exit rather than
		// launch.
		if(activityName != null && activityName.length() > 0) {
			Log.d(TAG, "Launching ["+activityName+"] appIsRunning ["+mPref.appIsRunning()+"]");
			
			// States that set no flags keep the intent's defaults.
			if(flags != 0) {
				launchIntent.setFlags(flags);
				flags=launchIntent.getFlags();
			}

			// This is a special case
			if((extras_bm&EXTRAS_INCLUDE_ADMIN_LOGIN) != 0) {
				launchIntent.putExtra("adminUsername", mContext.getString(R.string.admin_username));
				launchIntent.putExtra("adminPassword", mContext.getString(R.string.admin_password));
			}
			
			// This is a another special case
			if((extras_bm&EXTRAS_INCLUDE_DELETE_ALL_TEST_ACCOUNTS_CMD) != 0) {
				launchIntent.putExtra("deleteAllTestAccounts", "true");
			}
			
			// This is a another special case
			if((extras_bm&EXTRAS_INCLUDE_DELETE_TEST_ACCOUNT_CMD) != 0) {
				Log.v(TAG, "Setting up for account deletion");
				launchIntent.putExtra("email", account_to_delete);
				launchIntent.putExtra("password", account_to_delete_pw);
				launchIntent.putExtra("deleteAccount", "true");
			}

			// This is a another special case
			if((extras_bm&EXTRAS_INCLUDE_SYNC_ACCOUNT_CMD) != 0) {
				launchIntent.putExtra("syncAccount", "true");
			}
			
			if((extras_bm&EXTRAS_STOP_BEFORE_MEDIA_FEED) != 0) {
				launchIntent.putExtra("stopBeforeMediaFeed", "true");
			}
	
			if((extras_bm&EXTRAS_AUTO_LOCK) != 0) {
				launchIntent.putExtra("autoStart", Boolean.TRUE.toString());
			}
			
			if((extras_bm&EXTRAS_GOTO_CHILD_CHOOSER) != 0) {
				launchIntent.putExtra("gotoChildChooserKey", Boolean.TRUE.toString());
			}
			
			if((extras_bm&EXTRAS_LOCKING_INITIALIZED) != 0) {
				launchIntent.putExtra("lockingInitializedKey", Boolean.TRUE.toString());
			}

			if((extras_bm&EXTRAS_INCLUDE_GENERICS) != 0) {
				// This is a special case
				launchIntent.putExtra("genericUsernameKey", mContext.getString(R.string.generic_user_email));
				launchIntent.putExtra("genericPasswordKey", mContext.getString(R.string.generic_user_pw));
			}

			if((extras_bm&EXTRAS_LOGIN_WITH_USERNAME) != 0) {
				launchIntent.putExtra("loginWithUsernameKey", Boolean.TRUE.toString());
			}
			
			if((extras_bm&EXTRAS_PASSWORD_INCORRECT) != 0) {
				launchIntent.putExtra("keyEntryToastMsg", mContext.getString(R.string._error_phrase_200));
			}

			if((extras_bm&EXTRAS_EXIT_BUTTON_LENGTH) != 0) {
				launchIntent.putExtra("keyEntryToastMsg", mContext.getString(R.string._error_phrase_302));
			}
			
			if((extras_bm&EXTRAS_INCLUDE_PHOTO_FEED_CMD) != 0) {
				launchIntent.putExtra("fetchPhotoFeed", Boolean.TRUE.toString());
				launchIntent.putExtra("fetchPhotoFeedId", Integer.valueOf(photo_bucket_id).toString());
			}
			
			if((extras_bm&EXTRAS_INCLUDE_TARGET_URL) != 0) {
				launchIntent.putExtra("URL", target_url);
			}

			Log.d(TAG, "  Launching ==> ["+"com.zalriria.android.monsters"+"]  ["+pkgName+"."+activityName+"] ["+launchIntent+"]");
			// The component is explicit, so Android resolves the class inside the
			// com.zalriria.android.monsters application whichever subpackage pkgName names.
			launchIntent.setComponent(new ComponentName("com.zalriria.android.monsters", pkgName+"."+activityName));

			// The request code is resultCode, set by the state above.
			if(startForResult)  {				
				Log.d(TAG, "Launching for result");
				((Activity)mContext).startActivityForResult(launchIntent, resultCode);   
			}
			else {
				((Activity)mContext).startActivity(launchIntent);
			}			
		}
		else {
			// The app-running preference is cleared before finishing; the null check guards only
			// the finish call.
			mPref.appIsRunning(false);
			if(mContext != null) {
				((Activity)mContext).finish();
			}
		}
	}
}

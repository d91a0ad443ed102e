/*
 * Drives one server session for the app: each resume reads the launching intent and runs a single
 * command, either a full login sequence or a one-off request such as a rating, a view mark, an
 * account sync, test-account deletion or a page-view upload. Every request is an ApiRequestTask
 * whose reply comes back through onApiRequestResult or onApiErrorResult. Those match the task
 * against the stored task fields and call the matching response handler. The login sequence chains
 * remote config, login, child list, optional child choice and media feed, and each step is started
 * by the previous step's handler. Progress, credentials and the session state string persist in
 * Preferences.
 */
package com.zalriria.android.monsters.server;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.zalriria.SDKConfig;
import android.zalriria.api.ApiRequestDelegate;
import android.zalriria.api.ApiRequestTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalriria.android.dialogs.ProgressDialogFragment;
import com.zalriria.android.initialization.NetworkDetector;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.report.PageViewHandler;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.screens.WelcomeScreen;
import com.zalriria.common.child.Child;
import com.zalriria.common.child.ChildChooserDelegate;
import com.zalriria.common.child.ChildChooserDialogFragment;
import com.zalriria.common.child.ChildVector;
import com.zalriria.common.misc.MyGestureDetector;
import com.zalriria.common.misc.MyGestureDetectorDelegate;
import com.zalriria.common.photo.PhotoVector;
import com.zalriria.common.remoteconfig.RemoteConfig;

import java.io.File;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as delegate for its own API tasks, its gesture detector and the child chooser dialog, so
 * all of these callbacks land on this instance.
 */
public class ServerSessionActivity extends FragmentActivity implements
        ApiRequestDelegate, MyGestureDetectorDelegate, View.OnClickListener, ChildChooserDelegate {

    /**
     * Log tag built from the runtime class's short name, so a subclass logs under its own name.
     */
    private final String TAG = "DEBUG -- " +  ClassUtils.getShortClassName(this.getClass());

    /**
     * Gates the verbose logs, including ones that print tokens and server replies; being a mutable
     * static, it applies to every instance at once.
     */
    public static boolean DEBUG = false;

    /**
     * Id passed to onCreateDialog for the error alert that ends the activity with result -2.
     */
    public static final int ALERT_DIALOG_ID = 2;

    /**
     * Values stored in nameOfActivityForResult before another screen is launched; onActivityResult
     * compares against them case-insensitively to decide how to treat the returned result.
     */
    public final static String NAME_OF_ACTIVITY_CHOOSE_CHILDREN = "ChooseMyKids";
    public final static String NAME_OF_ACTIVITY_REGISTER = "Register";
    public final static String NAME_OF_ACTIVITY_SETTINGS = "Settings";
    public final static String NAME_OF_ACTIVITY_PLAYGROUND = "Playground";

    /**
     * Progress checkpoints in even steps; updateProgress scales them against PROG_TOTAL, so
     * PROG_REQ_CONFIG 4 shows 20 percent and PROG_PLAYGROUND_INIT 20 shows 100.
     */
    public static final int PROG_SPLASH = 2;
    public static final int PROG_REQ_CONFIG = 4;
    public static final int PROG_REC_CONFIG = 6;
    public static final int PROG_REQ_LOGIN = 8;      
    public static final int PROG_REC_LOGIN = 10;      
    public static final int PROG_REQ_CHILDREN = 12;      
    public static final int PROG_REC_CHILDREN = 14;
    public static final int PROG_REQ_MEDIAFEED = 16;
    public static final int PROG_REC_MEDIAFEED = 18;   
    public static final int PROG_PLAYGROUND_INIT = 20;      
    public static final int PROG_TOTAL = PROG_PLAYGROUND_INIT;

    /**
     * Session states saved through mPrefs.serverSessionState and read back later; most comparisons
     * in this class ignore case.
     */
    public final static String STATE_IDLE = "stateIdle";
    public final static String STATE_LOGIN = "stateLogin";
    public final static String STATE_COMM_ERROR = "stateCommError";
    public final static String STATE_LOGIN_ERROR = "stateLoginError";
    public final static String STATE_LOGGED_IN = "stateLoggedIn";
    public final static String STATE_CHILDREN = "stateChildren";
    public final static String STATE_PLAYGROUND = "statePlayground";
    public final static String STATE_SETTINGS = "stateSettings";
    public final static String STATE_MEDIA_FEED = "stateMediaFeed";
    public final static String STATE_MEDIA_FEED_ERROR = "stateMediaFeedError";
    public final static String STATE_LOGOUT = "stateLogout";
    public final static String STATE_SPLASH = "stateSplash";
    public final static String STATE_ACCOUNT_SYNC = "stateAccountSync";
    public final static String STATE_REGISTER = "stateRegister";
    public final static String STATE_CONFIG = "stateRemoteConfig";
    public final static String STATE_RE_LOGGING_IN = "stateReLoggingIn";
    public final static String STATE_SEND_RATING = "stateSendRating";
    public final static String STATE_SEND_VIEW = "stateSendView";
    public final static String STATE_SEND_PAGE_VIEWS= "stateSendPageViews";
    public final static String STATE_RETURNING_FROM_APP = "stateReturningFromApp";
    public final static String STATE_ABORTED = "stateAborted";

    private Point mScreenSize;

    /**
     * Last message passed to reportError, static so it outlives this instance; onResume clears it
     * unless the saved state is STATE_RE_LOGGING_IN, so the reason for a forced re-login is still
     * readable after the restart.
     */
    public static String mLastErrorMessage = null;

    /**
     * Keys of intent extras read in onResume and dispatchNewServerSession; some are checked only
     * for presence, others for a case-insensitive "true" string value.
     */
    public final static String lockingInitializedKey = "lockingInitializedKey";
    public final static String intentExtraAutoStartKey = "autoStart";
    public final static String loginWithUsernameKey = "loginWithUsernameKey";
    public final static String gotoChildChooserKey = "gotoChildChooserKey";
    public final static String genericPasswordKey = "genericPasswordKey";
    public final static String genericUsernameKey = "genericUsernameKey";
    public final static String suppressReLoginKey = "noReLoginKey";
    public final static String intentExtraStopBeforeMediaFeed = "stopBeforeMediaFeed";
    
    private DisplayMetrics dm;

    /**
     * Created in onCreate; almost every method reads or writes it, so it must exist before
     * onResume runs.
     */
    public Preferences mPrefs = null;

    // UI State
    private static Context mContext = null;
    private ProgressBar mProgBar = null;
    private ProgressDialogFragment progressDialog = null;
    /**
     * Set just before a child screen is started (onSettings sets it to NAME_OF_ACTIVITY_SETTINGS)
     * and read by onActivityResult; a null value there leads to error phrase 419.
     */
    public String nameOfActivityForResult = null;
    /**
     * Shared by all instances because it is static; dispatch methods set it false and completion
     * or error paths set it true, and isCommandComplete exposes it for polling.
     */
    private static boolean mCommandComplete = false;

    // Data State
    Boolean cameFromRegistration = false;
    /**
     * Chosen in initScreenSize; tells requestMediaFeed whether the screen size is held in
     * mScreenSize or in dm.
     */
    private boolean belowSDKVer11 = false;
    
    /**
     * When true, responseFromMediaFeedTask ends the activity with result code 1001 instead of
     * calling loggedInSuccessfully.
     */
    private boolean mStopAfterPhotoFeed = false;
    /**
     * Raw intent string; only a case-insensitive "true" starts the remote-config and login chain
     * and the later playground launch.
     */
    private String mAutoStart = null;
    /**
     * A "true" value makes requestMediaFeed abort and finish with STATE_ABORTED instead of sending
     * the feed request.
     */
    public String mStopBeforeMediaFeed = null;
    /**
     * A "true" value reuses the stored login token and goes straight to the child list.
     */
    public String mGotoChildChooser = null;
    public String mGenericPassword = null;
    public String mGenericUsername = null;
    public String mAccountToDelete = null;
    
    public String mChildAge = null;
    public String mChildId = null;
    public String mUserId = null;
    public PhotoVector mPhotoVector = null;
    /**
     * Hash sent as "hash" on authenticated requests; null means not logged in, which also hides
     * the options menu.
     */
    public String mLoginToken = null;
    public ChildVector mChildVector = null;
    
    // Task Dispatchers
    private ApiRequestTask mLoginTask = null;
    /**
     * Each field holds the one request of its kind in flight; onApiRequestResult identifies
     * replies by comparing against these fields, and each response handler sets its field back to
     * null.
     */
    private ApiRequestTask mChildrenTask = null;
    private ApiRequestTask mMediaFeedTask = null;
    private ApiRequestTask mDeleteTestAccountTask = null;
    private ApiRequestTask mClearTestAccountsTask = null;
    private ApiRequestTask mAdminLoginTask = null;
    private ApiRequestTask mCreateAccountTask = null;
    private ApiRequestTask mSyncAccountTask = null;
    private ApiRequestTask mRemoteConfigurationTask = null;
    private ApiRequestTask mPageViewsTask = null;
    private ApiRequestTask mViewedTask = null;
    private ApiRequestTask mRatingTask = null;
    /**
     * Parsed remote configuration; its base_api_url becomes the active base URL for later
     * requests.
     */
    private RemoteConfig mRemoteConf = null;

    // Singleton popup
    public ChildChooserDialogFragment newFragment = null;

    // Layout
    public int layoutWidth;
    /**
     * Loading screen created only when a network is present; every use in this class checks it for
     * null, and without it screenInit sets no layout and progress is only logged.
     */
    public WelcomeScreen mWelcomeScreen = null;

    // Misc test
    public GestureDetector gestureDetector = null;
	/**
	 * Built in screenInit; forwards each touch event to gestureDetector and returns its result.
	 */
	public View.OnTouchListener gestureListener = null;
	/**
	 * Set by onResume when the intent carries suppressReLoginKey; a failed login then moves to
	 * STATE_IDLE instead of restarting login.
	 */
	public static boolean mSuppressReLogin = false;


	/**
	 * Final step of a successful session. After registration only the user id is saved; otherwise
	 * user id, child id and token are saved unless the user is the generic one, so a generic or
	 * offline session leaves stored credentials untouched. With auto-start it resets the
	 * playground state and asks WorkerActivityLauncher to open a new playground.
	 */
	public void loggedInSuccessfully () {
		if (DEBUG) {
		    Log.d(TAG, "Logged in Successfully [" + mLoginToken +"]  AppRunning [" + mPrefs.appIsRunning() +"]");
		    Log.d(TAG, "  UserId [" + mUserId + "]  ChildId [" + mChildId + "]  LoginToken [" + mLoginToken +"]");
		}
		
	    if (cameFromRegistration) {
            mPrefs.currentUserId(mUserId);
        } else {
            if (!getString(R.string.generic_user_id).equalsIgnoreCase(mUserId)) {
                mPrefs.currentUserId(mUserId);
                mPrefs.currentChildId(mChildId);
                mPrefs.loginToken(mLoginToken);
            }
        }
        
        if (mWelcomeScreen !=null) {
            mWelcomeScreen.release();
        }

		if (mAutoStart!=  null) {
		    if (mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())) {
		        // Marks the playground as needing initialisation before it is resumed in its
		        // new-playground state.
		        mPrefs.playgroundState("stateUninitialized");
                WorkerActivityLauncher wal = new WorkerActivityLauncher(mContext);
                wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_NEW_PLAYGROUND);
            } 
		} 
		mStopAfterPhotoFeed = false;
	}

    /**
     * Defaults the saved state to STATE_SPLASH on first run. In STATE_LOGOUT it does no setup, and
     * onResume then finishes at once. Otherwise it clears the comm-error flag, measures the screen
     * for the media feed request and records the current network speed, which later decides
     * between online and offline paths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "~~~~ Starting ServerSessionActivity");

        mPrefs = new Preferences(this);

        if (mPrefs.serverSessionState() == null) {
            mPrefs.serverSessionState(STATE_SPLASH);
        }
        // Static reference used by loggedInSuccessfully to build the launcher; onDestroy clears it
        // only if it still points to this instance.
        mContext = this;
        Log.d(TAG, "   ~~~ Allocated Preferences");

        if (!mPrefs.serverSessionState().equalsIgnoreCase(STATE_LOGOUT)) {

            mPrefs.serverCommError(false);
            Log.d(TAG, "   ~~~ Checked for serverCommError [" + mPrefs.serverCommError() + "]");

            initScreenSize();
            NetworkDetector nd = new NetworkDetector(this);
            mPrefs.networkSpeed(nd.getSpeed());
            mPrefs.hasGallery(true);
            mPrefs.hasSettings(true);
        } 

    }



    private void dispatchCreateAccount(String userName, String password) {
        mCreateAccountTask = new ApiRequestTask(this);
        mCreateAccountTask.setDelegate(this);

        mCreateAccountTask.execute(mPrefs.activeBaseUrl() + "/create_account",
                "POST", "email", mPrefs.getUsername(),
                "reg_password", mPrefs.plainTextPassword(),
                "referrer", mPrefs.referrer());
    }
    

    
    /**
     * First of two steps: logs in with the admin credentials, and responseFromAdminLoginTask, on
     * success, sends the clear request with the token that parseLogin has just stored. The admin
     * login overwrites the stored token and user id.
     */
    private void dispatchDeleteAllTestAccounts(String adminUser, String adminPassword) {
        mCommandComplete = false;
        if (DEBUG) Log.v(TAG,"Trying to do an admin login using ["+adminUser+"]"
                +" to delete all test accounts on ["+mPrefs.activeBaseUrl()+"]");
        mAdminLoginTask = new ApiRequestTask(this);
        mAdminLoginTask.setDelegate(this);
        mAdminLoginTask.execute(mPrefs.activeBaseUrl() + "/login","POST",
                        "login", adminUser, 
                        "password", adminPassword,
                        "platformId", getString(R.string._platformId) );        
    }

    /**
     * Second step: posts the admin token stored by parseLogin; responseFromClearTestAccountsTask
     * returns to STATE_IDLE and marks the command complete whatever the outcome.
     */
    private void completeAllTestAccountsDeletion() {
        
        if (DEBUG) Log.v(TAG,"Got logged in as admin, deleting test accounts ["+mAccountToDelete+"]");
        mClearTestAccountsTask = new ApiRequestTask(this);
        mClearTestAccountsTask.setDelegate(this);

        mClearTestAccountsTask.execute(mPrefs.activeBaseUrl() + "/clear_test_users",
                "POST", "hash", mPrefs.loginToken());        
    }


    /**
     * Posts the given email and password for deletion; the reply handler returns to STATE_IDLE,
     * marks the command complete and finishes.
     */
    private void dispatchDeleteTestAccount(String email,String password) {
        mCommandComplete = false;
        if (DEBUG) Log.v(TAG,"Trying to delete account ["+email+"]"); 
        mDeleteTestAccountTask = new ApiRequestTask(this);
        mDeleteTestAccountTask.setDelegate(this);
        mDeleteTestAccountTask.execute(mPrefs.activeBaseUrl() + "/delete_account",
                "POST", "email", email,
                "password", password);        
    }

    /**
     * Without a stored username nothing is sent and the state goes back to STATE_IDLE. Otherwise
     * the token, xid, site and email go to the sync endpoint, and parseAccountEvent saves the
     * credentials the server returns.
     */
    public void dispatchSyncAccount () {
        mCommandComplete = false;
        Log.v(TAG,"Dispatching Sync Account");
        if (mPrefs.getUsername() == null) {
            Log.e(TAG,"Cannot sync a null user record");
            mPrefs.serverSessionState( STATE_IDLE);
        } else {
            mPrefs.serverSessionState( STATE_ACCOUNT_SYNC);
    
            mSyncAccountTask = new ApiRequestTask(this);
            mSyncAccountTask.setDelegate(this);
    
            mSyncAccountTask.execute(mPrefs.activeBaseUrl()+"/sync_create_account",
                    "POST",
                    "hash", mPrefs.loginToken(),
                    "xid", mPrefs.xid(),
                    "site", mPrefs.site(),
                    "email", mPrefs.getUsername()); 
        }
    }


    /**
     * Sends a rating for the media item named by the intent's childId, mediaId and hash extras;
     * childId and mediaId must be Integer extras for the casts to succeed. The response or error
     * handler passes the outcome to the caller through setResult.
     */
    private void dispatchRating (Integer rating) {
        mCommandComplete = false;
        final Integer childId = (Integer)getIntent().getExtras().get("childId");
        final Integer mediaItemId = (Integer)getIntent().getExtras().get("mediaId");
        final String hash = getIntent().getExtras().getString("hash");
        mPrefs.serverSessionState(STATE_SEND_RATING);
        
        mRatingTask = new ApiRequestTask(this);
        mRatingTask.setDelegate(this);

        mRatingTask.execute(mPrefs.activeBaseUrl()+"/rate_media_item",
                "POST",
                "hash", hash,
                "childId", childId,
                "mediaItemId", mediaItemId,
                "rating", rating); 
    }



    /**
     * Marks a media item as viewed for the intent's childId and hash, with the item id supplied by
     * the caller; viewedPhotoSuccessfully or viewedPhotoFailed then sets the activity result.
     */
    private void dispatchNew (Integer mediaItemId) {
        mCommandComplete = false;
        final Integer childId = (Integer)getIntent().getExtras().get("childId");
        final String hash = getIntent().getExtras().getString("hash");
        mPrefs.serverSessionState(STATE_SEND_VIEW);
        
        mViewedTask = new ApiRequestTask(this);
        mViewedTask.setDelegate(this);

        mViewedTask.execute(mPrefs.activeBaseUrl()+"/mark_viewed",
                "POST",
                "hash", hash,
                "childId", childId,
                "mediaItemId", mediaItemId); 
    }

    private void dispatchPageViews () {
        sendPageViews();
    }

    
	private void dispatchFetchPhotoBucket(int slot) {
		mStopBeforeMediaFeed = Boolean.FALSE.toString();
		mStopAfterPhotoFeed = true;
		requestMediaFeed(slot);
	}
    


	/**
	 * Resets per-session data and starts the chosen flow. Auto-start begins the remote config,
	 * login, children and media feed chain, or a generic offline launch when the network speed is
	 * "none". The child-chooser flag reuses the saved token and asks for the child list. The two
	 * flags are checked separately, so both flows can start from a single call.
	 */
	private void dispatchNewServerSession(String autoStart, String gotoChildChooser, String genericPassword, String genericUsername) {
		
	    // Check if we are stopping before the media feed for testing purposes
	    mStopBeforeMediaFeed = getIntent().getStringExtra(intentExtraStopBeforeMediaFeed);	    
		Log.d(TAG,"~~~~ Dispatching New Server Session");
        // The loading screen is created only when a network is present; screenInit below needs it
        // and logs an error otherwise.
        if (mPrefs.networkSpeed() != null && !mPrefs.networkSpeed().equalsIgnoreCase("none")) {
            mWelcomeScreen = new WelcomeScreen(this);
            Log.d(TAG,"~~~~ Allocated WelcomeScreen");
        } else {
            Log.d(TAG,"~~~~ WelcomeScreen skipped since there is no network");
        }
		
		this.screenInit();
        Log.d(TAG,"~~~~ After Screen Init");
		
        mAutoStart = autoStart;
        mGotoChildChooser = gotoChildChooser;
        
		mChildVector = new ChildVector();
		mPhotoVector = new PhotoVector(this);
        
        // Cleared so the options menu stays hidden until a new login stores a token.
        mLoginToken = null;
        
        mGenericPassword = genericPassword;
        mGenericUsername = genericUsername;
        // A generic username means a shared account, so the generic child id is used instead of
        // one picked from a child list.
        if (mGenericUsername != null) {
            mChildId = getString(R.string.generic_child_id);
        }
        
	    mPrefs.insideOfAnotherApp(false);
	    
	    if (mAutoStart != null && mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())) {
	        if (mPrefs.networkSpeed() != null && !mPrefs.networkSpeed().equals("none")) {
                Log.d(TAG,"Requesting remote config");
	    	    requestRemoteConfig();
	        } else {
                launchWithoutNetwork();
	        }
	    } 
	    if (mGotoChildChooser != null && mGotoChildChooser.equalsIgnoreCase(Boolean.TRUE.toString())) {
	        mLoginToken = mPrefs.loginToken();
	    	mPrefs.appIsRunning(true);
            if (mPrefs.networkSpeed() != null && !mPrefs.networkSpeed().equals("none")) {
                requestChildren();
            } else {
                launchChildChooserNoNet();
            }	    	
	    }
	}

	
    /**
     * Continues as the generic user with no token; loggedInSuccessfully then saves nothing to
     * preferences because the user id is the generic one, and it launches the playground if
     * auto-start is set.
     */
    private void launchWithoutNetwork() {
        Log.i(TAG,"Launching Session WITHOUT Network");
        mUserId = getString(R.string.generic_user_id);
        mChildId = getString(R.string.generic_child_id);
        mLoginToken = null;
        loggedInSuccessfully();
    }

	private void launchChildChooserNoNet() {
	    Log.i(TAG,"Launching ChildChooser WITHOUT Network");
	}

	
	/**
	 * Shows the loading screen with its progress indicators and sets it as the content view, then
	 * wires a GestureDetector that reports gestures to this activity through MyGestureDetector.
	 */
	private void screenInit() {
	    
        if (mWelcomeScreen == null) {
            Log.e(TAG, "Loading screen is null!");
        } else {
            mWelcomeScreen.showProgress();
            mWelcomeScreen.showCircle();
            mWelcomeScreen.hideMessageBox();
            mWelcomeScreen.setBackgroundToBlack();
            
            setContentView(mWelcomeScreen.mFrame);
 
            this.gestureDetector = new GestureDetector(this,new MyGestureDetector(this));
            this.gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return ServerSessionActivity.this.gestureDetector.onTouchEvent(event);
                }
            };
        }
	}

	
    @Override
    public void onClick(View aView) {
        Log.d(TAG, "CLICK!!");
    }


    /**
     * Records the settings screen as the pending result source, so onActivityResult finishes this
     * activity when settings returns RESULT_OK.
     */
    public void onSettings(View v) {
        final WorkerActivityLauncher wal = new WorkerActivityLauncher(this);
        nameOfActivityForResult = NAME_OF_ACTIVITY_SETTINGS;        
        mPrefs.serverSessionState(STATE_SETTINGS);
        wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_OPTIONS_SETTINGS_MENU);    
    }    
    
    /**
     * Returning false when no token is stored means Android shows no options menu, so logout is
     * offered only to a logged-in session.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
      boolean result;

      // Inflate the menu.
      if (mLoginToken != null) {
        this.getMenuInflater().inflate(R.menu.menu, aMenu);

        // The menu was successfully created.
        result = true;
      }
      else {
        // The menu was not created.
        result = false;
      }

      return (result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
      boolean result;

      // Check whether the logout menu item was selected.
      if (aItem.getItemId() == R.id.logoutMenu) {
        this.doLogout();

        // The menu item was selected.
        result = true;
      }
      else {
        result = super.onOptionsItemSelected(aItem);
      }

      return (result);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG) Log.d(TAG, " ** On Pause Server State ["+mPrefs.serverSessionState() +"]");
        Log.d(TAG, " ** On Pause Complete");
    }
    
    /**
     * Runs one command per intent. With a network, extras are checked in a fixed order (rating,
     * newFlag, syncAccount, deleteAllTestAccounts, deleteAccount, pageViews) and the first one
     * present wins. When none of them is present, a new session starts with either the stored
     * credentials or the generic ones from the intent. With no network a session always starts
     * from the intent extras, and an online intent without extras just finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reset on each resume so that only an intent carrying suppressReLoginKey turns it on.
        mSuppressReLogin = false;
        if (mPrefs.serverSessionState() != null) {
            if (!mPrefs.serverSessionState().equalsIgnoreCase(STATE_RE_LOGGING_IN)) {
                mLastErrorMessage = null;
            }
        }
        // A logged-out session closes immediately instead of running any command.
        if (mPrefs.serverSessionState().equalsIgnoreCase(STATE_LOGOUT)) {
            this.finish();
        } else {
            if (getIntent() != null && getIntent().getExtras() != null) {
                String hash = (String)getIntent().getExtras().get("hash");
            }
            if (DEBUG) {
                Log.d(TAG, " ** On Resume  loginToken["+mPrefs.loginToken()+"] State is ["
                        +mPrefs.serverSessionState()+"]  ["+getIntent()+"]");
            }
            if (mPrefs.networkSpeed() != null && !mPrefs.networkSpeed().equalsIgnoreCase("none")) {
                Log.i(TAG,"Starting with network type [" + mPrefs.networkSpeed()+"] Intent ["+getIntent()+"]");
                if (getIntent() != null && getIntent().getExtras() != null) {
                    Bundle bundle = getIntent().getExtras();
                    for (String key : bundle.keySet()) {
                        if (DEBUG) Log.v(TAG,"Extra ["+key+"]  ["+bundle.getString(key)+"]"); 
                    }
                    if (getIntent().hasExtra("rating")) {
                        dispatchRating((Integer)getIntent().getExtras().get("rating"));
                    } else if (getIntent().hasExtra("newFlag")) {
                        dispatchNew((Integer)getIntent().getExtras().get("mediaId"));
                    } else if (getIntent().hasExtra("syncAccount")) {
                        dispatchSyncAccount();
                    } else if (getIntent().hasExtra("deleteAllTestAccounts")) {
                        dispatchDeleteAllTestAccounts(
                                getIntent().getStringExtra("adminUsername"),
                                getIntent().getStringExtra("adminPassword"));                    
                    } else if (getIntent().hasExtra("deleteAccount")) {
                        dispatchDeleteTestAccount(
                                getIntent().getStringExtra("email"),
                                getIntent().getStringExtra("password")); 
                    } else if (getIntent().hasExtra("pageViews")) {
                        dispatchPageViews();
                    } else {
                        if (getIntent().hasExtra(suppressReLoginKey)) {
                            mSuppressReLogin = true;
                        }
                        // Presence of this key means logging in with the username and password
                        // already in preferences rather than the generic ones from the intent.
                        if (getIntent().hasExtra(loginWithUsernameKey)) {
                            dispatchNewServerSession(
                                    getIntent().getStringExtra(intentExtraAutoStartKey),
                                    getIntent().getStringExtra(gotoChildChooserKey),
                                    mPrefs.plainTextPassword(),
                                    mPrefs.getUsername());                                
                        } else {
                            dispatchNewServerSession(
                                    getIntent().getStringExtra(intentExtraAutoStartKey),
                                    getIntent().getStringExtra(gotoChildChooserKey),
                                    getIntent().getStringExtra(genericPasswordKey),
                                    getIntent().getStringExtra(genericUsernameKey));                                
                        }
                    }
                } else {
                    Log.v(TAG, "Started without a command to execute");
                    this.finish();
                }
            } else {
                Log.d(TAG,"  Launching Generic Session without network");
                dispatchNewServerSession(
                        getIntent().getStringExtra(intentExtraAutoStartKey),
                        getIntent().getStringExtra(gotoChildChooserKey),
                        getIntent().getStringExtra(genericPasswordKey),
                        getIntent().getStringExtra(genericUsernameKey)); 
            }
            Log.v(TAG,"Clearing the intent");
            // Extras are dropped after dispatch so the same command does not run again when the
            // activity is later resumed with this intent.
            getIntent().replaceExtras ((Bundle)null);        
        }
    }
    
    
    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) Log.d(TAG, " ** On Stop state ["+mPrefs.serverSessionState() +"]");
    }
    
    @Override
    public void onDestroy() {
        if (DEBUG) Log.d(TAG, " ** On Destroy state ["+mPrefs.serverSessionState() +"]");
        // Clears the shared static only while it still refers to this instance, so a newer
        // instance keeps its reference.
        if (mContext == this) mContext = null;
        super.onDestroy();
    }
    
    
    /**
     * Offline, logout continues as the generic user instead. Online, it records STATE_LOGOUT,
     * drops the token, clears the preferences through clearPrefs and finishes.
     */
    public void doLogout () {
        NetworkDetector nd = new NetworkDetector(this);
        if (nd.getSpeed().equalsIgnoreCase("none")) {
            launchWithoutNetwork();
        } else {
            mPrefs.serverSessionState (ServerSessionActivity.STATE_LOGOUT);
            mLoginToken = null;
            mPrefs.loginToken(mLoginToken);
            this.clearPrefs();
            this.finish();
        }
    }

    @Override
    public void onShowNext(View v) { } // not used in this activity
    @Override
    public void onShowPrevious(View v) { } // not used in this activity
    @Override
    public void onShowUp(View v) { } // not used in this activity
    @Override
    public void onShowDown(View v) { } // not used in this activity


    /**
     * Rebuilds login and child data from the JSON strings saved by parseLogin and parseChildren;
     * returns true only when both parse and at least one child exists. Parsing writes the same
     * values back to preferences.
     */
    boolean loadPrefs() {
        String loginJson = mPrefs.getLoginJson();
        String childrenJson = mPrefs.getChildrenJson();

        boolean result = false;

        if (parseLogin(loginJson)) {
            if (parseChildren(childrenJson)) {
                result = true;
            }
        }

        return result;
    }

    void clearPrefs() {
        mPrefs.clear();
    }

    
    
    /**
     * Dispatches on nameOfActivityForResult. After registration, OK continues to the child list
     * and cancel ends this activity. For the playground and settings, OK finishes this activity
     * and cancel leaves it open. Any other or missing name reports error phrase 419.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        if (nameOfActivityForResult!=null && nameOfActivityForResult.equalsIgnoreCase(NAME_OF_ACTIVITY_REGISTER))   {
        // Tells loggedInSuccessfully to save only the user id for this session.
        cameFromRegistration = true;
        switch (resultCode) {  
            case RESULT_OK:  
              requestChildren();                
              break;  
       
            case RESULT_CANCELED:
              finish();
              break;  
       
            default:
              break;
        }  
        } else if (nameOfActivityForResult!=null && nameOfActivityForResult.equalsIgnoreCase(NAME_OF_ACTIVITY_PLAYGROUND))   {
            switch (resultCode) {  
            case RESULT_OK:  
              this.finish();
              break;  
            case RESULT_CANCELED:
              break;  
            default:  
              Log.e(TAG, "Unrecognized Activity Result Code");
              break;
            } 
        } else if (nameOfActivityForResult!=null && nameOfActivityForResult.equalsIgnoreCase(NAME_OF_ACTIVITY_SETTINGS))   {
            switch (resultCode) {  
            case RESULT_OK:  
              this.finish();
              break;  
            case RESULT_CANCELED:
              break;  
            default:  
              Log.e(TAG, "Unrecognized Activity Result Code");
              break;
            } 
        } else {
            reportError(R.string._error_phrase_419);
        }
    }

    

    /**
     * Reads the server's boolean "status". On false it reports the "flash" text, or "data" when
     * flash is empty, prefixed with error phrase 418. A body that is not JSON or lacks a boolean
     * status reports phrase 417 and returns false. Example: {"status":false,"flash":"","data":"x"}
     * reports phrase 418 followed by [x].
     */
    public boolean check_overall_status(String aJson) {
        boolean result = false;

        try {
            JSONObject jsonObject = new JSONObject(aJson);
            result = jsonObject.getBoolean("status");
            if (!result) {
                String err_msg = (String)jsonObject.get("flash");
                if (err_msg ==null || err_msg.length()<1) {
                    err_msg = (String)jsonObject.get("data");
                }
                reportError(getString(R.string._error_phrase_418)+" ["+err_msg+"]");
            }

        } catch (JSONException e) {
            reportError(R.string._error_phrase_417);
            Log.e(TAG, "JSON exception on basic return Dto ["+e+"]");
            e.printStackTrace();
        }

        return result;
    }

    
    
    /**
     * Static variant that reports nothing: it returns null when status is true, the flash or data
     * text when false, and error phrase 417 from the given context when the JSON cannot be read,
     * so null means success.
     */
    public static String checkOverallStatus(String aJson, Context aContext) {
        String result = null;
        boolean status = false;
        
        try {
            JSONObject jsonObject = new JSONObject(aJson);
            status = jsonObject.getBoolean("status");
            if (!status) {
                String err_msg = (String)jsonObject.get("flash");
                if (err_msg ==null || err_msg.length()<1) {
                    err_msg = (String)jsonObject.get("data");
                }
                result = err_msg;
            }

        } catch (JSONException e) {
            result = aContext.getResources().getString(R.string._error_phrase_417);
        }

        return result;
    }

    
    
    /**
     * Null or empty input returns false without a report. On success the config's base_api_url
     * becomes the active base URL that later requests prepend. Any exception while building
     * RemoteConfig or reading it returns false, and responseFromRemoteConfigTask then switches to
     * offline mode.
     */
    boolean parseRemoteConfiguration(String aJson) {
    	boolean result = false;

    	if (aJson != null && aJson.length()>= 1) {
    		result = check_overall_status(aJson);
    		if (!result) {
                reportError(R.string._error_phrase_416);
    			Log.e(TAG, "Could not retrieve basic configuration from server");
    		} else {
    			try {
    				mRemoteConf = new RemoteConfig(aJson);
    		        result = true;
    		        mPrefs.activeBaseUrl((String)mRemoteConf.get("base_api_url"));
     			} catch (Exception ex) {
     			    result = false;
    				ex.printStackTrace();
    			}
    		}
    	}

    	return result;
    }

    /**
     * On success it stores the returned hash and user_id in fields and preferences, and saves the
     * whole reply for loadPrefs. On a false status the stored token is cleared, and phrase 800 is
     * shown only if the current user is the generic one; check_overall_status has already reported
     * the server message. Any exception, such as a missing data object, clears the token and
     * reports phrase 100.
     */
    public boolean parseLogin(String aJson) {
        boolean result = false;

        if (aJson != null && aJson.length()>= 1) {
            try {
                
                result = check_overall_status(aJson);
                if (!result) {
                    // Invalid login
                    Log.d(TAG,"  --> Overall JSON Status failed");
                    // Needs a non-null current user id in preferences.
                    if (mPrefs.currentUserId().equalsIgnoreCase(getString(R.string.generic_user_id))) {
                        reportError(R.string._error_phrase_800);
                    }
                    mPrefs.loginToken(null);                    
                } else {
                    JSONObject jsonObject = new JSONObject(aJson);
                    JSONObject data = jsonObject.getJSONObject("data");
                    mLoginToken = data.getString("hash");
                    mUserId = data.getString("user_id");
                    mPrefs.currentUserId(mUserId);
                    mPrefs.loginToken(mLoginToken);
                    mPrefs.saveLoginJson(aJson);
                    result = true;
                }
            } catch (Exception e) {
                result = false;
                mPrefs.loginToken(null);
                reportError(R.string._error_phrase_100);
                e.printStackTrace();
            } 
        }

        return result;
    }

    /**
     * Succeeds only when status is true and the list parses with at least one child. The first
     * child becomes the current child, and the list is saved both as raw JSON and as a
     * ChildVector. An empty or unparsable list reports phrase 104, except while the state is
     * STATE_CONFIG.
     */
    boolean parseChildren (String aJson) {
        boolean okay = false;

        if (aJson != null &&  aJson.length()>= 1) {
            if (this.check_overall_status(aJson)) {
            	mChildVector = new ChildVector();
            	        
            	if (mChildVector.parse(aJson) && mChildVector.size() > 0) {
            	    mChildId = mChildVector.get(0).childId();
            	    mPrefs.currentChildId(mChildId);
            	    mPrefs.saveChildrenJson(aJson);
                    mPrefs.childVector(mChildVector);
            	    okay = true;
            	} else  {
            	    if (!mPrefs.serverSessionState().equals(STATE_CONFIG)) {
                        reportError(R.string._error_phrase_104);                           
            	    }
                }
            }
        }
        return okay;
    }

    
    /**
     * Stores the raw feed JSON, or null when the reply is empty or has a false status, so a failed
     * fetch replaces any earlier stored feed with null.
     */
    void parseMediaFeed (String aJson) {

        Log.d(TAG,"~~~~ parseMediaFeed");
        if (aJson == null ||  aJson.length()< 1) {
            mPrefs.mediaFeed(null);       
        } 
       
        else if (!this.check_overall_status(aJson)) {
            mPrefs.mediaFeed(null);
        } else {
            mPrefs.mediaFeed(aJson);
        }
    }
    
    
    
    /**
     * True only for a non-empty reply with a true status; used for both rating and viewed replies.
     */
    boolean parseMediaEvent (String aJson) {
        boolean okay = false;

        if (aJson != null &&  aJson.length()>= 1) {
            okay = this.check_overall_status(aJson);
        }

        return okay;
    }


    /**
     * After a true status, reads hash, user_id, password, xid and email from data, strips all
     * whitespace from the last three and saves them to preferences. A missing field throws before
     * anything reaches preferences, and the method returns false. Example: an email of " a b@c "
     * is saved as "ab@c".
     */
    boolean parseAccountEvent (String aJson) {
        boolean okay = false;
        if (aJson != null &&  aJson.length()>= 1) {
            okay = this.check_overall_status(aJson);
            if (okay) {
                okay = false;
                String mPassword;
                String mXid;
                String mEmail;
                try {
                    JSONObject jsonObject = new JSONObject(aJson);
                    JSONObject data = jsonObject.getJSONObject("data");
                    mLoginToken = data.getString("hash");
                    mUserId = data.getString("user_id");
                    mPassword = data.getString("password");
                    mXid = data.getString("xid");
                    mEmail = data.getString("email");
                    
                    mPassword = mPassword.replaceAll("\\s","");
                    mXid = mXid.replaceAll("\\s","");
                    mEmail = mEmail.replaceAll("\\s","");
                    
                    if (mUserId != null) mPrefs.currentUserId(mUserId);
                    if (mLoginToken != null) mPrefs.loginToken(mLoginToken);
                    if (mPassword != null) mPrefs.password(mPassword);
                    if (mXid != null) mPrefs.xid(mXid);
                    if (mEmail != null) mPrefs.saveUsername(mEmail);
                    
                    if (DEBUG) Log.e(TAG,"Response from the server is ["+mUserId+"]");
                    okay = true;
                } catch (JSONException e) {
                    Log.e(TAG,"JSON Exception parsing response to account creation ["+e+"]");
                    e.printStackTrace();
                }

                
            }
        }
        return okay;
    }

    
    
    /**
     * Builds the body that sendPageViews sends as its JSON parameter: the token, the platform id
     * parsed as an integer, and the views array.
     */
    JSONObject formPageViewsJSON (String hash, JSONArray views) {
        JSONObject pageViewData = new JSONObject();
        try {
            pageViewData.put("hash", hash);
            pageViewData.put("platformId", Integer.parseInt(getString(R.string._platformId)) );        
            pageViewData.put("views", views);
            } catch (JSONException e) {
        }
        return pageViewData;
    }
    
    
    /**
     * True only for a non-empty reply with a true status; decides whether the sent views are
     * deleted locally.
     */
    boolean parsePageViews (String aJson) {
        boolean okay = false;

        if (aJson != null &&  aJson.length()>= 1) {
            okay = this.check_overall_status(aJson);
        }

        return okay;
    }


    /**
     * First network step of an auto-start session. It stores the device xid as the unique id sent
     * as guid. It calls the built-in base URL because the active base URL only arrives in this
     * reply. A device_key is added when the stored device key contains one of three names, checked
     * in order with the first match used; otherwise that parameter is omitted.
     */
    public void requestRemoteConfig() {
	    String xID = Preferences.deviceXid(this);
	    mPrefs.uniqueID(xID);
        	    
	    mPrefs.serverSessionState(STATE_CONFIG);

	    mRemoteConfigurationTask = new ApiRequestTask(this);
	    mRemoteConfigurationTask.setDelegate(this);

		updateProgress(PROG_REQ_CONFIG);
        
		Log.i(TAG,"Sending request for remote config");
		if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio")) {
		    mRemoteConfigurationTask.execute(this.getString(R.string._base_url) + "/sync",
	                "GET",
	                "platformId", this.getString(R.string._platformId),
	                "guid", mPrefs.uniqueID(),
	                "device_key", "kurio",
	                "version", mPrefs.versionName());
	     } else if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"tabeo")) {
	            mRemoteConfigurationTask.execute(this.getString(R.string._base_url) + "/sync",
	                "GET",
                    "platformId", this.getString(R.string._platformId),
                    "guid", mPrefs.uniqueID(),
                    "device_key", "tabeo",
                    "version", mPrefs.versionName());
       } else if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kindle")) {
           mRemoteConfigurationTask.execute(this.getString(R.string._base_url) + "/sync",
               "GET",
               "platformId", this.getString(R.string._platformId),
               "guid", mPrefs.uniqueID(),
               "device_key", "kindle-fire",
               "version", mPrefs.versionName());
	     } else {
	        mRemoteConfigurationTask.execute(this.getString(R.string._base_url) + "/sync",
	                "GET",
                    "platformId", this.getString(R.string._platformId),
                    "guid", mPrefs.uniqueID(),
                    "version", mPrefs.versionName());
	     }
	}

	public void onLogin(View aView) {
	    this.requestLogin(aView);
	}
	
	/**
	 * Ignored while a login is pending, because mLoginTask stays non-null until
	 * responseFromLoginTask resets it. Otherwise it reads both edit fields, shows the loading
	 * screen and sends the login.
	 */
	public void requestLogin(View v) {
		if (mLoginTask == null) {
		    
		    EditText t = (EditText) this.findViewById(R.id.usernameEdit);
	        
	        String username = ((EditText) this.findViewById(R.id.usernameEdit)).getText().toString();
	        String password = ((EditText) this.findViewById(R.id.passwordEdit)).getText().toString();

	        this.screenInit();
	        this.requestLoginParms(username, password);
		}
	}
	
	
	/**
	 * Saves the credentials before sending, so later steps and logins with loginWithUsernameKey
	 * can reuse them; responseFromLoginTask handles the reply.
	 */
	public void requestLoginParms(String username, String password) {

	    mPrefs.saveUsername(username);
	    mPrefs.password(password);

	    
	    if (DEBUG) Log.d(TAG,"Trying to log in ["+username+"]");
		mLoginTask = new ApiRequestTask(this);
		mLoginTask.setDelegate(this);

		
		mLoginTask.execute(mPrefs.activeBaseUrl()+"/login","POST",
				"login", username, 
				"password", password,
				"platformId", this.getString(R.string._platformId) );

		updateProgress(PROG_REQ_LOGIN);
	}
	
	

	/**
	 * Asks for the child list using the token and user id that parseLogin saved;
	 * responseFromChildTask handles the reply.
	 */
	public void requestChildren() {
        mPrefs.serverSessionState(STATE_CHILDREN);

        mChildrenTask = new ApiRequestTask(this);
		mChildrenTask.setDelegate(this);

		mChildrenTask.execute(mPrefs.activeBaseUrl() + "/get_children","GET",
				"hash", mPrefs.loginToken(),
				"user_id", mPrefs.currentUserId());

		updateProgress(PROG_REQ_CHILDREN);
	}

	
	/**
	 * Sends the feed request with the chosen child, the screen size and a memory budget of three
	 * quarters of free internal storage. Example: 4096-byte blocks with 1000 free give 3,072,000.
	 * With the token "test-hash" the storage query is skipped and 0 is sent. A double above
	 * Integer.MAX_VALUE is clamped to it by the int cast. Needs a stored token and a prior
	 * initScreenSize.
	 */
	private void requestMediaFeed(int slot) {
		mPrefs.serverSessionState(STATE_MEDIA_FEED);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

		mMediaFeedTask = new ApiRequestTask(this);
		mMediaFeedTask.setDelegate(this);
       
        long blockSize = 0;
        long availableBlocks = 0;
		
		if (!mPrefs.loginToken().equals("test-hash")) {
    	    File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
		}
		
	    // Test hook: with the stop flag set, the request is never sent. Extras and action are
	    // cleared so a later resume does not repeat the request, and the state becomes
	    // STATE_ABORTED.
	    if (mStopBeforeMediaFeed != null && 
	        mStopBeforeMediaFeed.equalsIgnoreCase(Boolean.TRUE.toString())) {
	        Log.i(TAG,"~~~~~~   Server session aborting prior to requesting media feed -- for testing purposes only");
	        mCommandComplete = true;
	        Log.i(TAG,"~~~~~~   Clearing the extras bundle in the intent");
	        getIntent().replaceExtras((Bundle)null);
	        getIntent().setAction("");
	        mPrefs.serverSessionState(STATE_ABORTED);
	        this.finish();
	    } else if (belowSDKVer11) {
	        mMediaFeedTask.execute(mPrefs.activeBaseUrl() + "/media_feed","GET",
	        "hash", mPrefs.loginToken(),
	        "childId", mPrefs.currentChildId(),
	        "memory", new Integer((int)(blockSize * availableBlocks * 0.75)),
	        "height", Integer.valueOf(mScreenSize.y),
	        "width", Integer.valueOf(mScreenSize.x));
	    } else {
	        mMediaFeedTask.execute(mPrefs.activeBaseUrl() + "/media_feed","GET",
	        "hash", mPrefs.loginToken(),
	        "childId", mPrefs.currentChildId(),
	        "memory", new Integer((int)(blockSize * availableBlocks * 0.75)),
	        "height", Integer.valueOf(dm.heightPixels),
	        "width", Integer.valueOf(dm.widthPixels));
	    }

		updateProgress(PROG_REQ_MEDIAFEED);
	}
   
    /**
     * Shows the connection error, sets the stored network speed to "none" so later checks take the
     * offline paths, and continues as the generic user.
     */
    private void cannotConnectToServer() {

        CharSequence text = getString(R.string._error_phrase_415);
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(this, text, duration).show();
        
        Log.e(TAG,"Cannot connect to server");
        mPrefs.networkSpeed("none");
        this.launchWithoutNetwork();
    }
    
    
	/**
	 * Routes each reply by comparing the task against every stored task field in turn; a task that
	 * matches none of them is ignored.
	 */
	@Override
	public void onApiRequestResult(ApiRequestTask aTask, String aJson) {

	    if (DEBUG) Log.d(TAG,"Received a response from server ["+aJson+"]");
		if (aTask.equals(mLoginTask)) {
			responseFromLoginTask(aJson);
		} else if (aTask.equals(mChildrenTask)) {
			responseFromChildTask(aJson);
		} else if (aTask.equals(mRemoteConfigurationTask)) {
			responseFromRemoteConfigTask(aJson);
		} else if (aTask.equals(mMediaFeedTask)) {
			responseFromMediaFeedTask(aJson);
		} else if (aTask.equals(mRatingTask)) {
			responseFromRatingTask(aJson);
		} else if (aTask.equals(mViewedTask)) {
			responseFromViewingTask(aJson);
		} else if (aTask.equals(mSyncAccountTask)) {
			responseFromSyncAccountTask(aJson);
		} else if (aTask.equals(mCreateAccountTask)) {
			responseFromCreateAccountTask(aJson);
		} else if (aTask.equals(mClearTestAccountsTask)) {
            responseFromClearTestAccountsTask(aJson);
		} else if (aTask.equals(mDeleteTestAccountTask)) {
            responseFromDeleteTestAccountTask(aJson);
		} else if (aTask.equals(mAdminLoginTask)) {
            responseFromAdminLoginTask(aJson);
		} else if (aTask.equals(mPageViewsTask)) {
            responseFromPageViewsTask(aJson);
		}
	}

	/**
	 * Any failure marks the command complete. A failed rating sets RESULT_CANCELED, and a failed
	 * config request switches to offline mode. Every other failure records STATE_LOGIN_ERROR,
	 * clears the token and the preferences, finishes and shows the error text.
	 */
	@Override
	public void onApiErrorResult(ApiRequestTask aTask, String aJson) {
	    mCommandComplete = true;
	    if (aTask.equals(mRatingTask)) {
	        mRatingTask = null;
	        ratedPhotoFailed(aJson);
	    } else if (aTask.equals(mRemoteConfigurationTask)) {
	        Log.e(TAG,"Cannot connect to server");
	            this.cannotConnectToServer();
	    } else {
	        mPrefs.serverSessionState(ServerSessionActivity.STATE_LOGIN_ERROR);
	        mLoginToken = null;
	        mPrefs.loginToken(mLoginToken);
	        this.clearPrefs();
	        this.finish();
	        reportError(aJson);
	    }
	}


	/**
	 * The only dialog is the error alert. Its OK button returns result code -2 with an empty
	 * intent and closes the activity, and back cannot dismiss it because it is not cancelable.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case ALERT_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string._error_phrase_500))
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					ServerSessionActivity.this.setResult(-2,new Intent());
					ServerSessionActivity.this.finish();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}


	/**
	 * Reads the saved child list. With no children it reports an error and finishes. With one
	 * child it picks that child and requests its feed. With two or more it opens the chooser
	 * dialog, whose callbacks are onChildSelected and onChildChooserCanceled.
	 */
	public void askWhichChild() {
		if (mWelcomeScreen!=null) mWelcomeScreen.setBackgroundToRainbow();
		ChildVector mChildren = null;
		try {
			mChildren = mPrefs.childVector();
		} catch (JSONException ex) {
			Log.e(TAG,"Could not parse the child Vector ["+ex.getMessage()+ "]");
            reportError(R.string._error_phrase_412);
			ex.printStackTrace();
			this.finish();
			return;
		}

		if (mChildren.size() < 1) {
			Toast.makeText(this, "Malformed Child Vector, no children!", Toast.LENGTH_SHORT).show();
			reportError(R.string._error_phrase_501);

			this.finish();
		} else if (mChildren.size() < 2) {		    
            mChildId = mChildren.get(0).childId();
            mPrefs.currentChildId(mChildId);
            mPrefs.playgroundState("stateMediaFeed");
    		requestMediaFeed(0);
		} else {

			// Removes any existing fragment tagged "dialog" in the same transaction so only one
			// chooser is shown, and adds the transaction to the back stack so back closes it.
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			Fragment prev = this.getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create and show the dialog.
			newFragment = ChildChooserDialogFragment.newInstance();
			newFragment.setContext(this);
			newFragment.setDelegate(this);
			newFragment.setChildVector(mChildren);
			newFragment.show(ft, "dialog");
			
		}
	}



	/**
	 * Saves the picked child's id and age, then requests that child's feed.
	 */
	@Override
	public void onChildSelected(Child aChild) {
	    mChildAge = Integer.toString(aChild.age());
		mChildId = aChild.childId();
        mPrefs.currentChildId(mChildId);
        mPrefs.currentChildAge(mChildAge);
		this.requestMediaFeed(0);
	}


	/**
	 * Maps a PROG_* checkpoint to a percentage with integer division: PROG_REQ_LOGIN 8 gives
	 * 8*100/20 = 40, and a value of 3 would give 15. Without a loading screen only an error log is
	 * written.
	 */
	public void updateProgress (int prog) {
        if (mWelcomeScreen != null) {
            int progInt = prog * 100 / PROG_TOTAL;
            mWelcomeScreen.setTotalBytesExpected(100);
            mWelcomeScreen.updateProgress(progInt);
        } else {
            Log.e(TAG,"mProgBar is null");
        }
	}
	
	/**
	 * Resolves the string resource and shows it through the String overload.
	 */
	public void reportError(int mDialogMessage) {
		getString(R.string.mMsgErrorTitle);
		String mDialogMessage2 = this.getString(mDialogMessage);
		reportError(mDialogMessage2);
		
	}
	
	/**
	 * Keeps the message in the static mLastErrorMessage before showing it as a long toast, so it
	 * stays readable after this activity ends.
	 */
	public void reportError(String str) {
		getString(R.string.mMsgErrorTitle);
		String mDialogMessage = str;
		
		mLastErrorMessage = str;
		
		Log.e(TAG,"Showing Progress Dialog Error String [" + mDialogMessage + "]");
		
		try {
			Log.e(TAG,"Showing Progress Dialog (Error) [" + mDialogMessage + "]");
			Toast.makeText(this, mDialogMessage, Toast.LENGTH_LONG).show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e(TAG," Window Not Ready Yet. Reporting progress [" + ex + "]");	
			Toast.makeText(this, mDialogMessage, Toast.LENGTH_SHORT);
		} catch (Exception ex) { 
            Log.e(TAG,"Error reporting error ["+ex+"]");
            ex.printStackTrace();
		}
	}


	/**
	 * Returns action "rate" with RESULT_OK to the caller; the activity is not finished here.
	 */
	public void ratedPhotoSuccessfully() {
	    final Intent returnIntent = new Intent();
	    returnIntent.putExtra("action", "rate");
	    setResult(RESULT_OK,returnIntent);	    
	}

	public void ratedPhotoFailed(String msg) {
        setResult(RESULT_CANCELED);       
	}

    /**
     * Returns RESULT_OK with an action extra to the caller, without finishing the activity.
     */
    public void viewedPhotoSuccessfully() {
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("action", "veiw");
        setResult(RESULT_OK,returnIntent);     
    }

    public void viewedPhotoFailed(String msg) {
        setResult(RESULT_CANCELED);       
    }

    /**
     * Both sync outcomes return to STATE_IDLE and close the activity; only the log differs.
     */
    public void accountSyncSuccessful () {
        Log.e(TAG,"Sync Successful");
        mPrefs.serverSessionState( STATE_IDLE);
        this.finish();
    }
    
    public void accountSyncFailed (String msg) {
        Log.e(TAG,"Sync Failed ["+msg+"]");
        mPrefs.serverSessionState( STATE_IDLE);
        this.finish();
    }
    
    
	/**
	 * On success it sets STATE_LOGGED_IN. With auto-start it then goes straight to the feed with
	 * the generic child id and age for the generic user, or asks for the child list for anyone
	 * else. On failure, unless re-login is suppressed, it records STATE_RE_LOGGING_IN and, with
	 * auto-start, asks WorkerActivityLauncher to restart login and finishes. Suppressed failures
	 * return to STATE_IDLE.
	 */
	public void responseFromLoginTask (String aJson) {

	    if (DEBUG) {
	        Log.d(TAG, "  === Response to Login Task  AutoStart [" + mAutoStart + "]");
	    }
		updateProgress(PROG_REC_LOGIN);
	    // Cleared before parsing so requestLogin accepts a new attempt even if this one failed.
	    mLoginTask = null;
	    if (parseLogin(aJson)) {
	    	mPrefs.serverSessionState(STATE_LOGGED_IN);
	    	if (mAutoStart!=  null) {
	    		if (mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())) {
	    		    Log.d(TAG, "    == AutoStart");
	        		if (mPrefs.currentUserId().equalsIgnoreCase(this.getString(R.string.generic_user_id))) {
                        mPrefs.currentChildId(this.getString(R.string.generic_child_id));
                        mPrefs.currentChildAge(this.getString(R.string.generic_child_age));
	        			requestMediaFeed(0);
	        		} else {
	        			requestChildren();
	        		}
	    		}
	    	} 
	    } else {
	        if (!mSuppressReLogin) {
                mPrefs.serverSessionState(STATE_RE_LOGGING_IN);
                if (mAutoStart!=  null) {
                    if (mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())) {
                        WorkerActivityLauncher wal = new WorkerActivityLauncher(this);
                        wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_RESTART_LOGIN);
                        Log.v(TAG, "Restarting LOGIN");
                        this.finish();
                    }
                }
	        } else {
                mPrefs.serverSessionState (STATE_IDLE);	            
	        }
	    }
	}

    
    /**
     * Continues to the clear request only when the admin login parsed; otherwise the state returns
     * to STATE_IDLE.
     */
    public void responseFromAdminLoginTask (String aJson) {
        mAdminLoginTask = null;
        if (parseLogin(aJson)) {
            Log.i(TAG,"    == Parsed the login, completing account deletion");
            this.completeAllTestAccountsDeletion();
        } else {
            Log.i(TAG,"    == Parse login failed");
            mPrefs.serverSessionState (STATE_IDLE);
        }
    }

    /**
     * The outcome is only logged; the state returns to idle and the command counts as complete
     * either way.
     */
    public void responseFromClearTestAccountsTask (String aJson) {
        mClearTestAccountsTask = null;
        if (DEBUG) Log.w(TAG,"Response from clear users task [" + aJson + "]");
        if (check_overall_status(aJson)) {
            Log.d(TAG,"All test Accounts deleted");
        } else {
            Log.e(TAG,"Failed to delete all test accounts");
        }
        mPrefs.serverSessionState (STATE_IDLE);
        mCommandComplete = true;
    }

    public void responseFromDeleteTestAccountTask (String aJson) {
        mDeleteTestAccountTask = null;
        if (DEBUG) Log.w(TAG,"Response from delete test account task [" + aJson + "]");
        if (check_overall_status(aJson)) {
            if (DEBUG) Log.d(TAG,"Account deleted ["+mAccountToDelete+"]");
        } else {
            if (DEBUG) Log.e(TAG,"Failed to delete account ["+mAccountToDelete+"]");
        }
        mAccountToDelete = null;
        mPrefs.serverSessionState (STATE_IDLE);
        mCommandComplete = true;
        this.finish();
    }

    /**
     * Whether or not the account was created, the activity returns to STATE_IDLE and finishes; the
     * outcome is only logged.
     */
    public void responseFromCreateAccountTask (String aJson) {
        mCreateAccountTask = null;
        if (DEBUG) Log.w(TAG,"Response from create account task [" + aJson + "]");
        if (check_overall_status(aJson)) {
           Log.v(TAG,"Proceed to Step 2 . . . ");
           if (DEBUG) Log.d(TAG,"Account created ["+mPrefs.getUsername()+"]");
        } else {
           Log.e(TAG,"Failed to create account ["+mPrefs.getUsername()+"]");
        }
        mPrefs.serverSessionState (STATE_IDLE);
        this.finish();
    }
    
    /**
     * A parsed list leads to the child choice only for auto-start or child-chooser sessions. When
     * the list cannot be used, phrase 414 is shown and the generic child id is used to fetch a
     * feed anyway.
     */
    public void responseFromChildTask (String aJson) {

		updateProgress(PROG_REC_CHILDREN);
		this.mChildrenTask = null;
		if (this.parseChildren(aJson)) {
			if ((mAutoStart!=  null && mAutoStart.equalsIgnoreCase(Boolean.TRUE.toString())) ||
			    (mGotoChildChooser!=  null && mGotoChildChooser.equalsIgnoreCase(Boolean.TRUE.toString()))) {
				this.askWhichChild();
			}
		} else {
	            reportError(R.string._error_phrase_414);
	            mChildId = getString(R.string.generic_child_id);
                mPrefs.currentChildId(mChildId);
	            requestMediaFeed(0);
		}
	} 

	
	/**
	 * A usable config continues with login using the stored username and password; a null or
	 * failing reply switches to offline mode through cannotConnectToServer.
	 */
	public void responseFromRemoteConfigTask (String aJson) {
	    updateProgress(PROG_REC_CONFIG);
		this.mRemoteConfigurationTask = null;
		if (aJson != null && parseRemoteConfiguration(aJson)) {
		    requestLoginParms(mPrefs.getUsername(),mPrefs.plainTextPassword());
		} 
		else {
            this.cannotConnectToServer();		    
		}
	}


	/**
	 * Marks the app as running and stores the feed, or null, before either returning code 1001 or
	 * completing the session.
	 */
	public void responseFromMediaFeedTask (String aJson) {
		
		updateProgress(PROG_REC_MEDIAFEED);
		this.mMediaFeedTask = null;
		mPrefs.appIsRunning(true);
		this.parseMediaFeed(aJson);
       
		if (mStopAfterPhotoFeed) {
		    this.setResult(1001);
		    this.finish();
		} else {
		    this.loggedInSuccessfully();
		}
	}



	/**
	 * A true status returns the rate result; otherwise the activity result becomes
	 * RESULT_CANCELED.
	 */
	public void responseFromRatingTask (String aJson) {
		this.mRatingTask = null;
		if (parseMediaEvent(aJson)) {
		    ratedPhotoSuccessfully();
		} else {
            viewedPhotoFailed(this.getString(R.string._error_phrase_700));
		}
	}

    /**
     * accountSyncSuccessful and accountSyncFailed already set the idle state and finish;
     * afterwards the state is set again and the command is marked complete.
     */
    public void responseFromSyncAccountTask (String aJson) {
        Log.d(TAG,"  === Response to Sync Account Task");
        this.mSyncAccountTask = null;
        if (parseAccountEvent(aJson)) {
            accountSyncSuccessful();
        } else {
            accountSyncFailed(this.getString(R.string._error_phrase_710));
        }
        mPrefs.serverSessionState (STATE_IDLE);
        mCommandComplete = true;
    }

    
    public void responseFromViewingTask (String aJson) {
        this.mViewedTask = null;
        if (parseMediaEvent(aJson)) {
            viewedPhotoSuccessfully();
        } else {
            viewedPhotoFailed(this.getString(R.string._error_phrase_700));
        }
    }

    
    /**
     * A non-zero lastViewId means a batch marker is still set; it is cleared, and the activity
     * ends with RESULT_CANCELED without sending. Otherwise, with no stored views it also cancels.
     * With stored views it records the newest view id as the marker, sends every view through that
     * id, and waits for responseFromPageViewsTask.
     */
    public void sendPageViews() {
        PageViewHandler pvh;
        int viewId = mPrefs.lastViewId();
        
        if (viewId > 0) {
            mPrefs.lastViewId(0);
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
        if (viewId <= 0) {
            pvh = new PageViewHandler(this);
            int count = pvh.count();
            
            if (count < 1) {
                
                pvh.close();
                this.setResult(RESULT_CANCELED);
                this.finish();
                
            } else {
            
                // The marker is saved before sending, so sentPageViewsSuccessfully deletes exactly
                // the views up to that id, even if newer ones are stored meanwhile.
                viewId = pvh.lastViewId();
                mPrefs.lastViewId(viewId);
                final JSONArray views = pvh.jsonThroughViewId(viewId);
                pvh.close();
                final String hash = mPrefs.loginToken();
                final JSONObject json = this.formPageViewsJSON(hash, views);
                mPrefs.serverSessionState(STATE_SEND_PAGE_VIEWS);
                mPageViewsTask = new ApiRequestTask(this);
                mPageViewsTask.setDelegate(this);
                if (DEBUG) Log.v(TAG,"Sending Page Views ["+json+"]");
                mPageViewsTask.execute(mPrefs.activeBaseUrl()+"/page_views", "POST",
                        "JSON", json);
            }
                
        }
    }
   
    public void responseFromPageViewsTask (String aJson) {
        mPageViewsTask = null;
        if (parsePageViews(aJson)) {
            sentPageViewsSuccessfully();
        } else {
            sendingPageViewsFailed("");
        }
    }

    /**
     * Deletes stored views up to the saved marker, clears the marker and returns action
     * "pageViews" with RESULT_OK.
     */
    public void sentPageViewsSuccessfully() {
        final int lastViewId = mPrefs.lastViewId();
        final PageViewHandler pvh = new PageViewHandler(this);
        pvh.deleteThroughViewId(lastViewId);
        pvh.close();

        final Intent returnIntent = new Intent();
        returnIntent.putExtra("action", "pageViews");
        mPrefs.lastViewId(0);
        setResult(RESULT_OK,returnIntent);
        this.finish();      
    }

    /**
     * Leaves the stored views in place for a later attempt and only clears the marker before
     * cancelling.
     */
    public void sendingPageViewsFailed(String msg) {
        int lastTry =  mPrefs.lastViewId();
        mPrefs.lastViewId(0);
        setResult(RESULT_CANCELED);       
        this.finish();      
    }

    
    /**
     * Before API 11 the width and height go into mScreenSize from the Display; from API 11 the
     * display metrics fill dm. belowSDKVer11 records which one holds the size for
     * requestMediaFeed.
     */
    private void initScreenSize() {
        dm= new DisplayMetrics();
        
        Display display = getWindowManager().getDefaultDisplay();
        mScreenSize = new Point();

        if (SDKConfig.sdkVersion() < 11) {
            mScreenSize.x = display.getWidth();
            mScreenSize.y = display.getHeight();
            belowSDKVer11 = true;
        } else {
            display.getMetrics(dm);
            belowSDKVer11 = false;
        }
    }


    /**
     * Back does nothing until a current child id is stored. After that the activity returns
     * RESULT_OK, to the parent activity when embedded, and finishes.
     */
    @Override
    public void onBackPressed() {
        if (mPrefs.currentChildId() == null || mPrefs.currentChildId().length() < 1) {
            
        }
        else {
            if (getParent() == null) {
                setResult(RESULT_OK);
            } else {
                getParent().setResult(RESULT_OK);
            }
            this.finish();
        }
    }

    /**
     * Lets a caller poll whether the last dispatched command has finished; the flag is static, so
     * it reflects any instance.
     */
    public boolean isCommandComplete () {
        return mCommandComplete;
    }


    /**
     * Dismissing the chooser picks the first saved child and fetches its feed, as a single-child
     * list would.
     */
    @Override
    public void onChildChooserCanceled() {
        ChildVector mChildren = null;
        try {
            mChildren = mPrefs.childVector();
        } catch (JSONException ex) {
            Log.e(TAG,"Could not parse the child Vector ["+ex.getMessage()+ "]");
            this.finish();
            return;
        }
        Log.e(TAG,"  Chooser Canceled, proceeding ["+mChildren.get(0).childId()+"]  ["+mChildren.get(0).name()+"]");
        mChildId = mChildren.get(0).childId();
        mPrefs.currentChildId(mChildId);
        mPrefs.playgroundState("stateMediaFeed");
        this.requestMediaFeed(0);
    }

}

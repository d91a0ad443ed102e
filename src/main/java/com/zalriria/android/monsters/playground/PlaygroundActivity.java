/*
 * Runs the child-facing playground screen: a horizontally paged grid of items (folders, media,
 * installed apps, a gallery entry) built from server JSON, or from installed apps and cached video
 * when the network speed reads "none". onCreate does its setup in preflight, then either starts a
 * fresh load through dispatchPlaygroundWorker and requestPlayground, or replays the stored JSON in
 * restorePlayground. Both paths end in onApiRequestResult, which parses the result, merges in
 * local items, splits them into pages through preloadPlayground and sets the pager's starting
 * position. switchToPlaygroundLayout then builds the fragment pager in initializePaging and swaps
 * the loading screen for the playground layout, either at once or when item poster progress fills
 * the welcome screen's bar. Load progress and media-launch state are kept through mPrefs, while
 * the current playground, page list and fragment list are static so that the nested PageFragment
 * and later activity instances can reach them.
 */
package com.zalriria.android.monsters.playground;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Parcelable;
import android.zalriria.ResourceFetcher;
import android.zalriria.SDKConfig;
import android.zalriria.api.ApiRequestDelegate;
import android.zalriria.api.ApiRequestTask;
import android.zalriria.file.FetchFileTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalriria.android.AudioActivity;
import com.zalriria.android.app.LocalAppWrangler;
import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.bitmaps.BitmapSizer;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.initialization.NetworkDetector;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.report.PageViewHandler;
import com.zalriria.android.monsters.search.SearchActivity;
import com.zalriria.android.monsters.server.ServerSessionSingletonDelegate;
import com.zalriria.android.monsters.server.Singleton;
import com.zalriria.android.monsters.video.VideoActivity;
import com.zalriria.android.monsters.vimeo.VideoWrangler;
import com.zalriria.android.monsters.vimeo.VimeoActivity;
import com.zalriria.android.monsters.web.WebActivity;
import com.zalriria.android.monsters.web.WebURLFilter;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.screens.PlaygroundScreen;
import com.zalriria.android.screens.WelcomeScreen;
import com.zalriria.android.searchbutton.SearchButton;
import com.zalriria.android.searchbutton.SearchButtonDelegate;
import com.zalriria.android.sidearrow.Sidearrow;
import com.zalriria.android.welcome.WelcomeScreenDelegate;
import com.zalriria.common.child.ChildVector;
import com.zalriria.common.item.Item;
import com.zalriria.common.item.ItemDelegate;
import com.zalriria.common.misc.MyGestureDetectorDelegate;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.misc.Sounds;
import com.zalriria.common.misc.StatusBarManager;
import com.zalriria.common.playground.Playground;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class PlaygroundActivity extends FragmentActivity
implements
SearchButtonDelegate,
BackButtonDelegate,
ApiRequestDelegate,
ItemDelegate,
PlaygroundActionDelegate,
PlaygroundPosterImageProgressDelegate,
MyGestureDetectorDelegate,
PagerAdapterDelegate,
ServerSessionSingletonDelegate
{
	/**
	 * Built from the runtime class's short name, so a subclass logs under its own name rather than
	 * PlaygroundActivity.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
	/**
	 * Static and false by default; it guards only the extra verbose logging, and PageFragment
	 * reads it through the class name.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * Intent extra whose text dispatchPlaygroundWorker shows once as a long toast when the
	 * activity auto-starts; the field holding it is then cleared so it is not repeated.
	 */
	public static final String KEY_ENTRY_TOAST_MSG = "keyEntryToastMsg";

	// Media player states
	public static final int PLAYA_STATE_NADA    = 0;
	public static final int PLAYA_STATE_WEB     = 1;
	public static final int PLAYA_STATE_YOUTUBE = 2;
	public static final int PLAYA_STATE_VIDEO   = 3;
	public static final int PLAYA_STATE_AUDIO   = 4;
	public static final int PLAYA_STATE_SWF     = 5;
	public static final int PLAYA_STATE_GALLERY = 6;
	public static final int PLAYA_STATE_APP     = 7;
	public static final int PLAYA_STATE_VIMEO   = 8;
	public static final int PLAYA_STATE_WISTIA  = 9;
	public static final int PLAYA_STATE_SEARCH  = 10;

	/**
	 * Id that onCreateDialog answers with the single spinner-style progress dialog.
	 */
	public static final int PROGRESS_DIALOG_ID = 1;

	// Activity result codes
	public static final int RESULT_VIMEO_OK        = 1000;
	public static final int RESULT_YOUTUBE_OK      = 1001;
	public static final int RESULT_WISTIA_OK       = 1002;
	public static final int RESULT_WEB_OK          = 1003;
	public static final int RESULT_PHOTO_OK        = 1004;
	public static final int RESULT_SETTING_OK      = 1005;
	public static final int RESULT_ACCOUNT_SYNC_OK = 1006;
	public static final int RESULT_APPLICATION_OK  = 1007;
	public static final int RESULT_SEARCH_OK       = 1008;

	// Playground states
	public static final String STATE_ACTIVITY_STARTED     = "stateActivityStarted";
	public static final String STATE_EXIT_DIALOG_SHOWN    = "stateExitDialogShown";
	public static final String STATE_INIT                 = "stateInitializing";
	public static final String STATE_LAUNCHING_APP        = "stateLaunchingApp";
	public static final String STATE_LAUNCHING_GALLERY    = "stateLaunchingGallery";
	public static final String STATE_LAUNCHING_MEDIA      = "stateLaunchingMedia";
	public static final String STATE_LAUNCHING_SEARCH     = "stateLaunchingSearch";
	public static final String STATE_LOADING_PLAYGROUND   = "stateLoadingPlayground";
	public static final String STATE_NORMAL               = "stateNormal";
	public static final String STATE_PAUSED               = "statePaused";
	public static final String STATE_RELOADING_PLAYGROUND = "stateRELoadingPlayground";
	public static final String STATE_RESUMING             = "stateResuming";
	public static final String STATE_SEARCH               = "stateSearch";
	public static final String STATE_SETTINGS             = "stateSettings";
	public static final String STATE_UNINIT               = "stateUninitialized";

	/**
	 * Static, so it outlives a single activity instance. onCreate, onResume and backKeyBehavior
	 * read its id to decide what to load, with "0" being the playground that gets the gallery and
	 * local apps. requestPlayground replaces it before each request so that parsePlayground fills
	 * that object.
	 */
	public static Playground mCurrentPlayground = null;

	// Dimensions for the buttons within the layout
	public int             	mButtonWidth;
	public int             	mButtonHeight;
	
	// Playground background
	public static final String PLAYGROUND_BACKGROUND         = "rainbow";  // Drawable in Resources
	
	/**
	 * Static guard set by onShowNext and onShowPrevious and cleared when the pager reports
	 * SCROLL_STATE_IDLE, so a second arrow tap during a running swipe animation is ignored.
	 */
	private static boolean mPagerAnimationInProgress        = false;
	private static boolean mPagerFinishedDelegateHasBeenCalled = false;
	
	public Context         mContext = null;
	public ViewPager       mViewPager = null;
	
	ChildVector            mChildVector = new ChildVector();

	/**
	 * Folder id of the most recent requestPlayground call; backKeyBehavior only logs it.
	 */
	public String          requestedFolderId = null;

	// Screen Density
	public int mScreenDensity;
	
	public ProgressDialog 	mProgressDialog;
	private static boolean  showAllDebugInformation	 = false;
	public static long   	initialMemoryAllocation = 0;

	// Background Services & Interfaces
	public FetchFileTask       mFetchFileTask = null;
	/**
	 * A single-thread executor created in preflight; onDestroy shuts it down.
	 */
	public ExecutorService     mImagePipelineTask = null;
	/**
	 * Main-thread handler, created on the UI thread in preflight and again in restorePlayground.
	 * Icon updates, progress callbacks, the delayed replay and the layout switch are all posted
	 * through it.
	 */
	private Handler            mHandler = null;

	// Activity device services
	public boolean			mLaunchingActivity = false;
	/**
	 * Its app list is started with loadAppList and waited on with awaitCompletion. It is set to
	 * null after a failed or timed-out merge, which makes insertLocalAppsWorker skip later merges
	 * until preloadPlayground creates a new one.
	 */
	private LocalAppWrangler   mAppWrangler = null;

	// Overall screen
	public BackButton      	mBackButton = null;
	public SearchButton    	mSearchButton = null;

	/**
	 * True once switchToPlaygroundLayout has queued the pager setup for the current load.
	 * requestPlayground and dispatchPlaygroundWorker reset it so that each new load builds the
	 * pager again; repeated calls in between only hide the spinners.
	 */
	private boolean        	mShowingPlaygroundView = false;
	// Relative layout which contains the entire playground
	public RelativeLayout  	mFinalLayout = null;
	public boolean			setSizes = true;
	
	private boolean			finishingFlag = false;
	public boolean 			mSendOnResume = false;
	/**
	 * Folder id of the open usage-tracking session, or -1 when none is open; endViewing only
	 * reports an end while it is zero or more.
	 */
	private int 			viewingFolderId = -1;

	public ScreenDimensions mScreenDimensions;

	/**
	 * The raw FragmentStatePagerAdapter built in initializePaging; notifyDataSetChanged is called
	 * on this one, while the ViewPager holds mWrappedAdapter around it.
	 */
	PagerAdapter          mPagerAdapter = null;
	PagerAdapter          mWrappedAdapter = null;
	
	public PlaygroundScreen 	mPlaygroundScreen;
	public WelcomeScreen		mWelcomeScreen;
	
	public int            	mApplicationCount = 0;
	public int				mResultCode = 0;
	private String 			autoStart = null;
	private String 			initialToastMsg = null;
	
	public String			mYouTubeUrl;
	
	PlaygroundIdentityWrangler mPIW;
	
	/**
	 * Static pages of the current playground, replaced by preloadPlayground on every load; the
	 * static PageFragment looks up its view here by mapped position.
	 */
	public static PlaygroundPageVector      mPageVector;
	/**
	 * Static list of every PageFragment handed out; PageFragment.newInstance fills it, and
	 * unBindFragmentVector and preloadPlayground empty it.
	 */
	public static Vector<Fragment> mFragmentVector;

	private int ImageCounter = 0;
	
	public static Preferences mPrefs;

	/**
	 * Set only on the onCreate path that loads playground "0" from scratch, and returned by
	 * getInstance.
	 */
	public static PlaygroundActivity instance;

	/**
	 * On a fresh start (no saved state) both preflight steps run, and the method then acts only
	 * when the intent's "autoStart" extra equals "true", ignoring case. A paused playground is
	 * just marked resuming, a playground whose launch was already recorded reloads its own folder,
	 * and anything else loads folder "0". A recreated activity skips preflightConfig and restores
	 * from the stored JSON instead. Any preflight failure shows a toast and finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "#######################  onCreate mPlaygroundScreen [" + mPlaygroundScreen + "]  --- savedInstanceState [" + savedInstanceState + "]");

		if (savedInstanceState == null) {
			if (preflight()) {
				if (preflightConfig()) {
					/**
					 * If the intent has "autoStart" we should go ahead and do the normal startup behavior 
					 * of the app
					 */
					
					autoStart = this.getIntent().getStringExtra("autoStart");
					if (autoStart != null && autoStart.equalsIgnoreCase("true")) {
						
						// The state comes from mPrefs, so it can reflect an earlier instance;
						// STATE_RESUMING leaves the loaded content alone and onResume takes over.
						if (mPrefs.playgroundState().equalsIgnoreCase(STATE_PAUSED)) {
							mPrefs.playgroundState(STATE_RESUMING);
							Log.d(TAG," ... skipping the onCreate stuff since we are running ...");
						} else if (mCurrentPlayground != null && mPrefs.playgroundState().equalsIgnoreCase(STATE_ACTIVITY_STARTED)){
							// STATE_ACTIVITY_STARTED is set by showMediaItem, and by onResume
							// after an app launch, so the static playground from before is
							// reloaded by its id.
							dispatchPlaygroundWorker(mCurrentPlayground.id());							
						} else {
							instance = this;
							dispatchPlaygroundWorker("0");
						}
					}					
				} else {
					Toast.makeText(this, getString(R.string._error_phrase_110), Toast.LENGTH_LONG).show();
					Log.e(TAG,"Bombed out during playground initialization, bailing out");
					this.finish();
				}
			} else {
				Toast.makeText(this, getString(R.string._error_phrase_110), Toast.LENGTH_LONG).show();
				Log.e(TAG,"Bombed out during playground initialization, bailing out");
				this.finish();				
			}
		} else {
			// Be sure that preflight happens even in this case
			if (preflight()) {
				// Saved state means the activity was recreated; the playground is rebuilt from
				// JSON kept in mPrefs rather than fetched again, and preflightConfig is not rerun.
				restorePlayground();
			} else {
				Toast.makeText(this, getString(R.string._error_phrase_110), Toast.LENGTH_LONG).show();
				Log.e(TAG,"Bombed out during playground initialization, bailing out");
				this.finish();				
			}
		}
	}

	/**
	 * Creates everything the later steps share (mPrefs, screen dimensions, the image executor, the
	 * file fetcher, mHandler, the app wrangler, the outer layout and the identity helper) and
	 * records the screen density. It returns true in every case; if any checked object is null, it
	 * finishes the activity itself.
	 */
	private boolean preflight() {
		
		if (DEBUG) Log.d(TAG,"   @@@@@@  Heap:" + sampleMemory() + "]");

		mPrefs = new Preferences(this);
		mContext = this;
        
        mScreenDimensions = new ScreenDimensions(this);
        mImagePipelineTask = Executors.newSingleThreadExecutor();
        
        mFetchFileTask = new FetchFileTask(this);

        mHandler = new Handler();               // Classes and various async devices will use this

        mFragmentVector = new Vector<Fragment>();
        
        // General Purpose Initializing
        mAppWrangler = new LocalAppWrangler(this);
        mFinalLayout = new RelativeLayout(this);

	  	DisplayMetrics outMetrics = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
	    mScreenDensity = outMetrics.densityDpi;
	    
	    mPIW = new PlaygroundIdentityWrangler(mContext,mPrefs);
	    
	  	Log.d(TAG,"~~~~ Starting PlaygroundActivity Playground State [" + mPrefs.playgroundState() + "]");

	  	Log.w(TAG,"Screen density is [" + mScreenDensity + "]");
	  	Log.w(TAG,"  Screen dimensions are [" + outMetrics.widthPixels + "] x [" + outMetrics.heightPixels + "]");
		
	  	// Cleared on each start so that the first Back release is handled by backKeyBehavior
	  	// rather than swallowed by dispatchKeyEvent.
	  	mPrefs.insideOfAnotherApp(false);
	  	
		// Checking for proper initialization
        if (mImagePipelineTask == null || mFetchFileTask == null || mPrefs == null || mHandler == null || mScreenDimensions == null || mAppWrangler == null) {
        	Log.e(TAG,"Playground did not initialize properly");
          
        	Log.e(TAG,"  mImagePipelineTask [" + mImagePipelineTask + "]");
        	Log.e(TAG,"  mPrefs [" + mPrefs + "]");
        	Log.e(TAG,"  mHandler [" + mHandler + "]");
        	Log.e(TAG,"  mScreenDimensions [" + mScreenDimensions + "]");
        	Log.e(TAG,"  mAppWrangler [" + mAppWrangler + "]");
        	this.finish();
        }		
        
        return true;
	}
	
	private boolean preflightConfig() {
        if (mPrefs.networkSpeed() == null || mPrefs.networkSpeed().equalsIgnoreCase("none")) {
        	mPrefs.includeSearch(false);
        } else {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	mPrefs.includeSearch(false);        		
        	} else {
            	mPrefs.includeSearch(false);
        	}
        }

        // When getPlaygroundIdentity reports true, the gallery entry and installed apps are left
        // out; otherwise parsePlayground merges both into folder "0".
        if(mPIW.getPlaygroundIdentity()){
            mPrefs.hasGallery(false);
            mPrefs.includeLocalApps(false);
        } else {
            mPrefs.hasGallery(true);            
            mPrefs.includeLocalApps(true);
        }

		mPrefs.maxAppsPerPlayground(25);  // Default for now
	  	// With pruning on, preloadPlayground trims trailing items so the last page is full, as
	  	// long as at least six items remain.
	  	mPrefs.pruneRaggedPlaygrounds(true);	

	  	return true;
	}
	
	/**
	 * Rebuild path after recreation. It shows a temporary background with a centred indeterminate
	 * spinner, marks the state as loading and creates a fresh ApiRequestTask, then later feeds the
	 * JSON stored in mPrefs to onApiRequestResult as if the server had answered. The task is
	 * stored in mPlaygroundTask before the replay because onApiRequestResult ignores any other
	 * task.
	 */
	public synchronized void restorePlayground() {
		Log.v(TAG,"Restoring Playground");
		
		RelativeLayout tmpLayout = new RelativeLayout(mContext);
		tmpLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));

		ResourceFetcher fetcher = new ResourceFetcher(mContext);
		BitmapDrawable tmpBmd = null;
		// The background drawable is picked by the value versionCodeHelper returns: two specific
		// values get their own drawables, and all others use the rainbow one.
		if(mPIW.versionCodeHelper() == 344){
		    tmpBmd = (BitmapDrawable)fetcher.getResourceDrawable(R.drawable.background_dr, 4);
		    
		} else if(mPIW.versionCodeHelper() == 345){
		  tmpBmd = (BitmapDrawable)fetcher.getResourceDrawable(R.drawable.background_mowgli, 4);
		  
		} else {
		  tmpBmd = (BitmapDrawable)fetcher.getResourceDrawable(R.drawable.background_rainbow, 4);
		}
		
		// Registered under this name so that swapLoadingToPlaygroundLayout can recycle the bitmap
		// by the same name once the playground layout replaces this screen.
		BitmapManager.registerBitmap("TemporaryRainbowBackground", tmpBmd.getBitmap());
		tmpLayout.setBackgroundDrawable(tmpBmd);

        ProgressBar tmpProg = new ProgressBar(mContext);
        tmpLayout.addView(tmpProg);
        tmpProg.setIndeterminate(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        tmpProg.setLayoutParams(params);
		
		Log.v(TAG,"Setting View to Rainbow");
        this.setContentView(tmpLayout);
        
        mHandler = new Handler();

        mPrefs.playgroundState(STATE_LOADING_PLAYGROUND);
        mPlaygroundScreen = new PlaygroundScreen((PlaygroundActivity) mContext);

		mPlaygroundTask = new ApiRequestTask(this);
		mPlaygroundTask.setDelegate((PlaygroundActivity) mContext);

		// The replayed result merges in the chosen apps, as a dispatched request does
		if (mPrefs.includeLocalApps()) {
			mAppWrangler.loadAppList();
		}
		
		// Rebuild the playground from the stored JSON as if the server had answered
		Runnable r = new Runnable() {
			public void run() {
				Log.v(TAG,"Simulating EXEC");
				onApiRequestResult(mPlaygroundTask, mPrefs.playgroundJson());
				switchToPlaygroundLayout();
			}
		};
		// Posted with a 500 ms delay, so the temporary screen is set first. After the replay,
		// switchToPlaygroundLayout runs at once instead of waiting for poster progress.
		mHandler.postDelayed(r, 500);
	}

	public void stashPlayground() {
	}

	/**
	 * Fresh-load path. It resets both states, starts the installed-app list (insertLocalAppsWorker
	 * later only waits for it) and shows the welcome screen. When the intent carries autoStart
	 * "true", it shows any promo and entry toast before calling requestPlayground; without that
	 * extra the state is left as STATE_UNINIT and nothing is requested.
	 */
	private void dispatchPlaygroundWorker(String id) {
		
		mPrefs.playgroundState(STATE_INIT);
		mPrefs.playaState(PLAYA_STATE_NADA);
		
		mShowingPlaygroundView = false;
        
		if (mPrefs.includeLocalApps()) {
			mAppWrangler.loadAppList();
		}
		
		// Spinner and intro screen
		screenInit();
	  	
	  	// Allow for blank child id
	  	String cid = mPrefs.currentChildId();
	  	// Child ids shorter than three characters count as blank and are replaced with the generic
	  	// child id from resources; an empty id or "7" is replaced, while "123" is kept.
	  	if (cid.length() < 3) {
		  	mPrefs.currentChildId(getString(R.string.generic_child_id));
	  	}
	  	
		if (getIntent() != null) {
			autoStart = this.getIntent().getStringExtra("autoStart");
			initialToastMsg = this.getIntent().getStringExtra(KEY_ENTRY_TOAST_MSG);
			if (autoStart != null && autoStart.equalsIgnoreCase("true")) {
				// Make sure we are online
				if (mPrefs.networkSpeed() == null || mPrefs.networkSpeed().equalsIgnoreCase("none")) {
					Log.d(TAG,"~~~~~~~ Promo screen skipped since there is no network!!");
				} else {
					// The promo or message box appears only when the network speed is not "none"
					// and getPlaygroundIdentity reports false.
					if(!mPIW.getPlaygroundIdentity()){
					  showPromoScreen();
					}
				}
				
				if (DEBUG) Log.d(TAG,"Requesting playground   AppRunning [" + mPrefs.appIsRunning() + "]" + "   Heap Free: [[[ " + (Debug.getGlobalAllocSize() / 1024) + "k ]]]");
				if (initialToastMsg != null) {
					Log.d(TAG,"Displaying TOAST [" + initialToastMsg + "]");
					Toast.makeText(this, initialToastMsg, Toast.LENGTH_LONG).show();
					initialToastMsg = null;
				}
				requestPlayground(id);
			} else {
				mPrefs.playgroundState(STATE_UNINIT);
			}
		}
		
		Log.d(TAG,"WORKER done");
	}

	/**
	 * Passes a progress value to the welcome screen; before screenInit creates the screen, or
	 * after swapLoadingToPlaygroundLayout releases it, the value is only logged.
	 */
	public void updateProgress(int progress) {

		if (mWelcomeScreen != null) mWelcomeScreen.updateProgress(progress);      
		else Log.d(TAG,"mWelcomeScreen is null, cannot update loading progress");
	}
	
	private void setSecondProgressMax(int sz) {
		mWelcomeScreen.setTotalBytesExpected(sz);		
	}

	/**
	 * Advances the welcome screen's progress by one and switches to the playground layout once the
	 * bar's progress reaches its max. preloadPlayground sets the expected total to the item count
	 * plus 20. Callers reach this through incrementProgress, which checks that the welcome screen
	 * exists first.
	 */
	private void incrementSecondProgress() {
		if (mWelcomeScreen != null) mWelcomeScreen.incrementProgress();

		if (mWelcomeScreen.mProgressBar.getProgress() >= mWelcomeScreen.mProgressBar.getMax()) {
			Log.v(TAG,"-- Progress hit max() for ProgressBar, Switching to playground view");
			switchToPlaygroundLayout();
		}
	}
	
	/**
	 * Always hides both spinners, but queues the pager build only once per load, guarded by
	 * mShowingPlaygroundView. The queued work builds paging, swaps out the loading screen unless
	 * the promo box is showing, and refreshes the adapter. Any failure during that work, including
	 * running out of memory, finishes the activity.
	 */
	public void switchToPlaygroundLayout() {
		// Kill the spinners if they're on!
		if (mPlaygroundScreen != null) mPlaygroundScreen.hideSpinner();
		if (mWelcomeScreen != null) {
			mWelcomeScreen.hideCircle();
			mWelcomeScreen.hideProgress();
		}

		if (!mShowingPlaygroundView) {
			Log.i(TAG,"Switching to playground");
			mShowingPlaygroundView = true;
			mHandler.post(new Runnable(){
				public void run(){
					try {
					initializePaging();
                    
                    // While the promo box is up, the loading screen stays. dismissMessageBox
                    // performs the swap when the box closes after this method has called
                    // hideProgress.
                    if (!mPrefs.showingPromoScreen()) swapLoadingToPlaygroundLayout();
					
                    if (mPagerAdapter != null) {
                    	Log.i(TAG,"    NotifyingDataSetChanged");
                    	mPagerAdapter.notifyDataSetChanged();
                    }
                    if (DEBUG) Log.i(TAG,"    Done switching to playground PagerCount [" + mPagerAdapter.getCount() + "] pages");
					} catch (IllegalStateException e) {
						Log.e(TAG," --- FRAGMENT NOT IN MANAGER, Resetting [" + e + "]");
						finish();
						return;					
					} catch (java.lang.OutOfMemoryError e) {
						Log.e(TAG," --- OUT OF MEMORY WHILE SWITCHING [" + e + "]");
						finish();
						return;					
					} catch (Exception e) {
						Log.e(TAG,"   ========= EXCEPTION WHILE SWITCHING TO PLAYGROUND [" + e + "]");
						e.printStackTrace();
						finish();
						return;					
					}
				}
			});
		}
	} 

	/**
	 * Disables the status bar through StatusBarManager, creates a PlaygroundScreen if none exists
	 * and creates a new welcome screen with progress 20, shown only when the network speed is not
	 * "none". It also derives the item button size from the screen size. An out-of-memory error
	 * while building these finishes the activity.
	 */
	public void screenInit() {
		try {
			StatusBarManager sbm = new StatusBarManager(this);
			sbm.disable();
			
			if (mPlaygroundScreen == null) {
				Log.v(TAG,"######################  Resetting PlaygroundScreen");
				mPlaygroundScreen = new PlaygroundScreen(this);
			}

			mWelcomeScreen = new WelcomeScreen( this);
			mWelcomeScreen.hideMessageBox();
			mWelcomeScreen.showCircle();
			mWelcomeScreen.showProgress();
				mPrefs.showingPromoScreen(false);
				if (mPrefs.networkSpeed() == null || mPrefs.networkSpeed().equalsIgnoreCase("none")) {
					Log.d(TAG,"~~~~~~~ WelcomeScreen skipped since there is no network!!");
				} else {
					this.setContentView(mWelcomeScreen.mFrame);
				}
			updateProgress(20);
			
			// Inner button dimensions are calculated from screen size
			if (mScreenDimensions.mScreenWidth < 1024) {
				// Below 1024 pixels wide, the screen is split into three columns and two rows with
				// a 1% margin. Integer division happens before the factor, so 800 x 480 gives
				// (int)(266 * 0.99) = 263 by (int)(240 * 0.99) = 237.
				mButtonWidth = (int) ((mScreenDimensions.mScreenWidth / 3) * 0.99);
				mButtonHeight = (int) ((mScreenDimensions.mScreenHeight / 2) * 0.99);
			} else {
				// From 1024 pixels wide, 10 pixels are subtracted before splitting; 1280 x 800
				// gives 1270 / 3 = 423 by 790 / 2 = 395.
				mButtonWidth = (mScreenDimensions.mScreenWidth - 10) / 3;			
				mButtonHeight = (mScreenDimensions.mScreenHeight - 10) / 2;				
			}
		} catch (java.lang.OutOfMemoryError e) {
			Log.e(TAG,"ScreenInit -- Out of memory!! [" + e + "]");
			e.printStackTrace();
			this.finish();
		}
	}

	/**
	 * On JELLY_BEAN and newer, the page fragments are removed when the activity stops; older
	 * versions wait for onDestroy.
	 */
	@Override
	public void onStop() {
		
		stashPlayground();
		
		// Clear the fragments
		if (SDKConfig.sdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) unBindFragmentVector();
		super.onStop();
	}
	
	/**
	 * Removes each recorded fragment in its own committed transaction, then empties the list. A
	 * removal that throws IllegalStateException, as a commit after the state is saved does, is
	 * skipped, and the fragment is still dropped from the list.
	 */
	public void unBindFragmentVector() {
		if (mFragmentVector != null) {
			for (Fragment f : mFragmentVector) {
				if (f != null) {
					try {
						FragmentManager manager = getSupportFragmentManager();
						FragmentTransaction trans = manager.beginTransaction();
						trans.remove(f);
						trans.commit();
					} catch ( IllegalStateException e) {
						// the fragment can no longer be removed, ignore it
					}
				}
			}
			mFragmentVector.removeAllElements();
		}
	}
	
	/**
	 * Unloads each page's bitmaps, empties the static page list and removes the back and search
	 * buttons; callers run it before loading another folder so the old pages are released first.
	 * The search button is only removed while includeSearch is on.
	 */
	public void unBindPageVector() {
		if (mPageVector != null) {
			for (int i = 0; i < mPageVector.size(); i++) {
				mPageVector.get(i).unloadBitmaps();
			}
			mPageVector.clear();
		}

		if (mBackButton != null) {
			mBackButton.remove();
			mBackButton.release();
			mBackButton = null;
		}

		if (mSearchButton != null && mPrefs.includeSearch()) {
			mSearchButton.remove();
			mSearchButton.release();
			mSearchButton = null;
		}

		Log.w(TAG,"  ====== DONE Clearing Page Vector");
	}

	/**
	 * Page bitmaps are freed here, along with the fragments on versions below JELLY_BEAN; the
	 * image executor is shut down last, before the superclass call.
	 */
	@Override
	public void onDestroy() {
		unBindPageVector();
		if (SDKConfig.sdkVersion() < Build.VERSION_CODES.JELLY_BEAN) unBindFragmentVector();
		if (mImagePipelineTask != null) mImagePipelineTask.shutdown();
		
		super.onDestroy();
	}	

	/**
	 * The back and search buttons are removed on every pause and recreated in onResume. Only when
	 * the activity is finishing is the welcome screen released, the state set to STATE_UNINIT, the
	 * open folder view closed and queued page views sent. Failures while sending are ignored, so
	 * the pause still completes.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "onPause === [" + mPrefs.playgroundState() + "]");

		// Remove the buttons before it is paused. 
        if (mBackButton != null) {
                   mBackButton.remove();
                   mBackButton.release();
                   mBackButton = null;
        }

		if (mSearchButton != null && mPrefs.includeSearch()) {
			mSearchButton.remove();
			mSearchButton.release();
			mSearchButton = null;
		}
		
		// Only when the activity is actually going away
		if (this.isFinishing()) {
			cleanUpMemory();
			mPrefs.playgroundState(STATE_UNINIT);
			
			endViewing();

			try {
				sendPageViews();
			} catch (Exception e) {
			}
		}     
		super.onPause();
		Log.d(TAG, "onPause === COMPLETE");
	}

	/**
	 * Puts the back button back on the playground layout, then restarts folder view tracking and
	 * sends queued page views. The stored state decides the rest: the first resume after
	 * launchApplication only marks the app started, and nothing more is done while a load is in
	 * progress. Otherwise the existing playground is shown again with buttons and page backgrounds
	 * reloaded, or folder "0" is requested if nothing was loaded.
	 */
	@Override
	protected void onResume() {
		super.onResume(); 

		Log.d(TAG, "onResume === [" + mPrefs.playgroundState() + "]");
		
		if (mBackButton == null && mPlaygroundScreen != null) {
                   mBackButton = new BackButton(this);
                   mBackButton.setDelegate((PlaygroundActivity) mContext);

                   // adds the back button to the playground layout
                   mBackButton.apply(mPlaygroundScreen.getPlaygroundLayout());
        }
	
        
    	autoStart = this.getIntent().getStringExtra("autoStart");
    	// A missing autoStart extra is treated like "true" here, while onCreate requires the value
    	// to be present.
    	if (autoStart == null || autoStart.equalsIgnoreCase("true")) {
	        if (mPlaygroundScreen != null) mPlaygroundScreen.hideSpinner();

			// The open folder session is ended before a new one starts, so each resume begins a
			// fresh view record for the current folder, or for "0" before any load.
			endViewing();
			if (mCurrentPlayground != null) {
				startViewingFolder(mCurrentPlayground.id());
			} else {
				startViewingFolder("0");				
			}
			
			try {
				sendPageViews();
			} catch (Exception e) {
			}
	
			Log.v(TAG,"  Playground State inside onResume [" + mPrefs.playgroundState() + "]");
			// launchApplication sets STATE_LAUNCHING_APP; turning it into STATE_ACTIVITY_STARTED
			// lets onCreate reload this folder if the activity is created again with autoStart.
			if (mPrefs.playgroundState().equalsIgnoreCase(STATE_LAUNCHING_APP)) {
				mPrefs.playgroundState(STATE_ACTIVITY_STARTED);
			} else if (!mPrefs.playgroundState().equalsIgnoreCase(STATE_LOADING_PLAYGROUND)) {       
	            // switchToPlaygroundLayout only hides spinners if this load's pager is already
	            // built. The page backgrounds are then reloaded and the adapter refreshed twice,
	            // once before and once after the search button is added.
	            if (mCurrentPlayground != null) {
	            	mLaunchingActivity = false;
	            	switchToPlaygroundLayout();

	            	if (mBackButton == null) {
	            		mBackButton = new BackButton(this);
	            		mBackButton.setDelegate((PlaygroundActivity) mContext);

	            		// adds the back button to the playground layout
	            		mBackButton.apply(mPlaygroundScreen.getPlaygroundLayout());
	            	}

	            	if (mPageVector != null) {
	            		mPageVector.reloadPageBackgrounds();
	            		if (mPagerAdapter != null) {
	            			Log.i(TAG,"    NotifyingDataSetChanged");
	            			mPagerAdapter.notifyDataSetChanged();
	            		}
	            	} else {
	            		Log.e(TAG,"  ~~~~ Page Vector is NULL, nothing to check mPlayground is [" + mCurrentPlayground + "] state is [" + mPrefs.playgroundState() + "]");
	            	}

	            	if (mPrefs.includeSearch()) {
	            		mSearchButton = new SearchButton(this);
	            		mSearchButton.setDelegate((PlaygroundActivity) mContext);
	            		mSearchButton.apply(mPlaygroundScreen.getPlaygroundLayout());
	            	}

	            	if (mPageVector != null) {
	            		mPageVector.reloadPageBackgrounds();
	            		if (mPagerAdapter != null) {
	            			Log.d(TAG, "Notifying Dataset changed");
	            			mPagerAdapter.notifyDataSetChanged();
	            		}
	            	} else {
	            		Log.e(TAG,"  ~~~~ Page Vector is NULL, nothing to check mPlayground is [" + mCurrentPlayground + "] state is [" + mPrefs.playgroundState() + "]");
	            	}
	            } else {
	            	// Resumed before any playground was loaded
	            	requestPlayground("0");
	            }
	        }
			Log.d(TAG, "onResume === COMPLETE");
        }
	}
	
	/**
	 * HOME and BACK presses are consumed on the way down, so neither reaches the default handling.
	 * On release, a BACK that was not cancelled runs backKeyBehavior, unless the
	 * insideOfAnotherApp flag is set, in which case the flag is cleared and this one press is
	 * ignored. SEARCH releases are consumed, and all other keys go to the superclass.
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch(event.getKeyCode()) {
	        case KeyEvent.KEYCODE_HOME:
	        case KeyEvent.KEYCODE_BACK:
	            return result;
	        }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
	        switch(event.getKeyCode()) {
	         case KeyEvent.KEYCODE_BACK:
	        	 if (!event.isCanceled()) {
	        		 if (mPrefs.insideOfAnotherApp()) {
	        			 mPrefs.insideOfAnotherApp(false);
	        			 Log.v(TAG,"   ! Ignoring Back Key !");
	        		 } else {
	        			 backKeyBehavior();
	        		 }
	        	 }
	        	return result;
	        case KeyEvent.KEYCODE_SEARCH:
              return result;
	
	        }
        }
        
        result = super.dispatchKeyEvent(event);
        
        return result;
    }
    
	/**
	 * Shows the spinner, then either leaves or goes back: at folder "0" it logs out and finishes,
	 * and elsewhere it unloads the current pages and returns to folder "0" through
	 * onRestorePlayground. mCurrentPlayground must be set by then, because its id is read
	 * directly.
	 */
	private void backKeyBehavior() {
		{
			if (DEBUG) Log.d(TAG,"BackKeyBehavior  requestedFolderId = [" + requestedFolderId + "] insideOfAnotherApplication [" + mPrefs.insideOfAnotherApp() + "]");

	    	if (mPlaygroundScreen != null) {
	    		Log.i(TAG, "Showing Spinner");
	    		mPlaygroundScreen.showSpinner();	    		
	    	}

			if(mCurrentPlayground.id().equals("0")){
				doLogout();
				finish();
				Log.w(TAG,"Finishing");
			}else{
		    	unBindPageVector();
				onRestorePlayground();
			}
		}
	}
	
	/**
	 * Marks the result RESULT_OK for the caller, stores "stateLogout" as the server session state,
	 * sets finishingFlag and clears the generic user. It does not finish the activity, so callers
	 * call finish() afterwards.
	 */
	public void doLogout() {
		Log.d(TAG,"Do LOGOUT");
		this.setResult(RESULT_OK, new Intent());
		mPrefs.serverSessionState("stateLogout");
	  	finishingFlag = true;
		this.mPrefs.clearGenericUser();
	}
	
	/**
	 * With two or more stored children, hands control to the worker activity's child-chooser
	 * state; with zero or one child it only logs. A child list that fails to parse ends the method
	 * with no changes.
	 */
	private void gotoChildChooser() {
		
		Log.d(TAG,". . . going to child chooser . . . ");
		
		ChildVector mChildren = null;
		try {
			mChildren = mPrefs.childVector();
		} catch (JSONException e) {
			Log.d(TAG,"Could not parse the child Vector [" + e.getMessage() + "]");
			e.printStackTrace();
			return;
		}
		
		if (mChildren.size() < 2) {
			if (mChildren.size() > 0) {
				if (DEBUG) Log.d(TAG,"Only one child, selecting [" + mChildren.get(0).childId() + "]  [" + mChildren.get(0).name() + "]");
		
			}
		} else {
			WorkerActivityLauncher wal = new WorkerActivityLauncher(this);
			Log.d(TAG,"WorkerActivity");
			wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_CHILD_CHOOSER);
		}
	}

	/**
	 * Plays the carousel sound and returns to folder "0"; if folder "0" is already showing, only
	 * the sound plays.
	 */
	@Override
	public void onShowUp(View aView) {
		Sounds.soundFX_carousel();
		onRestorePlayground();
	}

	

	@Override
	public void onShowDown(View aView) {
	}

	/**
	 * Moves the pager one page on with animation unless a swipe is already running. The guard is
	 * set before the move and cleared by the page change listener from initializePaging once
	 * scrolling is idle.
	 */
	@Override
	public void onShowNext(View aView) {
		if (mPlaygroundScreen.getViewPager() != null && !mPagerAnimationInProgress) {
			mPagerAnimationInProgress = true;
			int pos = mPlaygroundScreen.getViewPager().getCurrentItem();
			mPlaygroundScreen.getViewPager().setCurrentItem(pos + 1, true);
		}
	}

	@Override
	public void onShowPrevious(View aView) {
		if (mPlaygroundScreen.getViewPager() != null && !mPagerAnimationInProgress) {
			mPagerAnimationInProgress = true;
			
			int pos = mPlaygroundScreen.getViewPager().getCurrentItem();
			mPlaygroundScreen.getViewPager().setCurrentItem(pos - 1, true);
			
		}
	}

	/**
	 * Acts only when a folder other than "0" is showing: pages are unloaded if any exist, and
	 * folder "0" is requested.
	 */
	public void onRestorePlayground() {
		Log.d(TAG,"Restoring Playground . . .  mCurrentPlayground.id is [" + (mCurrentPlayground == null ? "null" : mCurrentPlayground.id()) + "]");
		if (mCurrentPlayground != null && mCurrentPlayground.id() != null && !mCurrentPlayground.id().equals("0")) {
			if (mPageVector != null && mPageVector.size() > 0) {		// Don't do anything with the page vector if it does not exist
				unBindPageVector();
			}
        	requestPlayground("0");
		}
        if (showAllDebugInformation) BitmapManager.dumpBitmaps();
    }

    /**
     * Task of the request in flight. onApiRequestResult handles only results from this task and
     * clears it, so a late answer from an older, replaced request is ignored.
     */
    public ApiRequestTask      mPlaygroundTask;
	JSONArray              mChildren;

	String                 mBaseUrl;
	String                 mLoginToken;
	String                 mUserId;
	public String          mCurrentChildId;
    
    /**
     * Starts loading a folder. It resets the pager-built flag, makes sure the welcome screen and
     * cache directory are ready, replaces mCurrentPlayground with an empty Playground for the
     * folder, marks the state as loading and measures the network again. The answer arrives in
     * onApiRequestResult or onApiErrorResult.
     */
    public void requestPlayground(String folderId) {
    	
    	// A null folder id is rejected before any state changes.
    	if (folderId == null) {
    		Log.e(TAG, "Cannot request null folder id");
    		return;
    	}
    	
    	mShowingPlaygroundView = false;
		if (mWelcomeScreen == null || mWelcomeScreen.mFrame == null) {
			screenInit();
		}

		// Make sure the cache directory is usable before loading
		if (CacheFilePath.mContext == null) {
			// CacheFilePath's static context is set here only if nothing set it earlier;
			// checkDirectoryPermissions runs on every request.
			CacheFilePath.mContext = this;
		}
		CacheFilePath.checkDirectoryPermissions();   	

		if (folderId.equals("0")) {
			
		}

		// A placeholder total of 1 until preloadPlayground knows the item count and sets it to the
		// count plus 20.
		mWelcomeScreen.setTotalBytesExpected(1);
	  	
		requestedFolderId = folderId;
		mPlaygroundTask = new ApiRequestTask(this);
		mPlaygroundTask.setDelegate(this);
		// Created before the answer arrives, so parsePlayground takes its existing-playground
		// branch and parses into this object.
		mCurrentPlayground = new Playground(this,folderId);

        // A load that follows the settings screen is marked as a reload; the options menu sets
        // STATE_SETTINGS when it opens that screen.
        if (mPrefs.playgroundState().equals(STATE_SETTINGS)) {
        	mPrefs.playgroundState(STATE_RELOADING_PLAYGROUND);
        } else {
        	mPrefs.playgroundState(STATE_LOADING_PLAYGROUND);
        }

        Log.v(TAG,"Playground State ---- [" + mPrefs.playaState() + "]");
        
        NetworkDetector nd = new NetworkDetector(this);
		String speed = nd.getSpeed();
		mPrefs.networkSpeed(speed);

		// The speed was just stored, so this tests the fresh measurement. With "none",
		// onApiRequestResult is called directly with null JSON; it measures again and builds from
		// local content.
		if (mPrefs.networkSpeed() == null || mPrefs.networkSpeed().equals("none")) {
			Log.i(TAG,"Simulating EXEC");
			onApiRequestResult(mPlaygroundTask, null);
		} else {
			// The device key is matched by case-insensitive substring: three known substrings add
			// a fixed device_key parameter, and any other key sends none. Every variant also sends
			// the login token as "hash", the child, folder, user and platform ids, and a limit of
			// 30.
			if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio")) {
				mPlaygroundTask.execute( mPrefs.activeBaseUrl() + "/playground", "GET", "hash", mPrefs.loginToken(), "childId", mPrefs.currentChildId(), "folderId", folderId, "userId", mPrefs.currentUserId(), "platformId", getString(R.string._platformId), "device_key", "kurio", "limit", "30");
			} else if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"tabeo")) {
				mPlaygroundTask.execute( mPrefs.activeBaseUrl() + "/playground", "GET", "hash", mPrefs.loginToken(), "childId", mPrefs.currentChildId(), "folderId", folderId, "userId", mPrefs.currentUserId(), "platformId", getString(R.string._platformId), "device_key", "tabeo", "limit", "30");
			} else if (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kindle")) {
				mPlaygroundTask.execute( mPrefs.activeBaseUrl() + "/playground", "GET", "hash", mPrefs.loginToken(), "childId", mPrefs.currentChildId(), "folderId", folderId, "userId", mPrefs.currentUserId(), "platformId", getString(R.string._platformId), "device_key", "kindle-fire", "limit", "30");
			} else {
				mPlaygroundTask.execute( mPrefs.activeBaseUrl() + "/playground", "GET", "hash", mPrefs.loginToken(), "childId", mPrefs.currentChildId(), "folderId", folderId, "userId", mPrefs.currentUserId(), "platformId", getString(R.string._platformId), "limit", "30");
			}
		}

	}

    /**
     * Returns false when Playground.parse fails. Without a current playground, a new "0"
     * playground is parsed and succeeds only if the JSON is for folder "0". Only playground "0"
     * gets the gallery entry (inserted before the apps) and the installed apps, with
     * includeAllLocalApps taking precedence over includeLocalApps; other folders keep just the
     * server's items.
     */
    public boolean parsePlayground(String aJson) {
    	
    	boolean result = true;
    	String id;
    	
    	if (mCurrentPlayground == null) {
    		mCurrentPlayground = new Playground(this,"0");
    		if(this.mPrefs.hasSettings()) {
        		// no different now
    		}
    		
    		if (mCurrentPlayground.parse(aJson) && mCurrentPlayground.id().equals("0")) {
		    	if (mPrefs.hasGallery()) {
		    		insertGallery();
		    	}
		    	if (mPrefs.includeAllLocalApps()) {
		    		insertAllLocalApps();
		    	} else if (mPrefs.includeLocalApps()) {
		    		insertLocalApps();
		    	}
    		} else {
    			result = false;
    		}
    	} else {
    		if (mCurrentPlayground.parse(aJson)) {
    			id = mCurrentPlayground.id();
	    		if (this.mPrefs.hasSettings()){
	    			if(id != null && id.contentEquals("0")){
	    				// no different now
	    			}
	    		}
	    		if (id != null) {
			    	if (id.equals("0")) {
						// Determine and check the boolean to see if we should include the gallery folder
				    	if (mPrefs.hasGallery()) {
				    		insertGallery();
				    	}
				
						// Merge in the installed apps
				    	if (mPrefs.includeAllLocalApps()) {
				    		insertAllLocalApps();
				    	} else if (mPrefs.includeLocalApps()) {
				    		insertLocalApps();
				    	}
			    	}
				}
    		} else {
    			result = false;
    		}
    	}
       	return result;
    }
   
    /**
     * Builds playground "0" offline: cached videos first, then the gallery, then installed apps.
     * It returns false only when neither app option is on, even if videos or the gallery were
     * added.
     */
    public boolean loadOnlyLocalApps() {
    	
    	boolean result = true;
    	
   		mCurrentPlayground = new Playground(this,"0");

		insertLocalCachedVideo();

    	// Determine and check the boolean to see if we should include the gallery folder
    	if (mPrefs.hasGallery()) {
    		insertGallery();
    	}

		// Merge in the installed apps
    	if (mPrefs.includeAllLocalApps()) {
    		insertAllLocalApps();
    	} else if (mPrefs.includeLocalApps()) {
    		insertLocalApps();
    	} else {
    		result = false;
    	}

    	return result;
    }

    /**
     * injectVideos returns a new item list for the playground or null; null leaves the current
     * items as they were.
     */
    private void insertLocalCachedVideo() {
    	VideoWrangler mVideoWrangler = new VideoWrangler(this);
        Vector<Item> newVector;
    	newVector = mVideoWrangler.injectVideos(mCurrentPlayground);
    	if(newVector == null){
            Log.w(TAG,"No offline video to build into a playground base");
    	} else {
     		mCurrentPlayground.items(newVector);		
    	}

    }
    
	@Override
	public void onBackButton() {
		backKeyBehavior();
	}
    
    /**
     * Handles only the result of mPlaygroundTask. The network speed is measured again, so an
     * offline device builds from local content and ignores aJson. For a usable playground the
     * pages are built and the state ends as STATE_LOADING_PLAYGROUND, which busyLoading and
     * onResume read as still loading. Parse, preload or null-pointer failures show a toast, log
     * out and finish, while running out of memory finishes without logging out.
     */
    @Override
    public void onApiRequestResult(ApiRequestTask aTask, String aJson) {
		if (DEBUG) Log.d(TAG,"Received a response from server [" + aJson + "]");

		if (aTask.equals(mPlaygroundTask)) {
			mPlaygroundTask = null;
			
			try {
				NetworkDetector nd = new NetworkDetector(this);
				String speed = nd.getSpeed();
		        mPrefs.networkSpeed(speed);
				
				boolean haveAStartingPlayground;
		        if (mPrefs.networkSpeed() == null || mPrefs.networkSpeed().equalsIgnoreCase("none")) {
		        	Log.i(TAG,"  LoadOnlyLocalApps");
		        	haveAStartingPlayground = loadOnlyLocalApps();
		        }else {
		        	haveAStartingPlayground = parsePlayground(aJson);
		        }
	
		        if (haveAStartingPlayground) {
			        // Set paging
			        mPrefs.playgroundState(STATE_NORMAL);
		        	if (preloadPlayground()) {
				    	// preloadPlayground duplicates short page lists, so one real page gives 3
				    	// entries and a start of 3000, two pages give 4 and 4000, and five pages
				    	// give 5000. The adapter's count is twice the start, so the pager opens in
				    	// the middle with room to swipe either way.
				    	if (mPageVector != null) mPageVector.setStartingPosition(mPageVector.size() * 1000);	// Depends on preloadPlayground
	                	mPrefs.playgroundState(STATE_LOADING_PLAYGROUND);
		        	} else {
						Toast.makeText(this, R.string._error_phrase_912, Toast.LENGTH_SHORT).show();
						Log.e(TAG,"Preloading Playground Failed, exiting");
						this.doLogout();
						this.finish();
						return;
	 				}
		        } else {
					Toast.makeText(this, R.string._error_phrase_913, Toast.LENGTH_SHORT).show();
					Log.e(TAG,"ParsePlayground failed");
					this.doLogout();
					this.finish();
					return;
		        }
			} catch (NullPointerException e) {
				Toast.makeText(this, R.string._error_phrase_914, Toast.LENGTH_SHORT).show();
				// A NullPointerException is treated as malformed JSON; a placeholder playground
				// with id "0" is left in place so that code reading the id afterwards finds a
				// value.
				mCurrentPlayground = new Playground(this);
				mCurrentPlayground.id("0");
				Log.e(TAG,"Malformed Json in playground DTO [" + e + "]");
				e.printStackTrace();
				this.doLogout();
				this.finish();
				return;				
			} catch (java.lang.OutOfMemoryError e) {
				Toast.makeText(this, R.string._error_phrase_915, Toast.LENGTH_SHORT).show();
				Log.e(TAG,"Out of Memory while parsing playground! [" + e + "]");
				e.printStackTrace();
				this.finish();
				return;				
			} 
		}
	}

	@Override
	public void onApiErrorResult(ApiRequestTask aTask, String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Prune the last page of the playground to reduce ragged pages
	 */
	public void pruneRaggedPlaygrounds() {
		if (mCurrentPlayground == null) {
	      	Log.e(TAG, "Current Playground is NULL");
		} else if (mCurrentPlayground.items() == null) {
	      	Log.e(TAG, "Current Playground has no content");
		} else {     			
			// Walks back from the last item, removing items until the count is a multiple of six,
			// but never touching the first six. 14 items lose indexes 13 and 12 and stop at index
			// 11, leaving 12; 8 items lose 7 and 6; 5 items are left alone. Each removed item's
			// icon bitmap is recycled first.
			for (int i = mCurrentPlayground.items().size() - 1; i > 5; i--) {
         		if (((i+1) % 6) != 0) {
         			BitmapDrawable bmd = (BitmapDrawable) mCurrentPlayground.items().get(i).iconDrawable();
         			if (bmd != null) BitmapManager.recycleBitmap(bmd.getBitmap());
         			mCurrentPlayground.items().remove(i);
         		} else {
         			break;
         		}
     		}
		}
	}
	
	/**
	 * Turns the item list into pages. With no items, it first tries cached video and installed
	 * apps, returning false if no app option is on or nothing results. Items are then pruned when
	 * enabled, the welcome screen total is set to the item count plus 20, and ceil(count / 6)
	 * pages (at least one) are created. Playgrounds of one or two pages are padded with copies to
	 * three or four entries.
	 */
	public boolean preloadPlayground() {
		
		boolean result;    

		if (mCurrentPlayground == null || mCurrentPlayground.items() == null) {
			// No playground was loaded, fall back to the local applications
			
			insertLocalCachedVideo();
	    	
			if (mPrefs.includeAllLocalApps() || mPrefs.includeLocalApps()) {
				if (mAppWrangler == null) {
		    		mAppWrangler = new LocalAppWrangler(this);
				}
				mAppWrangler.loadAppList();
	    	   	
		    	// Merge in the installed apps
		    	if (mPrefs.includeAllLocalApps()) {
		    		insertAllLocalApps();
		    	} else {
		    		insertLocalApps();
		    	}
		    	
		    	Log.i(TAG,"mCurrentPlayground [" + mCurrentPlayground.items() + "]");
		    	if (mCurrentPlayground != null && mCurrentPlayground.items() != null) {
		    		// We have a playground -- keep going
		    	} else {
		    		return false;
		    	}
			} else {
				mAppWrangler = null;
				Log.e(TAG,"No playground to pre-load, playground is empty");
				return false;
			}
		}

		if (mPrefs.pruneRaggedPlaygrounds()) {
			pruneRaggedPlaygrounds();
		}
		
		int sz = mCurrentPlayground.items().size();
		// Each item poster that finishes reports through incrementProgress, so the bar fills as
		// icons arrive; the extra 20 is the same amount screenInit passes to updateProgress.
		if (mWelcomeScreen != null) mWelcomeScreen.setTotalBytesExpected(sz + 20);
		// Without items no poster reports progress, so the (empty) playground is shown now.
		if (sz == 0) switchToPlaygroundLayout();
		
		int arrLen;

		// The page count rounds up: 14 items give 14 / 6 = 2 plus one for the remainder, so 3
		// pages, while 12 items give exactly 2.
		arrLen = sz / 6;
		arrLen += ((sz % 6) > 0 ? 1 : 0);
		// An empty folder still gets one (empty) page.
		if (arrLen < 1) arrLen = 1;
		
		mPageVector = new PlaygroundPageVector(this.mContext);

    	if (mFragmentVector != null) mFragmentVector.removeAllElements();

    	if (mPageVector != null) {
    		mPageVector = new PlaygroundPageVector(this);
    	}

    	// A page that fails to build is logged and skipped, so the list can end up shorter than
    	// arrLen.
    	for (int i = 0; i < arrLen; i++) {
    		try {
    			PlaygroundPage page = new PlaygroundPage(this);
    			page.setPageIndex(i);
    			mPageVector.add(page);
    		} catch (Exception e) {
    			Log.e(TAG, "EXCEPTION ~~~~~~~ [" + e + "]");
    			e.printStackTrace();
    		}
    		
    	}
    	
    	if (arrLen < 2) {
    		// One page -- copied twice so the pager can wrap around
    		
    		Log.v(TAG,"  --> Handling one-view playground");
    		// padEnding runs on the only page before its content is copied into new pages with
    		// indexes 1 and 2.
    		mPageVector.get(0).padEnding();
    		
			PlaygroundPage pp_00 = mPageVector.get(0);
			
			PlaygroundPage pp_01 = new PlaygroundPage(this, 1);
			pp_01.copy(pp_00, 1);
			
			PlaygroundPage pp_02 = new PlaygroundPage(this, 2);
			pp_02.copy(pp_00, 2);
			
			// The list is rebuilt in the order 0, 1, 2 so that each entry's position matches its
			// page index.
			mPageVector = new PlaygroundPageVector(this);
	    	mPageVector.add(pp_00);
	    	mPageVector.add(pp_01);
	    	mPageVector.add(pp_02);
	    	
		} else if (arrLen < 3) {
    		// Two pages -- each copied once so the pager can wrap around
    		
    		Log.v(TAG,"  --> Handling two-view playground");
    		
    		// With two pages, only the second is padded; pages 0 and 1 are then copied to 2 and 3,
    		// giving the order 0, 1, copy of 0, copy of 1.
    		mPageVector.get(1).padEnding();
    		
			PlaygroundPage pp_00 = mPageVector.get(0);
			PlaygroundPage pp_01 = mPageVector.get(1);
			
			PlaygroundPage pp_02 = new PlaygroundPage(this, 2);
			pp_02.copy(pp_00, 2);
			
			PlaygroundPage pp_03 = new PlaygroundPage(this, 3);
			pp_03.copy(pp_01, 3);
			
			mPageVector = new PlaygroundPageVector(this);
	    	mPageVector.add(pp_00);
	    	mPageVector.add(pp_01);
	    	mPageVector.add(pp_02);
	    	mPageVector.add(pp_03);
    	} 
		
		result = true;
		
		return result;
	}


	/**
	 * Shows the spinner and loads the folder only when it differs from the current playground's
	 * id, unloading the old pages first; choosing the folder already shown changes nothing else.
	 */
	@Override
	public void showFolder(String folderId) {
		Log.v(TAG,"Showing a folder");
		if (mPlaygroundScreen != null) {
			mPlaygroundScreen.showSpinner();
		}
		
		if (mCurrentPlayground.id() == null || !mCurrentPlayground.id().equals(folderId)) {
			unBindPageVector();			
			requestPlayground(folderId);
		}
	}

	/**
	 * The gallery entry opens the photo feed with "-1" for both ids.
	 */
	@Override
	public void showGallery() {
		showPhotoFeed("-1", "-1");
	}

	/**
	 * Releases the welcome screen and asks the session singleton for a photo feed. When
	 * fetchPhotoFeed returns false, the gallery is launched at once. Otherwise the result arrives
	 * later, either through onSuccess, which launches the gallery with the returned id, or through
	 * onError.
	 */
	@Override
	public void showPhotoFeed(String media_id, String feed_id) {
		if (mPlaygroundScreen != null) mPlaygroundScreen.showSpinner();
		cleanUpMemory();
	    Toast.makeText(this, getString(R.string.loading_gallery), Toast.LENGTH_SHORT).show();

    	Singleton session = new Singleton(this);
    	session.delegate(this);
	    if (!session.fetchPhotoFeed(media_id, feed_id)) {
	    	mPrefs.playaState(PlaygroundActivity.PLAYA_STATE_GALLERY);
	    	mPrefs.playgroundState(STATE_LAUNCHING_GALLERY);
			WorkerActivityLauncher wal = new WorkerActivityLauncher(this);
			wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_GALLERY);
	    }
	}

	/**
	 * Looks up the package's launch intent, falling back to an explicit MAIN intent for the given
	 * class. The app starts in a new, cleared task without history, using request code 100, so
	 * onActivityResult releases bitmaps on return. The state is set to STATE_LAUNCHING_APP, and
	 * the usage record switches to the app before the launch.
	 */
	@Override
	public void launchApplication(String pkg, String package_name) {

		if (mPlaygroundScreen != null) mPlaygroundScreen.showSpinner();

		Intent intent = this.getPackageManager().getLaunchIntentForPackage(package_name);

		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(pkg, package_name));
		}

		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mPrefs.childAppName(package_name);
			mPrefs.playgroundState(STATE_LAUNCHING_APP);

			try {
				this.startViewingApplication(package_name);
				startActivityForResult(intent, 100);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string._error_phrase_917), Toast.LENGTH_SHORT).show(); 
				mLaunchingActivity = false;
				mPrefs.playgroundState(STATE_NORMAL);
				// If the activity is missing, the state returns to normal and the request-code-100
				// cleanup is run directly, since no result will come.
				onActivityResult(100, RESULT_OK, null);
			}
		} else { // if it's null
			Toast.makeText(this, getString(R.string._error_phrase_916), Toast.LENGTH_SHORT).show();
			mLaunchingActivity = false;
			mPrefs.playgroundState(STATE_NORMAL);
			onActivityResult(RESULT_OK, RESULT_OK, null);
		}
	}
	
	/**
	 * Called when an item's icon is ready. Every item of the current playground equal to aItem
	 * gets a posted main-thread update that sets the icon as its button background, drops the
	 * temporary loading bitmap, refreshes copies, recycles the busy bitmaps, marks the poster's
	 * load as final and lets the page list reclaim memory. Items not in the current playground, or
	 * without a button, are ignored.
	 */
	@Override
	public void onDrawableRequest(Item aItem, Drawable aDrawable) {

				if (showAllDebugInformation) {
					Log.i(TAG,"Updating Drawable on Button [" + aItem.name() + "]  iconName [" + aItem.iconFilenameFull() + "]  Thread [" + Thread.currentThread().getName() + "]");
				}
			if (aDrawable == null) {
	            Log.e(TAG,"Drawable is null!");
	    	} else if (!(aDrawable instanceof Drawable)) {
	    		Log.e(TAG,"Drawable is not a Drawable!");
		    } else {
		        Item mItem;
		        int	end = 0;
		
		    	if (mCurrentPlayground != null && mCurrentPlayground.items() != null) {
		    		end = mCurrentPlayground.items().size();
		    	}
		
				for (int i = 0; i < end; i++) {
					mItem = mCurrentPlayground.items().get(i);
		
		            if (aItem.equals(mItem)) {
		            	        Button aButton = aItem.getButton();
		            	        if (aButton == null) {
		            	        	Log.e(TAG,"Button is null!");
		            	        } else if (!(aButton instanceof Button)) {
		            	        	Log.e(TAG,"Button is not a Button!");
		            	        } else {
					            	
		    	                	if (showAllDebugInformation) Log.i(TAG,"      Posting via mHandler [" + mHandler + "]");
		    							mHandler.post(new Runnable(){
		    								public void run(){
		    						            
		    		                        	if (showAllDebugInformation && !firedOnce) {
		    		                        		System.gc(); 
		    		                        		Log.i(TAG,"  ====================  Setting background drawable on button =====================");
		    		                        		ImageCounter++;
		    		                        		Log.i(TAG,"     Number: [" + ImageCounter + "]");
		    		                        		Log.i(TAG,"     Item: [" + aItem.name() + "]");
		    		                        		Log.i(TAG,"     Dimensions [" + aDrawable.getIntrinsicWidth() + "]  x  [" + aDrawable.getIntrinsicHeight() + "]");
		    	    		                        	Bitmap bm = ((BitmapDrawable) aDrawable).getBitmap();
		    	    	    		                        Log.i(TAG,"     Bitmap:  [" + bm + "]");
		    	    		                        	long bytesInRow = BitmapSizer.getSizeInBytes(bm);
		    	    		                        	Log.i(TAG,"     Size: [" + (bm.getHeight() * bytesInRow) + "]");
		    	    		                        	Log.i(TAG,"     IsRecycled: [" + bm.isRecycled() + "]  [" + bm + "]");
		    		                        	}

		    	    			                aItem.getButton().setBackgroundDrawable(aDrawable);

		    	    			                aItem.clearTempLoadingBitmap();

							                	aItem.getButton().postInvalidate();

		    	    			                aItem.updateBackgroundImageCopies();
		    	    			                
		                                        
		    	    		                    // The name is built from the item id, so id 42 gives
		    	    		                    // "Item42_Busy", and every copy under that name is
		    	    		                    // recycled.
		    	    		                    BitmapManager.recycleByNameAllCopies("Item" + aItem.id() + "_Busy");

                                                aItem.getPlaygroundPoster().loadIsFinal(true);

			    		                        if (showAllDebugInformation) {
		    		                        	if (!firedOnce) { System.gc(); Log.i(TAG,"     Those two gc()s should be the same, no extra allocation"); }
		    		                        	firedOnce = true;
		    		                        }
		    		                        
		    			            		mPageVector.reclaimMemoryIfPossible();
					    		            }
		    					        });
		    	                }
		            }
				}
			}
	}

	/**
	 * Debug-only: limits the detailed memory logging in onDrawableRequest to the first icon.
	 */
	public boolean firedOnce = false;
	
	/**
	 * Opens a tapped item. It shows the spinner, clears the inside-another-app flag, marks
	 * STATE_ACTIVITY_STARTED and switches the usage record from the folder to the media item. A
	 * media URL containing one particular video host always opens in the video player; otherwise
	 * the media type id picks the viewer. A non-numeric type or item id makes Integer.parseInt
	 * throw before any viewer is launched.
	 */
	@Override
	public void showMediaItem(Item aItem) {
		if (mPlaygroundScreen != null) {
			Log.v(TAG,"Showing Playground Spinner");
			mPlaygroundScreen.showSpinner();
		}

		mPrefs.insideOfAnotherApp(false);
		mPrefs.playgroundState(PlaygroundActivity.STATE_ACTIVITY_STARTED);

		int 	aMediaType = Integer.parseInt(aItem.mediaTypeId());
		String 	aMediaOption = aItem.mediaUrl();

		endViewing();
		startViewingMediaItem(Integer.parseInt(aItem.id()));

		if (StringUtils.containsIgnoreCase(aMediaOption, "vid.media.example")) {
			this.viewVideo(aMediaOption);
		} else {
			// An unknown type id launches nothing, so mLaunchingActivity is cleared and the next
			// tap is accepted.
			switch (aMediaType) {
			case 1:  // -- Youtube
				this.viewYouTube(aMediaOption);
				break;
			case 8:  // -- Web Link
				this.viewWeb(aMediaOption);
				break;
			case 5:
				this.viewSwf(aMediaOption);
				break;
			case 9:
				this.viewWistia(aMediaOption);
				break;
			case 10:  // -- Vimeo
				this.viewVimeo(aItem, aMediaOption);
				break;
			case -1:  // -- Video File
				this.viewVideo(aMediaOption);
				break;
			default:
				// Nothing is launched, so the next tap is taken.
				mLaunchingActivity = false;
				break;
			}
		}
	}

	/**
	 * Same dispatch as showMediaItem, for an item that came back from search, but without the
	 * video-host check and without clearing mLaunchingActivity for unknown types.
	 */
	@Override
	public void showSearchedMediaItem(Item aItem) {
		if (mPlaygroundScreen != null) {
			Log.v(TAG,"Showing Playground Spinner");
			mPlaygroundScreen.showSpinner();
		}

		mPrefs.insideOfAnotherApp(false);
		mPrefs.playgroundState(PlaygroundActivity.STATE_ACTIVITY_STARTED);

		int 	aMediaType = Integer.parseInt(aItem.mediaTypeId());
		String 	aMediaOption = aItem.mediaUrl();

		endViewing();
		startViewingMediaItem(Integer.parseInt(aItem.id()));
		switch (aMediaType) {
		case 1:  // -- Youtube
			this.viewYouTube(aMediaOption);
			break;
		case 8:  // -- Web Link
			this.viewWeb(aMediaOption);
			break;
		case 5:
			this.viewSwf(aMediaOption);
			break;
		case 9:
			this.viewWistia(aMediaOption);
			break;
		case 10:  // -- Vimeo
			this.viewVimeo(aItem, aMediaOption);
			break;
		case -1:  // -- Video File
			this.viewVideo(aMediaOption);
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the item to its local cache file before handing the URL to the worker activity's
	 * Vimeo state; the playa state is set after the launch call.
	 */
	public void viewVimeo(Item aItem, String aMediaOption) {
		aItem.writeLocal(CacheFilePath.localItemFilename(aItem));
		WorkerActivityLauncher wal = new WorkerActivityLauncher(this);
		wal.setTargetUrl(aMediaOption);
		wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_VIMEO);
		mPrefs.playaState(PlaygroundActivity.PLAYA_STATE_VIMEO);
	}

	/**
	 * Wistia links open in VimeoActivity with the link as the "URL" extra, using request code 0.
	 */
	public void viewWistia(String aMediaOption) {
		Intent intent = new Intent(this, VimeoActivity.class);
		intent.putExtra("URL", aMediaOption);
		Log.d(TAG, "Launching Wistia FOR RESULT");
		mPrefs.playaState(PlaygroundActivity.PLAYA_STATE_WISTIA);
		startActivityForResult(intent, 0);
	}

	public void viewYouTube(String aMediaOption) {
		WorkerActivityLauncher wal = new WorkerActivityLauncher(this);
		wal.setTargetUrl(aMediaOption);
		wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_YOUTUBE);
		mPrefs.playaState(PlaygroundActivity.PLAYA_STATE_YOUTUBE);
	}

	/**
	 * URLs that WebURLFilter.isSafe accepts open as given; any other URL is URL-encoded and routed
	 * through the server's fetch_page endpoint, so "a b&c" becomes "a+b%26c". Either way, the
	 * result goes to the worker activity's website state.
	 */
	public void viewWeb(String aMediaOption) {
		Log.d(TAG, "Going into the WebActivity");

		WebURLFilter filter = new WebURLFilter();
		String fetch_url;
		if (filter.isSafe(aMediaOption)) {
			fetch_url = aMediaOption;
		} else {
			String esc_url = "";
			try {
				esc_url = URLEncoder.encode(aMediaOption, "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG,"Unsupported URL Encoding Exception -- " + e);
				// On an encoding failure nothing is launched and the playa state stays unchanged.
				return;
			}
	    	fetch_url = mPrefs.activeBaseUrl() + "/fetch_page?url=" + esc_url;
		}
        WorkerActivityLauncher wal = new WorkerActivityLauncher(this);
        wal.setTargetUrl(fetch_url);
        wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_WEBSITE);
        
		mPrefs.playaState(PlaygroundActivity.PLAYA_STATE_WEB);
	}

	/**
	 * Video opens in VideoActivity with the address as the "URI" extra, using request code 0.
	 */
	public void viewVideo(String aMediaOption) {
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra("URI", aMediaOption);
		
        mPrefs.playaState(PlaygroundActivity.PLAYA_STATE_VIDEO);
        startActivityForResult(intent,0);
	}
	
	/**
	 * Audio starts without a result request, so onActivityResult is not called when it ends.
	 */
	public void viewAudio(String aMediaOption, String aImageFileName) {
		Intent intent = new Intent(this, AudioActivity.class);
		intent.putExtra("URI", aMediaOption);
		intent.putExtra("IMAGE_FILE_NAME", aImageFileName);
		
        mPrefs.playaState(PlaygroundActivity.PLAYA_STATE_AUDIO);
        startActivity(intent);
	}

	/**
	 * SWF content opens in WebActivity without a result request.
	 */
	public void viewSwf(String aMediaOption) {
		Log.d(TAG, "Going into the WebActivity some other way");
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("URL", aMediaOption);
		
        mPrefs.playaState(PlaygroundActivity.PLAYA_STATE_SWF);
		startActivity(intent);
	}

	/**
	 * Releases the welcome screen and opens SearchActivity with RESULT_SEARCH_OK as the request
	 * code, which onActivityResult checks before playing the chosen item. The child age is parsed
	 * first, so a stored age that is not a number throws NumberFormatException before search
	 * opens.
	 */
	@Override
	public void showSearch() {
	    if (mPlaygroundScreen != null) mPlaygroundScreen.showSpinner();
	    cleanUpMemory();
		
		Log.v(TAG,"Launching search for child age " + mPrefs.currentChildAge());
		
		if (Integer.parseInt(mPrefs.currentChildAge()) > 0) {
			Integer.parseInt(mPrefs.currentChildAge());			
    	}  else {
    		Integer.parseInt(this.getString(R.string.generic_child_age));
    	}
		
		Toast.makeText(this, getString(R.string.loading_search), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(this, SearchActivity.class);
        mPrefs.playaState(PlaygroundActivity.PLAYA_STATE_SEARCH);
		startActivityForResult(intent, RESULT_SEARCH_OK);

	}

	/**
	 * True only while the stored state is STATE_LOADING_PLAYGROUND, which onApiRequestResult
	 * leaves in place after the pages are built.
	 */
	public boolean busyLoading() {
		return ( mPrefs.playgroundState().equalsIgnoreCase(STATE_LOADING_PLAYGROUND) ); 
	}

	public void insertAllLocalApps() {

		insertLocalAppsWorker(true);
		
	}
	
	public void insertLocalApps() {

		insertLocalAppsWorker(false);
		
	}

	/**
	 * Waits for the app list with awaitCompletion(10), then has the wrangler merge apps into the
	 * current playground and stores the returned list. A wait that fails, or a null list while
	 * apps exist, shows a toast and drops the wrangler. With no wrangler, nothing happens.
	 */
	public void insertLocalAppsWorker(boolean includeAllApps) {
    	if (mAppWrangler != null) {
		   	if (mAppWrangler.awaitCompletion(10)) {
		   		Vector<Item> newVector = null; 
		    	newVector = mAppWrangler.injectApps(mCurrentPlayground);

		    	if (mAppWrangler.appList() != null && mAppWrangler.appList().size() > 0 && newVector == null) {
					Toast.makeText(this, getString(R.string._error_phrase_911), Toast.LENGTH_LONG).show();
					mAppWrangler = null;
		    	} else {
		    		mCurrentPlayground.items(newVector);
		    	}
		   	} else {
				Toast.makeText(this, getString(R.string._error_phrase_910), Toast.LENGTH_LONG).show();
				mAppWrangler = null;
			}
		}
	}

	/**
	 * Inserts the gallery item at index 3 when there are at least three items, otherwise at the
	 * front; with 10 items it becomes the fourth. A playground without an item list is initialised
	 * first, and with no current playground an error toast is shown instead.
	 */
	public void insertGallery() {
		Item galleryItem = new Item(this,100,null,"http://media.example/public/assets/homev2/folders/gallery_icon_img.png");
		galleryItem.setDelegate(this);
		galleryItem.type("gallery");
		galleryItem.mediaCategory("icon_photos.png");

		if(this.mCurrentPlayground != null){
			if(this.mCurrentPlayground.items() != null){
				if(mCurrentPlayground.items().size() >= 3){
					mCurrentPlayground.items().add(3,galleryItem);
				}else {
					mCurrentPlayground.items().add(0,galleryItem);
				}
				
			}else{
				mCurrentPlayground.init();
				mCurrentPlayground.items().add(0, galleryItem);
			}
		}
		else {
			Toast.makeText(this, R.string._error_phrase_1101, Toast.LENGTH_LONG).show();
		}
				
	}

	/**
	 * Clears mLaunchingActivity on every return. Request code 100 (installed apps) only releases
	 * bitmaps. Other returns refresh cache markers after web or Vimeo result codes, play a search
	 * result's item and reset the playa state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		mLaunchingActivity = false;
		mResultCode = resultCode;
		if (requestCode == 100) {
			Log.v(TAG,"ACTIVITY RESULT FOR APPN");
			BitmapManager.release();
		} else {
			// Web and Vimeo returns are recognised by result code, but search by request code,
			// which RESULT_SEARCH_OK is passed as to startActivityForResult. A return from settings
			// keeps the state that the settings screen stored.
			if (resultCode == PlaygroundActivity.RESULT_WEB_OK) {
				// Return from the web
				Log.v(TAG,"Returning from Web");
				refreshCacheStatus();
			}
			if (resultCode == PlaygroundActivity.RESULT_VIMEO_OK) {
				Log.v(TAG,"Refresh Cache Status");
				refreshCacheStatus();
			}
			if (requestCode == PlaygroundActivity.RESULT_SEARCH_OK) {
				 mPrefs.playgroundState(STATE_SEARCH);
				 // A missing intent or extras counts as no selection, and so does an empty JSON
				 // string.
				 String mMediaJson = (data == null || data.getExtras() == null) ? null : data.getExtras().getString("mMediaJson");
				 if(mMediaJson != null && !mMediaJson.equals("")){
					 Item playItem = new Item(this, mMediaJson);
					 showSearchedMediaItem(playItem);
				 }
			}

			mPrefs.playaState(PLAYA_STATE_NADA);
		}
	}

	/**
	 * Builds the spinner progress dialog only the first time; while mProgressDialog is still set,
	 * null is returned. hideProgressDialog clears the field so that the next request builds a new
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		ProgressDialog dialog = null;
		
		switch (id) {
		case PROGRESS_DIALOG_ID:
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				mProgressDialog.setMessage(getString(R.string._progress_phrase_110));
				if (DEBUG) Log.d(TAG,"==> Creating Progress Dialog [" + mProgressDialog + "]");
				dialog = mProgressDialog; 
			} else {
				Log.d(TAG,"==> Showing Progress Dialog [Already Displayed]");
			}
			break;
		default:
			break;
		}
		
		return dialog;
	}

	public void hideProgressDialog() {
		Log.d(TAG,"  ~~~~~~ Hiding dialog");
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG,"Cannot dismiss progress dialog [" + e + "]");
				e.printStackTrace();
			}
		}
		mProgressDialog = null;
	}

	/*
	 * Usage stats
	 */
	
	public void startViewingMediaItem(int id) {
		if (DEBUG) Log.v(TAG,"   ==============================   START VIEWING MEDIA [" + id + "]");
		// Each usage call opens a PageViewHandler, records one event and closes it.
		PageViewHandler pvh = new PageViewHandler(this);
		pvh.startViewing("media", id);
		pvh.close();
	}

	public void startViewingApplication(String pkg) {
		if (DEBUG) Log.v(TAG,"   ==============================   START VIEWING APPLICATION [" + pkg + "]");
		PageViewHandler pvh = new PageViewHandler(this);
		// Apps are recorded under "app_" plus the package name, with id 0.
		pvh.startViewing("app_" + pkg, 0);
		pvh.close();
	}

	/**
	 * Also stores the folder id in mPrefs and keeps it as an int so that endViewing knows a
	 * session is open; a non-numeric id throws NumberFormatException after the id has been stored.
	 */
	public void startViewingFolder(String folderIdStr) {
			if (DEBUG) Log.v(TAG,"   ==============================   START VIEWING FOLDER [" + folderIdStr + "]");
			
			mPrefs.folderId(folderIdStr);
	
			int folderId = Integer.parseInt(folderIdStr);
			viewingFolderId = folderId;
	
			PageViewHandler pvh = new PageViewHandler(this);
			pvh.startViewing("playground", folderId);
			pvh.close();
	}

	public void endViewing() {
		
		Log.v(TAG,"   ==============================   END VIEWING");
		// With no open session this does nothing, so the repeated calls from onPause, onResume and
		// showMediaItem record only one end.
		if (viewingFolderId >= 0) {
			viewingFolderId = -1;
			
			PageViewHandler pvh = new PageViewHandler(this);
			pvh.endViewing();
			pvh.close();
		}
	}
	
	/**
	 * Hands queued page views to the session singleton; every caller catches and ignores any
	 * exception.
	 */
	public void sendPageViews() throws Exception	{
		if (DEBUG) Log.w(TAG,"   ==============================   SEND PAGE VIEWS");

		Singleton session = new Singleton(this);  
		session.sendPageViews();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.playground_menu, menu);
            return true;
    }

    /**
     * The background item opens the settings screen by explicit component, with RESULT_SETTING_OK
     * as the request code, and marks STATE_SETTINGS so that the next requestPlayground counts as a
     * reload. The logout item only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;
            
            int itemId = item.getItemId();
            if (itemId == R.id.backgroundMenu) {
  
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            ComponentName component;
            component = new ComponentName("com.zalriria.android.monsters", "com.zalriria.android.monsters.settings.SettingsPlaygroundActivity");
            
            launchIntent.setComponent(component);     
            mPrefs.playgroundState(STATE_SETTINGS);
            startActivityForResult(launchIntent, RESULT_SETTING_OK);
                    
            } else if (itemId == R.id.logoutMenu){
                    Toast.makeText(this, "Logout", Toast.LENGTH_SHORT).show();
            } else {
                    result = super.onOptionsItemSelected(item);
            }

            return result;
    }

	/**
	 * Posted to the front of the handler queue so that progress is counted ahead of other queued
	 * work; the welcome screen is checked again when the work runs, because it may have been
	 * released by then.
	 */
	@Override
	public void incrementProgress(Item aItem) {
		if (mWelcomeScreen != null) {
			mHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
					if (PlaygroundActivity.this.mWelcomeScreen != null) PlaygroundActivity.this.incrementSecondProgress();
				}});
		}
	}

	/**
	 * Shows the cache marker of every item that now detects as cached; markers are never hidden
	 * here. A missing playground or item list ends in the caught NullPointerException.
	 */
	private void refreshCacheStatus() {
		try {
			for (Item item : mCurrentPlayground.items()) {
				if (item.getCacheMarker() != null) {
					if (item.detectCached()) {
						item.getCacheMarker().setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (NullPointerException e) {
			Log.w(TAG,"Cannot refresh cache marker status, no items in current playground");
		}
	}

	public boolean isPagerAnimationInProgress() {
		return mPagerAnimationInProgress;
	}

	public boolean isShowingPlaygroundView() {
		return mShowingPlaygroundView;
	}

	public void setShowingPlaygroundView(boolean mShowingPlaygroundView) {
		this.mShowingPlaygroundView = mShowingPlaygroundView;
	}
	
	/**
	 * Releases the welcome screen and requests garbage collection; the mWelcomeScreen field itself
	 * is kept.
	 */
	public void cleanUpMemory() {
		Log.d(TAG,"cleaning up memory, flushing bitmaps");
		
		if (mWelcomeScreen != null) mWelcomeScreen.release();

			Log.v(TAG,"Cleanup Complete");
			System.gc();
	}
	
	/**
	 * Runs garbage collection, then stores and returns the heap in use in KiB, computed as (total
	 * - free) / 1024; 48 MiB total with 16 MiB free gives 32768.
	 */
	public static synchronized long sampleMemory() {
		System.gc();
		final Runtime rt = Runtime.getRuntime();
		initialMemoryAllocation = (rt.totalMemory() - rt.freeMemory()) / 1024L;
		return initialMemoryAllocation;
	}

	/**
	 * Callback from the session singleton. Function 9 launches the gallery, with the extra cast to
	 * Integer as the fetch id; 100 is accepted without action, and any other value is logged.
	 */
	@Override
	public void onSuccess(int function, Object extra) {
		
		switch (function) {
		case 9:
            Log.v(TAG,"Launching Gallery");
            mPrefs.playgroundState(STATE_LAUNCHING_GALLERY);
			WorkerActivityLauncher wal = new WorkerActivityLauncher(mContext);
			wal.setPhotoFetchId((Integer)extra);
			wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_GALLERY);				
			break;
		case 100:
			break;
		default:
			Log.e(TAG,"Return from unrecognized Singleton Function [" + function + "]");
			break;
		}
	}

	/**
	 * A session error is shown, and the current folder is requested again, which requires
	 * mCurrentPlayground to be set.
	 */
	@Override
	public void onError(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		requestPlayground(mCurrentPlayground.id());
	}

    @Override
	public void onSearchButton() {
        Log.v(TAG,"Search Button Clicked");
        showSearch();
    }
	/**
	 * Builds a delegate whose register choice clears the saved username, login token and child id
	 * before moving to the worker activity's registration state, and whose cancel choice just
	 * returns to loading. Nothing is shown if a promo is already up, or if there is no welcome
	 * screen or user id. The generic user sees the message box, which closes again at once when
	 * getPlaygroundIdentity is true; other users see the promo box with the child's use counter,
	 * which is then incremented.
	 */
	private void showPromoScreen() {
		Log.v(TAG,"Showing Promo Screen");
		WelcomeScreenDelegate promoDelegate = new WelcomeScreenDelegate() {
			@Override
			public void onRegister(){
				Log.i(TAG,"Registering");
				mPrefs.showingPromoScreen(false);
				mWelcomeScreen.showCircle();
				mWelcomeScreen.showProgress();
				dismissMessageBox();
				 
				// Clear the launcher account UserName and LoginToken
				mPrefs.saveUsername(null);
				mPrefs.loginToken(null);
				
				mPrefs.currentChildId(null);
				WorkerActivityLauncher wal = new WorkerActivityLauncher(mContext);
				wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_REGISTRATION);
			}
			@Override
			public void onCancel(){
				Log.i(TAG,"Canceling");
				mPrefs.showingPromoScreen(false);
				mWelcomeScreen.showCircle();
				mWelcomeScreen.showProgress();
				dismissMessageBox();
			}
		};
		
		if (!mPrefs.showingPromoScreen()) {
			// Show a dialog window for the adult user
			String uid = mPrefs.currentUserId();
			if(mWelcomeScreen != null && uid != null) {
				// The generic user gets the message box
				if (uid.equalsIgnoreCase(this.getString(R.string.generic_user_id))) {
					mWelcomeScreen.setDelegate(promoDelegate);
					mWelcomeScreen.hideCircle();
					mPrefs.showingPromoScreen(true);
					mWelcomeScreen.showMessageBox();
					if(this.mPIW.getPlaygroundIdentity()){
                        mPrefs.showingPromoScreen(false);
                        mWelcomeScreen.showCircle();
                        mWelcomeScreen.showProgress();
                        dismissMessageBox();
					}
				} else {
					// Show the promo box with the child's use counter, then increment the counter
					String cid = mPrefs.currentChildId();
					if (DEBUG) Log.v(TAG,"User [" + uid + "]   Child [" + cid + "]");
					if (cid != null) {
						mPrefs.getChildUseCounter(cid); 
						mWelcomeScreen.setDelegate(promoDelegate);
						mWelcomeScreen.hideCircle();
						mPrefs.showingPromoScreen(true);
						mWelcomeScreen.showPromoBox(mPrefs.getChildUseCounter(cid));
						mPrefs.incrementChildUseCounter(cid);
					}
				}
			}
		}
	}

	/**
	 * If the progress bar is still visible, loading goes on and only the box is replaced by the
	 * circle. Otherwise switchToPlaygroundLayout has already hidden the progress and skipped the
	 * swap while the promo was up, so the swap happens here.
	 */
	private synchronized void dismissMessageBox() {
		if (DEBUG) Log.v(TAG,"Dismissing Message Box, Progress bar visibility is [" + (mWelcomeScreen.mProgressBar.getVisibility() != View.GONE) + "]");
		if (mWelcomeScreen != null && mWelcomeScreen.mProgressBar.getVisibility() != View.GONE) {
			Log.v(TAG,"Hiding MessageBox");
			mWelcomeScreen.hideMessageBox();
			mWelcomeScreen.showCircle();
		} else {
			swapLoadingToPlaygroundLayout();
		}
	}



	/**
	 * Ends the loading phase. It restarts folder usage tracking, recycles the temporary
	 * background, adds the back, search (when enabled) and side-arrow controls to the playground
	 * layout, makes that layout the content view and releases the welcome screen.
	 * mCurrentPlayground and mPlaygroundScreen must be set before this runs.
	 */
	private void swapLoadingToPlaygroundLayout() {
		endViewing();
		startViewingFolder(mCurrentPlayground.id());
		
		BitmapManager.recycleByName("TemporaryRainbowBackground");
		
		// Add the back button to the playground layout
        mBackButton = new BackButton(this);
        mBackButton.setDelegate((PlaygroundActivity) mContext);
        Log.i(TAG,"   Applying back button");
        mBackButton.apply(mPlaygroundScreen.getPlaygroundLayout());
		Log.i(TAG,"   Applied back button");

        if (mPrefs.includeSearch()) {
        	// Adds the search button
	        mSearchButton = new SearchButton(this);
	        mSearchButton.setDelegate((PlaygroundActivity) mContext);
			Log.i(TAG,"   Applying search button");
	        mSearchButton.apply(mPlaygroundScreen.getPlaygroundLayout());
			Log.i(TAG,"   Applied search button");
        }

		Log.i(TAG,"   Applying side button");
		Sidearrow sa = new Sidearrow(this);
		sa.applySideButton(mPlaygroundScreen.getPlaygroundLayout());
		Log.i(TAG,"   Applied side button");

		this.setContentView(mPlaygroundScreen.getPlaygroundLayout());
		
		Sounds.soundFX_carousel();
		if (showAllDebugInformation) BitmapManager.dumpBitmaps();
		
		if (mWelcomeScreen != null) {
			mWelcomeScreen.release();
			mWelcomeScreen = null;
			
		}
		
		if (showAllDebugInformation) BitmapManager.dumpBitmaps();
	}

	/**
	 * Wraps the pager adapter; destroyed items are removed from the fragment
	 * manager and their pages are unloaded.
	 */
	public class PlaygroundPagerAdapter extends PagerAdapter {
		
		private static final String TAG = "PlaygroundPagerAdapter";
		private static final boolean DEBUG = true;
		
		/**
		 * The FragmentStatePagerAdapter from initializePaging; every call except destroyItem and
		 * getItemPosition is forwarded unchanged.
		 */
		private PagerAdapter mAdapter;

	    public PlaygroundPagerAdapter(PagerAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
			return mAdapter.instantiateItem(container, position);
	    }

	    /**
	     * Before forwarding, the fragment is removed from its manager in a committed transaction
	     * and from mFragmentVector, and the page at the mapped position is unloaded, so pages that
	     * scroll away give up their content.
	     */
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
			FragmentManager manager = ((Fragment) object).getFragmentManager();
	    	FragmentTransaction trans = manager.beginTransaction();
	    	trans.remove((Fragment) object);
	    	trans.commit();
	    	mFragmentVector.remove((Fragment) object);
	    	mPageVector.unloadAPage(mPageVector.realIndex(position));
			mAdapter.destroyItem(container, position, object);
	    }

		@Override
	    public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every item as changed, so notifyDataSetChanged
			// recreates all of the pages it holds.
			return POSITION_NONE;
	    }

		@Override
		public void finishUpdate(ViewGroup container) {
			mAdapter.finishUpdate(container);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return mAdapter.isViewFromObject(view, object);
		}

		@Override
		public void restoreState(Parcelable bundle, ClassLoader classLoader) {
			mAdapter.restoreState(bundle, classLoader);
		}

		@Override
		public Parcelable saveState() {
			return mAdapter.saveState();
		}

		@Override
		public void startUpdate(ViewGroup container) {
			mAdapter.startUpdate(container);
		}
	}

	/**
	 * Pager page that shows the view of the PlaygroundPage at its mapped index; it holds no
	 * content of its own.
	 */
	public static class PageFragment extends Fragment {
	    private static int mNum;

	    /**
	     * Argument key holding the pager position passed to newInstance.
	     */
	    private static final String myKey = "ident";
	    
	    /**
	     * Create a new instance of PageFragment
	     */
	     static PageFragment newInstance(int num) {

	         PageFragment f = new PageFragment();
	         // Recorded in the static list so that unBindFragmentVector can remove it later.
	         PlaygroundActivity.mFragmentVector.add(f);
	        // Supply num input as an argument.
	         Bundle args = new Bundle();
	         args.putInt(myKey, num);
	         f.setArguments(args);
	         
	         return f;
	     }

	     @Override
	     public void onCreate(Bundle savedInstanceState) {
	         super.onCreate(savedInstanceState);
	     }

	     /**
	      * The Fragment's UI is the view of the playground page at its position.
	      */
	     @Override
	     public View onCreateView(LayoutInflater inflater, ViewGroup container,
	             Bundle savedInstanceState) {
	    	
	    	View view = null;

	    	// The stored position is mapped to an index in mPageVector. The page's view may still
	    	// belong to an earlier parent, and a view can have only one parent, so it is detached
	    	// first. An out-of-range index, or a missing page list, returns null, and the fragment
	    	// shows nothing.
	    	if (PlaygroundActivity.mPageVector != null) {
		    	int pos = getArguments().getInt(myKey);
		    	int realPos = PlaygroundActivity.mPageVector.realIndex(pos);
		    	
		    		if (PlaygroundActivity.mPageVector != null && realPos >= 0 && realPos < PlaygroundActivity.mPageVector.size() && PlaygroundActivity.mPageVector.get(realPos) != null) {
		    			ViewGroup layout = (ViewGroup) PlaygroundActivity.mPageVector.get(realPos).getView().getParent();
		    			if(layout != null)
		    			{
		    				layout.removeView(PlaygroundActivity.mPageVector.get(realPos).getView());
		    			}
		    			PlaygroundActivity.mPageVector.get(realPos).getView().postInvalidate();
		    			view = PlaygroundActivity.mPageVector.get(realPos).getView();
		    		} else {
		    			if (PlaygroundActivity.DEBUG) Log.e("DEBUG -- OnCreateView","Creating a blank playground page [" + realPos + "]");
		    		}
	    	}
			return view;
	    }

	     @Override
 	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	    }

	     @Override
	     public void onDestroy() {
	         super.onDestroy();
	     }

	}

	/**
	 * Returns the instance stored by onCreate's fresh "0" load, or null if that path has not run.
	 */
	public static PlaygroundActivity getInstance() {
		return instance;
	}

	/**
	 * Creates the FragmentStatePagerAdapter, wraps it in PlaygroundPagerAdapter and attaches it to
	 * the playground screen's ViewPager. It then jumps to the starting position without animation
	 * and installs the listener that clears the arrow-tap guard when scrolling stops. mPageVector
	 * must be built first, since the starting position is read from it directly.
	 */
	public void initializePaging() {

		Log.i(TAG," -----------------------------------------    Initializing Paging . . .");

		if (mPlaygroundScreen == null) {
			Log.e(TAG,"Playground Screen is null!");
			finish();
		}

		if (mPlaygroundScreen.getPlaygroundLayout() == null) {
			Log.e(TAG,"Playground Layout is null!");
			finish();
		}

        	mPagerAdapter = new FragmentStatePagerAdapter(this.getSupportFragmentManager()) {

            	@Override
            	public int getItemPosition(Object item) {
            		if (PlaygroundActivity.DEBUG) Log.v("DEBUG - PagerAdapter","   ^^^ getItemPosition ["  + item + "]");
            		return POSITION_NONE;
            	}
                
                @Override
                public int getCount() {
                    // Twice the starting position, or 0 with no page list; with 3 pages the start
                    // is 3000 and the count 6000.
                    return (mPageVector == null ? 0 : (mPageVector.getStartingPosition()) * 2);
                }

                // Each call creates a new PageFragment for the position, records the page
                // currently under the pager as mCurrentPage and lets the page list reload the
                // requested position if needed.
                @Override
                public Fragment getItem(int position) {
                	PageFragment pf = PageFragment.newInstance(position);
                	if (mPageVector != null) {
                		mPageVector.realIndex(position);
                		mPageVector.mCurrentPage = mPageVector.realIndex(mPlaygroundScreen.getViewPager().getCurrentItem());
                		mPageVector.checkAndReload(position);
                	}
                    return pf;
                }

        		@Override
        		public void finishUpdate(ViewGroup vg) {
        			super.finishUpdate(vg);
        		}

                // Returning null saves no fragment state, so pages are always rebuilt from
                // mPageVector.
                @Override
                public Parcelable saveState() {
                	return null;
                }
            };

        if (showAllDebugInformation) FragmentManager.enableDebugLogging(false);

        if (mPagerAdapter == null) Log.e(TAG,"Pager Adapter is null");
        
        mWrappedAdapter = new PlaygroundPagerAdapter(mPagerAdapter);
        
		mPlaygroundScreen.getViewPager().setAdapter(mWrappedAdapter);
		mViewPager = mPlaygroundScreen.getViewPager();
		// Starts on the middle position set in onApiRequestResult, not on 0; no smooth scroll, as the pager holds no page views yet.
		mPlaygroundScreen.getViewPager().setCurrentItem(mPageVector.getStartingPosition(), false);
		
        if (mPagerAdapter != null) {
        	Log.i(TAG,"    NotifyingDataSetChanged");
        	mPagerAdapter.notifyDataSetChanged();
        }
        
        // Set a listener for notification of Pager animation starting and stopping
        mPlaygroundScreen.getViewPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
		
			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
			}
		
			// Only the idle state matters: both static pager flags are reset, which re-enables
			// onShowNext and onShowPrevious.
			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					mPagerAnimationInProgress = false;
					mPagerFinishedDelegateHasBeenCalled = false;
			    	if (mPlaygroundScreen != null && mPlaygroundScreen.getViewPager() != null) {
						mPlaygroundScreen.getViewPager().getCurrentItem();
			    	} else {
			    		Log.e(TAG,"ERROR -- no view pager set");
			    	}
					break;
		
				default:
					break;
				}
			}
        });
        
        // Clears the launch guard so that item taps are taken again once the pager is ready.
        mLaunchingActivity = false;
	}

	/**
	 * Pager delegate callback that plays the carousel sound after each pager update.
	 */
	@Override
	public void onFinishUpdate() {
		Sounds.soundFX_carousel();
	}

}

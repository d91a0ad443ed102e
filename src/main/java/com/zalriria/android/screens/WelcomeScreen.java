/*
 * Builds and drives a full-screen welcome view: it inflates a layout, sizes a nested shadow,
 * container and web view from the display, and provides a progress bar and a spinner. The
 * constructor calls initialize(), which sizes everything; show and hide calls are posted to
 * mHandler, which is bound to the constructing thread. loadMessage() reconfigures the web view,
 * shows a placeholder page, starts a background watcher and then loads the URL. The watcher calls
 * the delegate's onCancel() if no page progress or alert arrives in time. JavaScript alerts from
 * the page are the way back: they map to delegate callbacks or to launching a worker activity.
 * Bitmaps registered and protected with BitmapManager during setup are undone in release().
 */
package com.zalriria.android.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.zalriria.ResourceFetcher;
import android.zalriria.SDKConfig;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.playground.PlaygroundIdentityWrangler;
import com.zalriria.android.monsters.web.WebActivity;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.welcome.WelcomeScreenDelegate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public class WelcomeScreen {

	/**
	 * Built per instance from the runtime class, so a subclass logs under its own short name.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
	/**
	 * Static switch for URL and alert logging; showAllDebug below is the per-instance switch for
	 * the more verbose logging.
	 */
	public static boolean DEBUG = false;

	private Context mContext 		= null;
	private Preferences mPrefs 		= null;
	@SuppressWarnings("unused")
	private BackButton mBackButton 	= null;

	public RelativeLayout mFrame 	= null;
	/**
	 * Used in pixels, both as the bar's layout height and as its minimum height.
	 */
	public static int PROGRESS_BAR_HEIGHT	= 5;
	public ProgressBar mProgressBar = null;
	public static int CIRCLE_HEIGHT = 100;
	public ProgressBar mCircle = null;
	public String mVersion 		 		= null;
	public TextView mVersionView 		= null;	
	public WebView mWebView 			= null;

	public RelativeLayout mWebContainer = null;
	public RelativeLayout mWebShadow = null;

	private Bitmap mBackgroundBitmap 	= null;
	private Bitmap mDropShadBitmap	 	= null;

	public int mScreenHeight 			= 0;
	public int mScreenWidth 			= 0;
	public Handler mHandler 			= null;
	public WelcomeScreenDelegate mDelegate = null;
	
	/**
	 * Holds the last value given to the bar, so incrementProgress() can step from it.
	 */
	public int mCurrentProgress = 0;
	/**
	 * Volatile because web view callbacks set it and the watcher thread reads it.
	 */
	public volatile boolean webviewIsActive = false;
	private volatile int mLastProgress = 0;
	public boolean showAllDebug = false;

	/**
	 * The context must be an Activity, since initialize() casts it. The no-argument Handler binds
	 * to the calling thread's Looper, so all posted visibility changes run on that thread.
	 */
	public WelcomeScreen (Context context) {

		mContext = context;

		mPrefs = new Preferences(mContext);
		if (mPrefs == null) {
			Log.e(TAG, "Cannot create prefs");
		}
		else {
			mHandler = new Handler();
			initialize();
		}
	}

	public void setDelegate(WelcomeScreenDelegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Stops at the first failing setup step and returns false; later steps are skipped.
	 */
	public boolean initialize() {
		boolean ok = true;

		Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
		// Above SDK 12 uses getSize(); older versions read the width and height separately.
		if (SDKConfig.sdkVersion() > 12 ) {
			display.getSize(size);
		}
		else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		
		// Height takes the shorter side and width the longer, so sizes are landscape whatever the
		// current orientation; a 800x1280 display gives height 800 and width 1280.
		mScreenHeight = (size.x < size.y) ? size.x : size.y;
		mScreenWidth  = (size.x > size.y) ? size.x : size.y;

		if (!setupFrame()) {
			Log.e(TAG, "Error setting up the welcome screen frame");
			ok = false;
		}
		else if (!setupProgressBar()) {
			Log.e(TAG, "Error setting up the progress bar");
			ok = false;
		}
		else if (!setupProgressCircle()) {
			Log.e(TAG, "Error setting up the Progress Circle");
			ok = false;
		}
		else {

			// These are posted to mHandler, so they take effect after initialize() returns.
			hideProgress();
			hideCircle();

			// Setup the version number, if this is neither Dr. Launch (344) nor Mowgli (345)
			PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mContext, mPrefs);
			// The version label is set up only for version codes other than these two.
			if ( ( mPIW.versionCodeHelper() != 344)
			&&	 ( mPIW.versionCodeHelper() != 345) ) {
				if (!setupVersionView()) {
					Log.e(TAG, "Error setting up the Version Number");
					ok = false;
				}
			}
		}

		return ok;
	}

	private boolean setupFrame() {

		// Inflated with no parent, so the caller must attach mFrame to a window or view.
		mFrame = (RelativeLayout) ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.interstitial, null);

		if (showAllDebug) {
			Log.i(TAG, "Context is [" + mContext + "]");
		}
		
		ResourceFetcher fetcher = new ResourceFetcher(mContext);

		// Which background are we using?
		BitmapDrawable bmd;
		PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mContext, mPrefs);
		if (mPIW.versionCodeHelper() == 344) {
			// Dr. Launch
			bmd = (BitmapDrawable)fetcher.getResourceDrawable(R.drawable.background_dr_launch, 2);
		}
		else if (mPIW.versionCodeHelper() == 345) {
			// Mowgli
			bmd = (BitmapDrawable)fetcher.getResourceDrawable(R.drawable.background_mowgli_launch, 2);
		}
		else {
			// Default Rainbow
			bmd = (BitmapDrawable)fetcher.getResourceDrawable(R.drawable.background_rainbow, 4);
		}

		// If no drawable came back, the frame's background is set to null below.
		if (bmd != null) {
			mBackgroundBitmap = bmd.getBitmap();
			if (mBackgroundBitmap != null) {
				// Register bitmap with the Bitmap Manager
				BitmapManager.registerBitmap("interstitial_background", mBackgroundBitmap);
				BitmapManager.protectBitmap(mBackgroundBitmap);
			}
			else {
				Log.e(TAG, "Cannot extract bitmap from interstitial background");
			}
		}
		mFrame.setBackgroundDrawable(bmd);

		// Fixup the drop shadow
		ImageView mImageView = (ImageView) mFrame.findViewById(R.id.inter_shadow_img);
		// The shadow image gets its own registered bitmap, which release() undoes in the same way.
		if (mImageView != null) {
			bmd = (BitmapDrawable)fetcher.getResourceDrawable(R.drawable.drop_shad_lite, 4);
			if (bmd != null) {
				mDropShadBitmap = bmd.getBitmap();
				if (mDropShadBitmap != null) {
					// Register bitmap with the Bitmap Manager
					BitmapManager.registerBitmap("interstitial_drop_shadow", mDropShadBitmap);
					BitmapManager.protectBitmap(mDropShadBitmap);
				}
				else {
					Log.e(TAG, "Cannot extract bitmap from interstitial drop shadow");
				}
			}
			mImageView.setBackgroundDrawable(bmd);
		}

		// Fixup the view borders

		// Shadow

		mWebShadow = (RelativeLayout) mFrame.findViewById(R.id.inter_message_box_shadow);

		// Each layer is inset from the screen by a fixed amount plus twice the padding: shadow 20,
		// container 40, web view 80, shadow image 40. With height 800 and padding 10 that gives
		// 760, 740, 700 and 740. The cast applies before the doubling, so a padding of 10.5 counts
		// as 20.
		ViewGroup.LayoutParams params = mWebShadow.getLayoutParams();
		params.height = mScreenHeight - 20 - (int) ((Activity) mContext).getResources().getDimension(R.dimen.interstitialPadding) * 2;
		params.width = mScreenWidth - 20 - (int) ((Activity) mContext).getResources().getDimension(R.dimen.interstitialPadding) * 2;

		// Container

		mWebContainer = (RelativeLayout) mFrame.findViewById(R.id.inter_message_box_container);

		params = mWebContainer.getLayoutParams();

		params.height = mScreenHeight - 40 - (int) ((Activity) mContext).getResources().getDimension(R.dimen.interstitialPadding) * 2;
		params.width = mScreenWidth - 40 - (int) ((Activity) mContext).getResources().getDimension(R.dimen.interstitialPadding) * 2;

		// Insets

		mWebView =  (WebView) mFrame.findViewById(R.id.interstitial_messageBox);

		params = mWebView.getLayoutParams();

		params.height = mScreenHeight - 80 - (int) ((Activity) mContext).getResources().getDimension(R.dimen.interstitialPadding) * 2;
		params.width = mScreenWidth - 80 - (int) ((Activity) mContext).getResources().getDimension(R.dimen.interstitialPadding) * 2;

		ImageView shadow = (ImageView) mFrame.findViewById(R.id.inter_shadow_img);

		params = shadow.getLayoutParams();
		params.height = mScreenHeight - 40 - (int) ((Activity) mContext).getResources().getDimension(R.dimen.interstitialPadding) * 2;
		params.width = mScreenWidth - 40 - (int) ((Activity) mContext).getResources().getDimension(R.dimen.interstitialPadding) * 2;

		// Always true; failures are only logged or thrown.
		return true;
	}

	/**
	 * Runs before every load, so settings are reapplied and history, form data and cache are
	 * cleared each time. Returns false only when mWebView is null.
	 */
	private boolean setupWebViewBits() {

		boolean ok = false;

		if (mWebView == null) {
			Log.e(TAG, "WebView is NULL, need to setup the Frame first");
		}
		else {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginState(PluginState.OFF);
			mWebView.setVisibility(View.VISIBLE);

			mWebView.getSettings().setDefaultZoom(ZoomDensity.FAR); // FAR, MEDIUM, CLOSE

			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.getSettings().setAppCacheEnabled(false);
			// No cache is used for loads, and clearCache(true) below also removes disk files.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);

			mWebView.clearHistory();
			mWebView.clearFormData();
			mWebView.clearCache(true);

			mWebView.getSettings().setAllowFileAccess(true);
			// resumeTimers() applies to all web views in the process, not only this one.
			mWebView.resumeTimers();

			String userAgentString = "Mozilla/5.0 (Linux; U; Android 4.0.3; en-us; TABEO Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
			mWebView.getSettings().setUserAgentString(userAgentString);

			// Setup the browser 'client'
			MyWebChromeClient chrome = new MyWebChromeClient();
			mWebView.setWebChromeClient(chrome);

			MyWebViewClient wvc = new MyWebViewClient();
			mWebView.setWebViewClient(wvc);

			// Left invisible here; onPageFinished() makes it visible once a page is loaded.
			mWebView.setVisibility(View.INVISIBLE);

			ok = true;

		}

		return ok;
	}

	private boolean setupProgressBar() {

		boolean ok = true;

		mProgressBar = (ProgressBar) mFrame.findViewById(R.id.interstitial_progressBar);
		if (mProgressBar == null) {
			Log.e(TAG, "Cannot locate progress bar");
			ok = false;
		}
		else {

			// These parameters replace the layout's own, pinning the bar to the top with 100-pixel
			// side margins.
			RelativeLayout.LayoutParams param = new  RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PROGRESS_BAR_HEIGHT);
			param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.setMargins(100, 5, 100, 5);

			mProgressBar.setPadding(0, 0, 0, 0);
			mProgressBar.setMinimumHeight(PROGRESS_BAR_HEIGHT);
			mProgressBar.setLayoutParams(param);
			mProgressBar.setIndeterminate(false);

			// Setup the progress bar  
			float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };

			ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
			String MyColor = "#FF00FF";  // Magenta
			pgDrawable.getPaint().setColor(Color.parseColor(MyColor));
			// Clipping horizontally from the left makes the coloured fill grow left to right as
			// progress rises towards the maximum.
			ClipDrawable progress = new ClipDrawable(pgDrawable,Gravity.LEFT, ClipDrawable.HORIZONTAL);
			mProgressBar.setProgressDrawable(progress);
			mProgressBar.setBackgroundDrawable(mContext.getResources().getDrawable(android.R.drawable.progress_horizontal));	
			
		}

		return ok;
	}

	/**
	 * Does nothing if the bar or the handler is missing; hideProgress(), showCircle() and
	 * hideCircle() follow the same pattern.
	 */
	public void showProgress() {

		if (mProgressBar != null) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
						mProgressBar.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	public void hideProgress() {
		if (mProgressBar != null) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	private boolean setupProgressCircle() {
		
		boolean ok = true;

		mCircle = (ProgressBar) mFrame.findViewById(R.id.interstitial_progressCircle);
		if (mCircle == null) {
			Log.e(TAG, "Cannot locate progress bar");
			ok = false;
		}
		else {
			mCircle.setIndeterminate(false);
		}

		return ok;
	}

	public void showCircle() {

		if (mCircle != null) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
						mCircle.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	public void hideCircle() {
		if (mCircle != null) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
						mCircle.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * Always returns true; a missing frame or label is only logged. The label reads as the version
	 * name followed by the code in parentheses.
	 */
	private boolean setupVersionView() {

		if (mFrame != null) {
			mVersionView = (TextView) mFrame.findViewById(R.id.interstitial_loginVersionDetails);
			if (mVersionView != null) {
				mVersionView.setText(mPrefs.versionName() + " (" + mPrefs.versionCode() + ")");
			}
			else {
				Log.e(TAG, "Cannot locate version on screen");
			}
		}
		else {
			Log.e(TAG, "Cannot locate the login screen layout");
		}

		return true;
	}

	public TextView getVersion() {
		return mVersionView;
	}

	public void setVersion(String version) {
		if (mVersionView != null) {
			mVersionView.setText(version);
		}
	}

	/**
	 * Unlike the show and hide methods, these progress setters act directly rather than through
	 * mHandler.
	 */
	public void setTotalBytesExpected(int total) {
		if (mProgressBar != null) {
			mProgressBar.setMax(total);
		}
	}

	public void updateProgress(int progress) {
		if (mProgressBar != null) {
			mCurrentProgress = progress;
			mProgressBar.setProgress(progress);
		}
	}
	
	/**
	 * Steps from the last stored value; after updateProgress(40), two increments give 42.
	 */
	public void incrementProgress() {
	    if (mProgressBar != null) {
	    	mCurrentProgress++;
	    	mProgressBar.setProgress(mCurrentProgress);
	    }
	}

	/**
	 * The work is posted to mHandler. There it shows the spinner, reconfigures the web view, shows
	 * the placeholder page, starts a 6-second watcher and then loads the URL.
	 */
	public void loadMessage(final String url) {

		if (url == null) {
			Log.e(TAG, "URL cannot be null");
		}
		else if (mWebView == null) {
			Log.e(TAG, "WebView is null, cannot load message");
		}
		else {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
						if (DEBUG) Log.i(TAG, " . . .  Loading url [" + url + "]");
						
						mCircle.setVisibility(View.VISIBLE);

						if (!setupWebViewBits()) {
							Log.e(TAG, "Error setting up the webview in the welcome screen");
						}
						else {
							setNetworkFailureTimer(6);
							// Replaces the placeholder page that setNetworkFailureTimer() just
							// loaded.
							mWebView.loadUrl(url);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Placeholder page shown while the real message loads.
	 */
	private void showWaitingForNagScreenMessage() {

		String data = "<html>";
		data 		+= "<body>";
		data 		+= "<div style=\"text-align:center;margin-top:100px;\">";
		data 		+= "<h2>Detecting the network, please stand by . . . </h2>";
		data		+= "<div>";
		data 		+= "</body>";
		data 		+= "</html>";

		mWebView.loadData(data, "text/html", "utf-8");
	}

	/**
	 * The URL is read from a string resource; the three views are shown before the load is posted.
	 */
	public void showMessageBox() {
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
		if (mWebContainer != null) {
			mWebContainer.setVisibility(View.VISIBLE);
		}
		if (mWebShadow != null) {
			mWebShadow.setVisibility(View.VISIBLE);
		}

		loadMessage(mContext.getResources().getString(R.string.nagMessage_00));
	}

	public void showPromoBox (int screenCount) {
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
		if (mWebContainer != null) {
			mWebContainer.setVisibility(View.VISIBLE);
		}
		if (mWebShadow != null) {
			mWebShadow.setVisibility(View.VISIBLE);
		}

		// The count is appended as given, so a count of 3 adds "?count=3" directly after the
		// resource's URL.
		loadMessage(mContext.getResources().getString(R.string.promoMessage_00) + "?count=" + screenCount);
	}

	/**
	 * Hides the views at once rather than through mHandler.
	 */
	public void hideMessageBox() {
		if (mWebView != null) {
			mWebView.setVisibility(View.GONE);
		}
		if (mWebContainer != null) {
			mWebContainer.setVisibility(View.GONE);
		}
		if (mWebShadow != null) {
			mWebShadow.setVisibility(View.GONE);
		}

	}

	/**
	 * Hides the interstitial_back container; setBackgroundToRainbow() shows it again.
	 */
	public void setBackgroundToBlack() {
		RelativeLayout mContainer = (RelativeLayout) mFrame.findViewById(R.id.interstitial_back);
		if (mContainer != null) {
			mContainer.setVisibility(View.GONE);
		}
	}

	public void setBackgroundToRainbow() {
		RelativeLayout mContainer = (RelativeLayout) mFrame.findViewById(R.id.interstitial_back);
		if (mContainer != null) {
			mContainer.setVisibility(View.VISIBLE);
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {

		/**
		 * Each progress report marks the web view active for the watcher and records the value;
		 * the spinner shows until progress reaches 100.
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {

			if (showAllDebug) {
				Log.e(TAG, " -------------> Progress Changed . . . . [" + progress + "]");
			}
			webviewIsActive = true;
			mLastProgress = progress;

			if (progress == 100) {
				hideCircle();
			}
			else {
				showCircle();
			}
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.e(TAG, "[Console] [" + cm.lineNumber() + "] [" + cm.message() + "]");
			return true;
		}

		@Override
		synchronized public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

			super.onJsAlert(view, url, message, result);

			if (DEBUG) Log.i(TAG, "JS ALERT [" + url + "]  [" + message + "]");

			webviewIsActive = true;

			hideCircle();

			if (message != null) {
				if (message.equalsIgnoreCase("confirm")) {
					result.confirm();
					if (mDelegate != null) {
						mDelegate.onRegister();
					}
				}
				else if (StringUtils.containsIgnoreCase(message,"Confirm url:")){

					// The link runs from after the first single quote to before the last
					// character, so "Confirm url:'site/page'" yields "site/page". Without a quote,
					// indexOf gives -1 and the link is the whole message minus its last character.
					int start_index = message.indexOf("'");

					if (DEBUG) Log.e(TAG, "Start Index [" + start_index + "]");

					String link = message.substring(start_index + 1, (message.length() - 1));

					if (DEBUG) Log.e(TAG, "URL [" + link + "]");
					
					if ( (link.startsWith("http://")) || (link.startsWith("https://")) ) {
						// OK
					}
					else {
						link = "http://" + link;
					}

					// Launch the WorkerActivity with the confirmed link
					
					WebActivity.domainLockedNavigation = false;
					// The static flag on WebActivity is cleared before the worker activity is
					// launched with this link.
					WorkerActivityLauncher wal = new WorkerActivityLauncher(mContext);
					wal.setTargetUrl(link);
					wal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_WEBSITE);

					// Set the Playa State Preference
					mPrefs.playaState(1);

					// The alert is cancelled and the delegate told to cancel, as in the plain
					// "cancel" case.
					result.cancel();
					if (mDelegate != null) {
						mDelegate.onCancel();
					}
				}
				else if (message.equalsIgnoreCase("cancel")) {
					result.cancel();
					if (mDelegate != null) {
						mDelegate.onCancel();
					}
				}
				else {
					// Any other alert text is confirmed without a delegate callback.
					result.confirm();
				}
			}

			return true;
		}
	}

	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Show the webview on the main thread, ahead of other queued work
			mHandler.postAtFrontOfQueue(new Runnable() {
				public void run() {
					// Show the webview
					mWebView.setVisibility(View.VISIBLE);
				}
			});
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if ( ( mPrefs.networkSpeed() != null ) && ( !mPrefs.networkSpeed().equalsIgnoreCase("none") ) ) {
				Log.d(TAG, "*** Error [" + description + "] [" + failingUrl + "]");
				Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
			}
			else {
				Log.d(TAG, "*** No Network Access Detected ");
				Toast toast = Toast.makeText(mContext, "Loading Playground without Network Connection", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	/**
	 * Synchronized, and the bitmaps are nulled after recycling, so a second call does nothing
	 * more.
	 */
	public synchronized void release() {

		if (showAllDebug) 
			Log.v(TAG, "Releasing");

		// A released screen's watcher no longer calls back
		mDelegate = null;

		if (mBackgroundBitmap != null) {
			if (showAllDebug) Log.v(TAG, "    Releasing Background for Welcome Screen");
			// The frame's background becomes a plain colour so it no longer draws the bitmap about
			// to be recycled.
			mFrame.setBackgroundColor(Color.BLACK);
			BitmapManager.unProtectBitmap(mBackgroundBitmap);
			BitmapManager.recycleBitmap(mBackgroundBitmap);
			mBackgroundBitmap = null;
		}

		if (mDropShadBitmap != null) {
			if (showAllDebug) Log.v(TAG, "    Releasing Drop Shadow for Welcome Screen");
			BitmapManager.unProtectBitmap(mDropShadBitmap);
			BitmapManager.recycleBitmap(mDropShadBitmap);
			mDropShadBitmap = null;
		}

		if (showAllDebug) 
			Log.v(TAG, "Release Complete");
	}
	
	/**
	 * setNetworkFailureTimer()
	 * 
	 * Shows a waiting message and starts a watcher thread; if the webview
	 * shows no activity within the given number of seconds, the delegate's
	 * onCancel() is called on the main thread.
	 **/
	public void setNetworkFailureTimer(final int seconds) {	

		// The placeholder is shown first, and mLastProgress is reset to 0 so the watcher does not
		// see a value from a previous load.
		showWaitingForNagScreenMessage();
		mLastProgress = 0;

		// Start the cancel timer
		Runnable job = new Runnable() {

			public void run() {

				// The thread is renamed with its id so each watcher can be told apart in thread
				// listings.
				Thread.currentThread().setName("PromoScreenWatcher-" + Thread.currentThread().getId());

				try {
					Thread.currentThread();
					// An interrupted sleep is ignored and the watcher simply carries on.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				// After half a second, a load not yet at 100 clears the activity flag. From then
				// on, only a later progress report or alert can keep the delegate from being
				// cancelled.
				if (mLastProgress < 100) {
					webviewIsActive = false;
				}

				try {
					Thread.currentThread();
					// With seconds at 6, the check below runs about 6.5 seconds after the watcher
					// starts.
					Thread.sleep(seconds * 1000);
				} catch (InterruptedException e) {
				}

				if (!webviewIsActive) {

					Log.e(TAG, "WebView timed out . . . ");

					// signal the main thread
					mHandler.postAtFrontOfQueue(new Runnable () {
						public void run() {
							if (mDelegate != null) {
								Log.e(TAG, "  Proceeding with launch");
								mDelegate.onCancel();
							}
						}
					});

				}
			}
		};

		execute(job);

	}

	/**
	 * Creates a new single-thread executor for each call; shutdown() lets the submitted job
	 * finish, after which the thread ends. Returns true once the job is submitted.
	 */
	public boolean execute (Runnable command) {

		boolean ok = true;

		ExecutorService executor = Executors.newSingleThreadExecutor();
		if (executor == null) {
			ok = false;
		}
		else {
			executor.submit(command);
			executor.shutdown();
		}

		return ok;
	}

}

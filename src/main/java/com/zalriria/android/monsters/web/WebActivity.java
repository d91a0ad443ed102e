/*
 * Hosts a full-screen WebView opened with a URL extra and, when the domain lock is on, restricts
 * link navigation to the starting page's domain plus fixed allowances. onCreate builds the view,
 * installs the chrome and page clients, derives mDomain from the URL through extractDomain, then
 * loads the page. The page client's shouldOverrideUrlLoading checks each link through validUrl,
 * which relies on hostInDomain, hostHasName and relatedDomains. On the first finished page,
 * contentFilterForWebView may resize the view and WebContentFilter may supply script to run.
 * onPause and onBackButton tear down the view and set result 1003.
 */
package com.zalriria.android.monsters.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.zalriria.SDKConfig;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.commons.lang.ClassUtils;

public class WebActivity extends Activity implements BackButtonDelegate {

	private Context mContext;
	public Bundle extras;
	public RelativeLayout mContainer;
	public WebView mWebView;
	/**
	 * Created in onCreate and asked in onPageFinished for a javascript: URL to run on the first
	 * loaded page.
	 */
	public WebContentFilter mFilter = null;
	public static boolean DEBUG = false;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	/**
	 * Static, so shared by every instance; onCreate reads it to decide whether to record mDomain,
	 * then resets it to true once setup ends.
	 */
	public static boolean domainLockedNavigation = true;
	/**
	 * Host of the launch URL, or of the URL wrapped in a fetch_page query. It is null when the
	 * lock was off at launch or the URL was malformed, and in that case validUrl accepts every
	 * link.
	 */
	public String mDomain = null;
	public int windowWidth = 0;
	public int windowHeight = 0;
	private BackButton mBackButton = null;
	private boolean injectionComplete = false;
	/**
	 * Starts true and is cleared only by onPause when the activity is finishing; read and written
	 * through the two webPageActive methods.
	 */
	private boolean mWebPageActive = true;
	/**
	 * Cleared by the first onPageFinished, so layout resizing and script injection happen once per
	 * activity, for the first page that finishes, not for later navigations.
	 */
	private boolean reloadPage = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "ON Create");
		mContext = this;

		mFilter = new WebContentFilter(mContext);

		// Everything below needs the launch extras: the "URL" extra supplies both the page to load
		// and the domain lock. Without extras the activity shows a message and finishes.
		extras = this.getIntent().getExtras();
		if (extras != null) {
			Toast.makeText(mContext, this.getString(R.string._progress_phrase_104), Toast.LENGTH_SHORT).show();

			// Cookies are accepted, but session cookies left from earlier sessions are removed;
			// the sync pushes that change to storage.
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeSessionCookie();
			cookieSyncManager.sync();

			// Window features must be requested before setContentView, which only runs near the
			// end of this block.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			new SDKConfig(this);
			// Display.getSize needs API level 13; older levels fall back to the deprecated width
			// and height getters.
			if (SDKConfig.sdkVersion() > 12) {
				Point size = new Point();
				getWindowManager().getDefaultDisplay().getSize(size);
				windowWidth = size.x;
				windowHeight = size.y;
			} else {
				windowWidth = getWindowManager().getDefaultDisplay().getWidth();
				windowHeight = getWindowManager().getDefaultDisplay().getHeight();
			}

			getWindow().setLayout(windowWidth, windowHeight);
			mContainer = new RelativeLayout(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mContainer.setLayoutParams(params);
			// The WebView fills the container with zero margins; contentFilterForWebView may later
			// replace these layout params.
			mWebView = new WebView(this);
			mContainer.addView(mWebView);
			RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			childParams.setMargins(0, 0, 0, 0);
			mWebView.setLayoutParams(childParams);

			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setDatabaseEnabled(true);
			mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);

			// The database directory under the cache path is created first, so the WebView is
			// given a folder that exists.
			CacheFilePath cfp = new CacheFilePath(this);
			String databasePath = cfp.getFullPath() + "/database";
			File aDir = new File(databasePath);
			if (!aDir.exists()) {
				aDir.mkdirs();
			}
			mWebView.getSettings().setDatabasePath(databasePath);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			mWebView.setBackgroundColor(Color.DKGRAY);
			mWebView.setVisibility(View.VISIBLE);

			mWebView.getSettings().setLoadsImagesAutomatically(true);
			// disable webview zoom and zoom controls
			mWebView.getSettings().setSupportZoom(false);
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.setId(1);
			// No-cache mode makes every load go to the network.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			mWebView.getSettings().setLoadWithOverviewMode(false);
			mWebView.getSettings().setUseWideViewPort(false);
			
			// This fixed user agent applies to every page unless contentFilterForWebView swaps it
			// for a desktop one on a matching URL.
			String mUserAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; en-us; GT-P3113 Build/" + Build.VERSION.CODENAME + ") AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
			mWebView.getSettings().setUserAgentString(mUserAgent);

			mWebView.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					if (DEBUG)
						Log.d(TAG, "Did me an alert [" + message + "]");
					// Dismiss the alert automatically
					super.onJsAlert(view, url, message, result);
					// Confirming releases the page script blocked on alert(), and returning true
					// tells the WebView the alert was handled.
					if (result != null)
						result.confirm();

					return true;
				}

				@Override
				public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
					// Any database that exceeds its quota gets 5 * 1024 * 1024 = 5,242,880 bytes,
					// whatever size was estimated.
					quotaUpdater.updateQuota(5 * 1024 * 1024); // Raise the quota to 5 MB
				}

				@Override
				public void onProgressChanged(WebView view, int progress) {
					if (DEBUG)
						Log.e(TAG, " -------------> Progress Changed . . . . [" + progress + "]");
				}
				
				@Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    if (DEBUG)
                    	Log.e(TAG, "Console: [" + cm.message() + "]");
					// Returning true marks console messages as handled, so the WebView does not
					// log them itself.
					return true;
                }

			});

			mWebView.setWebViewClient(new CustomWebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					if (DEBUG)
						Log.i(TAG, " ---------------> Page Loaded [" + url + "] . . . thread [" + Thread.currentThread().getName() + "]");

					// Only the first finished page passes this check.
					if (reloadPage) {
						DisplayMetrics dm = new DisplayMetrics();
						((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
						
						// A null result keeps the current layout params.
						RelativeLayout.LayoutParams parms = contentFilterForWebView(url);
						if (parms != null)
							mWebView.setLayoutParams(parms);

						if (DEBUG)
							Log.d(TAG, "*****URL = " + url);
						// A non-null script is a javascript: URL, so loading it runs the code in
						// the current page.
						String injection = mFilter.jsInjection(url);
						if (injection != null) {
							mWebView.loadUrl(injection);
						}

						reloadPage = false;
					}
				}
				
				@Override
				public void onScaleChanged (WebView v, float oldScale, float newScale) {
					Log.d(TAG, "Scale Changed old ["+oldScale+"]  new ["+newScale+"]");
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.d(TAG, "*** Error [" + description + "] [" + failingUrl + "]");
					Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
					mWebView.setVisibility(View.VISIBLE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = false;
					if (DEBUG)
						Log.d(TAG, "====> Navigating to a new URL [" + url + "]");
					// With the lock on, every URL is consumed here: it is loaded only when
					// validUrl accepts it against mDomain; otherwise a toast is shown and
					// navigation is dropped.
					if (domainLockedNavigation) {
						boolean validRedirect = validUrl(mDomain, url);
						if (validRedirect) {
							mWebView.loadUrl(url);
							if (DEBUG)
								Log.d(TAG, "     Loading ==> [" + url + "]  valid redirect " + validRedirect);
						} else {
							Toast.makeText(mContext, getString(R.string._error_phrase_603), Toast.LENGTH_SHORT).show();
						}
						result = true;
					} else {
						// With the lock off, the URL is loaded directly and false is returned to
						// the WebView.
						mWebView.loadUrl(url);
						if (DEBUG)
							Log.d(TAG, "mWebView.loadUrl   ====  Loading ==> [" + url + "]");
					}
					return result;
				}
			}); /* WebView Client */

			// mDomain is fixed from the launch URL before the first load, so links on that page
			// are judged against it.
			if (domainLockedNavigation) {
				mDomain = extractDomain(extras.getString("URL"));
			}

			if (DEBUG)
				Log.d(TAG, "Loading page [" + extras.getString("URL") + "]  domain [" + mDomain + "]");
			mWebView.loadUrl(extras.getString("URL"));
			
			// The container becomes the content view only after the WebView is configured and
			// loading.
			setContentView(mContainer);

			// The back button gets this activity as its delegate, so its callback reaches
			// onBackButton.
			mBackButton = new BackButton(this);
			mBackButton.setDelegate(this);
			mBackButton.apply(mWebView);
			mWebView.setPadding(0, 0, 0, 0);
			mWebView.requestFocus(View.FOCUS_DOWN);

			// Restores the static default, so a lock turned off for this launch does not carry
			// over to the next one.
			domainLockedNavigation = true;
		} else {
			// Without extras there is no URL to show, so the activity ends at once.
			Toast.makeText(mContext, "No URL passed in to WebActivity", 1).show();
			this.finish();
		}

	}


	
	/**
	 * Chooses per-URL layout params for the WebView from the display metrics and the tag of the
	 * inflated page_size layout. URLs matching no branch, and the last branch, return null,
	 * meaning no change.
	 */
	RelativeLayout.LayoutParams contentFilterForWebView(String url) {
		DisplayMetrics dm = new DisplayMetrics();
		String coconut_beach_url = "http://m.gamesgames.com/game/en_US/Coconut+Beach";
		String diamond_digger_url = "http://m.gamesgames.com/game/en_US/Digging+Diamonds";
		String fruit_link_url = "http://m.gamesgames.com/game/en_US/Fruit+Link";
		String starfall_url = "starfall";
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Only the layout's tag is used: its text is matched against "normal-land-xhdpi" in two
		// branches.
		RelativeLayout sizer = (RelativeLayout)((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_size, null);
		String sizeStr = sizer.getTag().toString();
		Log.v(TAG, "Size string ["+sizeStr+"]");

		if (url.startsWith(coconut_beach_url)) {
			// Displays up to 1024 pixels wide keep full width and height with a 150-pixel right
			// margin; wider ones change only when the tag matches.
			if (dm.widthPixels < 1025) {
				Log.d(TAG, "Adjusting size for Coconut Beach");
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
				params.setMargins(0, 0, 150, 0);
				return params;
			}
			else if((sizeStr != null) && (sizeStr.contains("normal-land-xhdpi"))) {
				Log.d(TAG, "Adjusting size for Coconut Beach");
				// Example: a 1280 by 800 display gives a 1130 by 700 view with a 300-pixel right
				// margin.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels-150, dm.heightPixels-100);
				params.setMargins(0, 0, 300, 0);
				return params;
			}
		} else if(url.startsWith(fruit_link_url)) {
			if (dm.widthPixels < 1025) {
				Log.d(TAG, "Adjusting size for Fruit Link");
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
				params.setMargins(0, 0, 150, 0);
				return params;
			}
			else if((sizeStr != null) && (sizeStr.contains("normal-land-xhdpi"))) {
				Log.d(TAG, "Adjusting size for Fruit Link");
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels-150, dm.heightPixels-100);
				params.setMargins(0, 0, 300, 0);
				return params;
			}
		} else if(url.equalsIgnoreCase(diamond_digger_url)) {
			Log.v(TAG, "Rotating the screen");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels,dm.heightPixels);
			params.setMargins(250, 0, 250, 0);
			return params;
		} else if(url.contains(starfall_url)) {
			Log.v(TAG, "Handling Starfall");
			String mUserAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.65 Safari/537.31";
			mWebView.getSettings().setUserAgentString(mUserAgent);
		}
		return null;
	}
	
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// Teardown happens only when the activity is finishing, not on an ordinary pause; views
		// are removed before the WebView is destroyed.
		if (this.isFinishing()) {
			mWebPageActive = false;
			Log.d(TAG, " onPause -- IsFinishing() is true");
			if (mWebView != null) {
				Log.d(TAG, "onBackButton -- WebView Destroy");
				if (mContainer != null) {
					mContainer.removeAllViews();
					if (mWebView != null) {
						mWebView.destroy();
					}
				}
			}
			if (mBackButton != null) {
				Log.d(TAG, "Releasing the Back Button");
				mBackButton.release();
			}
		}
		// Result 1003 is set on every pause, finishing or not.
		this.setResult(1003);
		super.onPause();
	}

	/**
	 * A page fetched through fetch_page of the server the app talks to.
	 */
	private boolean fetchedByOurServer(String url) {
		// Matches, as a prefix, only the fetch_page path under the base URL currently active in
		// Preferences.
		return url.startsWith(new Preferences(this).activeBaseUrl() + "/fetch_page");
	}

	/**
	 * Returns the host of the URL, or of the URL-decoded value after "fetch_page?url=" when the
	 * URL comes from the portal or our server. Example: base +
	 * "/fetch_page?url=http%3A%2F%2Fa.example%2Fp" yields "a.example". A malformed target yields
	 * null.
	 */
	public String extractDomain(String url) {
		String domain = null;
		String target = url;
		if ((url.contains("games-portal.example") || fetchedByOurServer(url)) && url.contains("fetch_page?url=")) {
			target = URLDecoder.decode(url.substring(url.indexOf("fetch_page?url=") + "fetch_page?url=".length()));
		}
		try {
			if (DEBUG)
				Log.d(TAG, "  Target is [" + target + "]");
			URL newUrl = new URL(target);
			if (newUrl != null) {
				domain = newUrl.getHost();
			}
		} catch (MalformedURLException e) {
			if (DEBUG)
				Log.d(TAG, this.getString(R.string._error_phrase_602) + "[" + url + "]");
			e.printStackTrace();
		}
		return domain;
	}

	/**
	 * Returns true for any URL when ourDomain is null. Otherwise it accepts, in this order: portal
	 * or fetch_page URLs containing "fetch", hosts whose second-to-last label is whitelisted, the
	 * one related-domain pair, and hosts equal to or a parent of ourDomain. A malformed URL is
	 * rejected.
	 */
	public boolean validUrl(String ourDomain, String url) {
		boolean valid = true;
		String[] white_list = { "flinklearningflash", "starfall" };
		if (ourDomain != null) {
			try {
				if (DEBUG)
					Log.d(TAG, "Checking URL [" + url + "]");
				URL newUrl = new URL(url);
				if (newUrl != null) {
					String host = newUrl.getHost();
					// An empty host fails the whitelist and the dotted-host test below.
					if (host == null) {
						host = "";
					}
					if ((hostInDomain(host, "games-portal.example") || fetchedByOurServer(url)) && url.contains("fetch")) {
						return valid;
					}
					for (int i = 0; i < white_list.length; i++) {
						if (hostHasName(host, white_list[i])) {
							return valid;
						}
					}
					if (DEBUG)
						Log.d(TAG, "Comparing == [" + ourDomain + "]  [" + host + "]");
					// Here ourDomain is the host argument and the link's host the domain argument.
					// For ourDomain "m.site.org", a link to "site.org" passes but one to
					// "x.m.site.org" does not, and a dotless host never passes.
					if (relatedDomains(ourDomain, host) || (host.indexOf('.') > 0 && hostInDomain(ourDomain, host))) {
						valid = true;
					} else {
						valid = false;
					}
				} else {
					valid = false;
				}
			} catch (MalformedURLException e) {
				Log.d(TAG, this.getString(R.string._error_phrase_602) + "[" + extras.getString("URL") + "]");
				e.printStackTrace();
				valid = false;
			}
		}
		return valid;
	}

	private boolean hostInDomain(String host, String domain) {
		String h = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		return h.equals(d) || h.endsWith("." + d);
	}

	/**
	 * Compares the second-to-last dot label, ignoring case: "cdn.name.org" matches "name", and a
	 * single-label or empty host never matches.
	 */
	private boolean hostHasName(String host, String name) {
		String[] labels = host.toLowerCase(Locale.US).split("\\.");
		return labels.length >= 2 && labels[labels.length - 2].equals(name.toLowerCase(Locale.US));
	}

	/**
	 * Determines if the original domain is related the new (target) domain
	 */
	private boolean relatedDomains(String orig, String targ) {
		// Only one fixed pair counts as related: this base site as the original and the target
		// host below, compared case-insensitively. A null on either side gives false.
		String brickout_url = "brickout-host.example"; // The base site for Brickout
		if (orig != null && targ != null) {
			if (orig.equalsIgnoreCase(brickout_url) && targ.equalsIgnoreCase("kodogames.com")) {
				return true;
			}
			else {
				return false;
			}
		}
	
		return false;
	}
	
	/**
	 * Returns CLOSE when the URL contains either listed substring, and MEDIUM for other, null or
	 * empty URLs.
	 */
	public WebSettings.ZoomDensity getZoomFactor(String url) {
		WebSettings.ZoomDensity ret = WebSettings.ZoomDensity.MEDIUM;
		if ((url != null) && (url.length() > 0)) {
			if (url.contains("flash-arcade.example")) {
				ret = WebSettings.ZoomDensity.CLOSE;
			}
			if (url.contains("gamesgames.com")) {
				ret = WebSettings.ZoomDensity.CLOSE;
			}
		}
		return ret;
	}

	/**
	 * Sets the same result as onPause, stops and destroys the WebView, then finishes; container
	 * views are removed before the destroy.
	 */
	@Override
	public void onBackButton() {
		setResult(1003);
		Log.v(TAG, "Finishing activity");
		if (mContainer != null) {
			mContainer.removeAllViews();
		}
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.destroy();
		}
		this.finish();
	}

	/**
	 * The getter and setter share mWebPageActive, which onPause clears when finishing.
	 */
	public boolean webPageActive() {
		if (DEBUG) {
			Log.d(TAG, "Active [" + mWebPageActive + "]");
		}
		return mWebPageActive;
	}

	public void webPageActive(boolean val) {
		mWebPageActive = val;
	}

}

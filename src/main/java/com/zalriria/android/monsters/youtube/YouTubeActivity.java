/*
 * Plays a video full-screen from a link passed in the "URL" intent extra. onCreate shows a
 * spinner, takes the video id out of the link and starts QueryYouTubeTask, which on a background
 * thread returns either an http embed URL (network preference "hiSpeed" or "medSpeed" and the
 * Flash check passes) or a stream URL chosen from the service's JSON list of formats. The task
 * hands that Uri back on the UI thread to onPostResult, which sends http URLs to launchFLV
 * (WebView) and all others to launchRTSP (VideoView). Both paths lay a full-screen transparent
 * button over the player and attach the back button on top of it.
 */
package com.zalriria.android.monsters.youtube;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.zalriria.FlashPlayerFinder;
import android.zalriria.SDKConfig;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.misc.ScreenDimensions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.TreeMap;

import org.apache.commons.lang.ClassUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeActivity extends FragmentActivity implements QueryYouTubeDelegate, BackButtonDelegate {
	/**
	 * Built per instance from the runtime class's short name, so a subclass logs under its own
	 * name.
	 */
	private             final String      TAG                      = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	/**
	 * Gates the verbose logs, which print full video and info URLs; the rest of the logging runs
	 * always.
	 */
	public static               boolean   DEBUG                    = false;
	public static       final boolean     HTTP_FLASH_ONLY          = true;

	public              Preferences       mPrefs                   = null;

	/**
	 * Lets the anonymous listeners and inner classes reach the activity; switchToVideoView casts
	 * it back to YouTubeActivity.
	 */
	public              Context           mContext                 = this;
	/**
	 * Inflated layout that holds both the WebView and the VideoView; it stays off screen behind
	 * the spinner until launchRTSP or switchToVideoView calls setContentView with it.
	 */
	public              RelativeLayout    mLayout;
	private             BackButton        mBackButton              = null;
	public              WebView           mWebView                 = null;
	public              VideoView         mVideoView               = null;
	public              RelativeLayout    mMaskLayout;

	/**
	 * Final playback Uri, set by onPostResult after any rtsp host rewrite.
	 */
	public              Uri               mLaunchUri               = null;

	/**
	 * Created on the UI thread in onCreate before the task starts, so switchToVideoView can post
	 * to the main looper from WebView callbacks.
	 */
	private             Handler           mHandler                 = null;
	/**
	 * Values of the "yt$format" field in the info JSON; highestAvailable ranks these codes from
	 * lowest to highest quality.
	 */
	public static final int               YOUTUBE_FORMAT_DEFAULT          = 1;
	public static final int               YOUTUBE_FORMAT_FLV_400x240_240p = 5;
	public static final int               YOUTUBE_FORMAT_FLV_480x270_270p = 6;
	public static final int               YOUTUBE_FORMAT_MP4_176x174_BR05 = 13;
	public static final int               YOUTUBE_FORMAT_MP4_176x174_BR2  = 17;
	public static final int               YOUTUBE_FORMAT_MP4_640x360_360p = 18;
	public static final int               YOUTUBE_FORMAT_MP4_1280x720_720p = 22;

	public              Intent            testIntent;
	public              WebViewClient     mWebViewClient;

	public              RelativeLayout    mLoadingLayout           = null;
	public              String            mProgressTextMessage     = null;
	private             ProgressBar       mProgressBar             = null;
	public              ProgressDialog    mProgressDialog          = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate . . . PARENT [" + getParent() + "]");

		mPrefs = new Preferences(this);
		Bundle extras = getIntent().getExtras();
		// Without extras there is no link to play, so the activity ends at once with result 1001.
		if(extras != null)
		{
			// requestWindowFeature has to run before any content is set, which is why it precedes
			// showLoadingPage's setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			showLoadingPage();

			LayoutInflater li  = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent and not yet shown; the spinner stays on screen while the
			// request runs.
			mLayout  = (RelativeLayout)           li.inflate(R.layout.youtube_activity, null);
			mWebView = (WebView)                  mLayout.findViewById(R.id.youtubeWebView);
			mVideoView = (VideoView)              mLayout.findViewById(R.id.youtubeVideoView);

			// The back button is attached to the layout now and attached again after each player
			// switch.
			mBackButton = new BackButton(this);
			mBackButton.setDelegate(this);
			mBackButton.apply(mLayout);

			String video_id = extras.getString("URL");
			String vid = null;
			// In the "/v/" form the id runs from after "/v/" up to the first "&" or "?", or to the
			// end. Otherwise the id runs from after the first "=" up to the next "&" or the end,
			// e.g. "...watch?v=abc" gives "abc".
			if(video_id.contains("/v/")) {
				vid = video_id.substring(video_id.indexOf("/v/") + 3).split("[&?]")[0];
			} else {
				vid = video_id.substring(video_id.indexOf("=") + 1).split("&")[0];
			}

			if(DEBUG) Log.d(TAG, "VID [" + video_id + "]  [" + vid + "]");
			if(DEBUG) Log.d(TAG, "  VidProfile QUALITY_LOW  [" + CamcorderProfile.get(CamcorderProfile.QUALITY_LOW) + "]");
			if(DEBUG) Log.d(TAG, "  VidProfile QUALITY_HIGH [" + CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH) + "]");

			// The handler must exist before makeRequest, because the page-finished callback that
			// ends up posting to it can only fire after the request completes.
			mHandler = new Handler();
			makeRequest(vid);
		} else {
			setResult(1001);
			finish();
		}
	}

	/**
	 * Shows a progress toast, then runs the query asynchronously; the result comes back through
	 * onPostResult on the UI thread.
	 */
	public void makeRequest(String video_id) {
		QueryYouTubeTask queryYT = new QueryYouTubeTask();
		queryYT.setDelegate(this);
		reportProgress(R.string._video_phrase_1006);
		queryYT.execute(new VideoId(video_id));
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "OnPause");

		// Removing and releasing the back button first means a later switchToVideoView or
		// launchRTSP call builds a fresh one.
		if(mBackButton != null) {
			Log.d(TAG, "Releasing the Back Button");
			mBackButton.remove();
			mBackButton.release();
		}

		// WebView.onPause and VideoView.onPause are looked up by reflection, so a missing method
		// is only logged. Both calls share one try, so a failure for the WebView also skips the
		// VideoView call.
		try{
			if(mWebView != null) {
				Method _webViewOnPause = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
				_webViewOnPause.invoke(mWebView, (Object[]) null);
			}

			if(mVideoView != null) {
				Method _vidViewOnPause = Class.forName("android.widget.VideoView").getMethod("onPause", (Class[]) null);
				_vidViewOnPause.invoke(mVideoView, (Object[]) null);
			}
		} catch(ClassNotFoundException cnfe) {
			Log.d(TAG, "Class Not Found Exception " + cnfe);
		} catch(NoSuchMethodException nsme) {
			Log.d(TAG, "NoSuchMethodException " + nsme);
		} catch(InvocationTargetException ite) {
			Log.d(TAG, "InvocationTargetException " + ite);
		} catch(IllegalAccessException iae) {
			Log.d(TAG, "IllegalAccessException " + iae);
		}

		// Leaving the screen ends the activity, so returning to it restarts from onCreate.
		setResult(1001);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "** onDestroy");
		Log.d(TAG, "Setting Result -- OK    Parent is [" + getParent() + "]");
		// When hosted inside a parent activity, the result is set on the parent, because that is
		// the activity whose result is delivered.
		if(getParent() == null) {
			setResult(RESULT_OK);
		}
		else {
			getParent().setResult(RESULT_OK);
		}
	}

	@Override
	public void onPostResult(Uri result) {
		// A null Uri comes from no network preference, no matching format, or any exception in the
		// task; the user only sees a toast and stays on the spinner.
		if(result == null) {
			Log.d(TAG, this.getString(R.string._video_phrase_1014));
			reportProgress(R.string._video_phrase_1014);
		} else {
			if(DEBUG) Log.d(TAG, "Query Task Completed . . . " + result.toString());

			if(result.toString().contains("rtsp://")) {
				if(result.toString().contains("rtsp://v4.cache1.c.youtube.com")) {
					mLaunchUri = result;
				} else {
					String addVal  = "rtsp://v4.cache1.c.";
					int    i       = result.toString().indexOf("youtube.com");
					String subStr  = result.toString().substring(i);
					String updatedURL = addVal + subStr;
					if(DEBUG) Log.d(TAG, "Updated URL : [" + updatedURL + "]");
					result = Uri.parse(updatedURL);
					if(DEBUG) Log.d(TAG, "Updated URI : [" + result + "]");
					mLaunchUri = result;
				}
			}
			else {
				mLaunchUri = result;
			}
			// The check looks for "http:" anywhere in the string, not only as the scheme.
			if(result.toString().contains("http:")) {
				launchFLV(result);
			} else {
				launchRTSP(result);
			}
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "Configuration Changed");
	}

	public void launchFLV(Uri source) {
		// These are constructed before the static reads of ScreenDimensions and SDKConfig below;
		// the instances themselves are not kept.
		new SDKConfig(this);
		new ScreenDimensions(this);

		mWebView.setVisibility(View.VISIBLE);   // Enabling
		mVideoView.setVisibility(View.INVISIBLE);    // Disabling

		mWebView = (WebView) mLayout.findViewById(R.id.youtubeWebView);

		// The mask fills the parent and is added after the players, so it sits above the WebView
		// and takes touches meant for the page. The back button is later applied to it, so it ends
		// up on top.
		mMaskLayout = new RelativeLayout(this);
		mMaskLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		Button mMaskButton = new Button(mContext);
		mMaskButton.setWidth(ScreenDimensions.mScreenWidth);
		mMaskButton.setHeight(ScreenDimensions.mScreenHeight);
		// The background is made fully transparent only when sdkVersion() is above 10; on older
		// versions the button keeps its default background.
		if(SDKConfig.sdkVersion() > 10) mMaskButton.getBackground().setAlpha(0);
		mMaskButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i(TAG, "Click");
					}
				}
		);
		mMaskLayout.addView(mMaskButton);
		mLayout.addView(mMaskLayout);

		if(mProgressBar != null) mProgressBar.setMax(100);

		if(SDKConfig.sdkVersion() >= 11) {
			// Drag events on the WebView are consumed by returning true; this listener API exists
			// only from SDK 11.
			mWebView.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(View arg0, DragEvent arg1) {
					Log.d(TAG, "  Dragggg");
					return true;
				}
			});
		}

		mWebView.setWebChromeClient(new WebChromeClient() {
			// Progress updates are ignored
			@Override
			public void onProgressChanged(WebView view, int progress) {
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Returning true marks each console message as handled.
				if(DEBUG) Log.i(TAG, " ** Console [" + cm + "]");
				return true;
			}
		});

		mWebViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(DEBUG) Log.d(TAG, "     Preventing URL Load ==> [" + url + "]");
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// This can fire more than once; each call re-runs switchToVideoView, which
				// replaces the back button rather than adding a second one.
				super.onPageFinished(view, url);
				switchToVideoView();
				Log.d(TAG, "Page Finished Loading");
			}
		};

		// Add Web Client so we're not replaced by the the browser
		mWebView.setWebViewClient(mWebViewClient);

		// Needed to make the Flash Player to work
		mWebView.getSettings().setPluginState(PluginState.ON);

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.getSettings().setBuiltInZoomControls(false);

		mWebView.setId(1);

		// With no cache and overview mode and wide viewport off, the page is fetched fresh each
		// time and rendered at its own scale.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setLoadWithOverviewMode(false);
		mWebView.getSettings().setUseWideViewPort(false);

		mWebView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.36 (KHTML, like Gecko) Chrome/13.0.766.0 Safari/534.36");


        if (DEBUG) Log.d(TAG, "Launching video [" + source.toString() + "]");

		// The page loads into the still-hidden layout; onPageFinished then swaps it onto the
		// screen.
		mWebView.loadUrl(source.toString());
		// The mask is set transparent after the load starts, so the video page shows through it.
		mMaskLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	public void launchRTSP(Uri source) {
		new ScreenDimensions(this);
		new SDKConfig(this);

		if(DEBUG) Log.d(TAG, "Launching RTSP [" + source.toString() + "]");

		mWebView.setVisibility(View.INVISIBLE);
		mVideoView.setVisibility(View.VISIBLE);

		// The field is looked up again from mLayout, the same layout the visibility changes above
		// acted on.
		mVideoView = (VideoView) mLayout.findViewById(R.id.youtubeVideoView);

		// The listener is set before setVideoURI so the prepared callback cannot be missed;
		// playback starts only once the stream is prepared.
		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoView.start();
				mVideoView.requestFocus();
			}
		});

		// As in launchFLV, a full-screen click-absorbing button covers the player; here it is
		// added to mLayout directly with no separate mask layout.
		Button mMaskButton = new Button(mContext);
		mMaskButton.setWidth(ScreenDimensions.mScreenWidth);
		mMaskButton.setHeight(ScreenDimensions.mScreenHeight);
		if(SDKConfig.sdkVersion() > 10) mMaskButton.getBackground().setAlpha(0);
		mMaskButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i(TAG, "Click");
					}
				}
		);

		mLayout.addView(mMaskButton);

		// The old back button is removed and a new one applied after the mask button, so it sits
		// above the mask and stays tappable.
		if(mBackButton != null) {
			mBackButton.remove();
			mBackButton.release();
		}
		mBackButton = new BackButton(this);
		mBackButton.setDelegate(this);
		mBackButton.apply(mLayout);

		// The loading spinner is replaced before setVideoURI starts preparing the stream.
		setContentView(mLayout);
		mVideoView.setVideoURI(source);
	}

	private void showLoadingPage()  {
		// This local layout shadows the mLayout field, so the field is untouched here and is
		// assigned later in onCreate.
		RelativeLayout mLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mLayout.setLayoutParams(params);

		ProgressBar mCircle = new ProgressBar(mContext);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.CENTER_IN_PARENT);

		// The spinner is fixed at 50 by 50 pixels, centered, whatever the screen density.
		params1.height = 50;
		params1.width  = 50;

		mCircle.setLayoutParams(params1);
		mCircle.setIndeterminate(true);
		mLayout.addView(mCircle);
		setContentView(mLayout);
	}

	/**
	 * The argument is a string resource id, shown as a short toast.
	 */
	public void reportProgress(int i) {
		Toast.makeText(mContext, i, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Resolves the resource id to text and shows it as a long toast.
	 */
	public void reportError(int i) {
		reportError(mContext.getString(i));
	}

	public void reportError(String s) {
		Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackButton() {
		setResult(1001);
		unBindLoadingScreen();
		finish();
	}

	// Shows the prepared layout on the UI thread and re-attaches the back button to the mask.
	public void switchToVideoView() {
		Log.i(TAG, "  Switching to video view");
		// WebView callbacks may not arrive on the main thread, so the view swap is posted to
		// mHandler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					setContentView(mLayout);

					if(mBackButton != null) {
						mBackButton.remove();
						mBackButton.release();
					}
					mBackButton = new BackButton((YouTubeActivity) mContext);
					mBackButton.setDelegate((YouTubeActivity) mContext);
					// Applied to mMaskLayout rather than mLayout, so it draws above the
					// full-screen mask button.
					mBackButton.apply(mMaskLayout);
					unBindLoadingScreen();
				}
				catch(Exception e) {
					Log.e(TAG, "   ========= EXCEPTION WHILE SWITCHING TO VIDEO");
				}
			}
		});
	}

	/**
	 * Only clears the reference; no view is removed here.
	 */
	public void unBindLoadingScreen()  {
		if(mLoadingLayout != null) {
			mLoadingLayout = null;
		}
	}

	/**
	 * Holds a video id string; being an inner class, each instance is tied to the enclosing
	 * activity.
	 */
	public abstract class YouTubeId {
		protected String mId;

		public YouTubeId(String pId) {
			mId = pId;
		}

		public String getId() {
			return mId;
		}
	}

	public class VideoId extends YouTubeId {
		public VideoId(String pId) {
			super(pId);
		}
	}

	/**
	 * Title and message pair declared as the task's progress type.
	 */
	public class ProgressUpdateInfo {
		public String   mMsg;
		public String   mTitle;

		public ProgressUpdateInfo(String pTitle, String pMsg) {
			mMsg   = pMsg;
			mTitle = pTitle;
		}
	}

	/**
	 * Runs the network and JSON work off the UI thread and delivers a Uri, or null, to the
	 * delegate.
	 */
	public class QueryYouTubeTask extends AsyncTask<VideoId, ProgressUpdateInfo, Uri> {
		/**
		 * Receives the result in onPostExecute; if never set, the result is dropped.
		 */
		QueryYouTubeDelegate    mDelegate;
		private boolean         mShowedError = false;

		public void setDelegate(QueryYouTubeDelegate aDelegate) {
			mDelegate = aDelegate;
		}


		@Override
		protected Uri doInBackground(VideoId... pParams) {
			Uri retVal = null;
			String      lUriStr  = null;
			String      lYouTubeVideoId;

			// A task cancelled before it starts returns null without touching the network.
			if(!isCancelled()) {

				try {
					boolean have_network = false;
					// Any of the three speed values counts as having a network. A null or unknown
					// value logs the message, and the task then returns null.
					if(mPrefs.networkSpeed() != null && (mPrefs.networkSpeed().equals("hiSpeed") || mPrefs.networkSpeed().equals("medSpeed")))
						have_network = true;
					else if (mPrefs.networkSpeed() != null && mPrefs.networkSpeed().equals("lowSpeed"))
						have_network = true;
					else
						Log.d(TAG, getString(R.string._video_phrase_1005));

					if (have_network) {
						// Only the first VideoId passed to execute is used.
						lYouTubeVideoId = pParams[0].getId();

						if(isCancelled()) return retVal;

						if (DEBUG) Log.d(TAG, "Requesting YouTube ID [" + lYouTubeVideoId + "]");

						Log.i(TAG, "   ** networkSpeed [" + mPrefs.networkSpeed() + "]");
						Log.i(TAG, "   ** hasFlashPlayer [" + mPrefs.hasFlashPlayer() + "]");

						// The Flash check runs again on each request and its result is stored in
						// preferences before being read on the next line.
						FlashPlayerFinder fpf = new FlashPlayerFinder(mContext);
						mPrefs.hasFlashPlayer(fpf.isFlashInstalled());

						// Returns right away, skipping the parse at the bottom; this is the only
						// way an http URL is produced here.
						if(mPrefs.networkSpeed() != null && (mPrefs.networkSpeed().equals("hiSpeed") || mPrefs.networkSpeed().equals("medSpeed")) && mPrefs.hasFlashPlayer()) {
							return Uri.parse("http://www.youtube.com/v/" + pParams[0].getId() + "?autoplay=1&version=3&controls=0&fs=0&modestbranding=1&rel=0&loop=0");
						}
						else {
							// Requests format 22, the top rank; when it is absent, the fallback in
							// getUrlVideoBasedOnFormatAndSpeed picks the best lower one.
							lUriStr = calculateYouTubeUrl("22", lYouTubeVideoId);

							if (DEBUG) Log.d(TAG, "Returned URI: [" + lUriStr + "]");
							if (isCancelled()) return retVal;
						}
					}
				} catch(Exception e) {
					// Network, parse and JSON errors all end up here, leaving lUriStr null, so the
					// task returns null.
					Log.e(getClass().getSimpleName(), "Error occurred while retrieving information from YouTube.", e);
				}
				// A null URL string yields a null Uri instead of an exception.
				if(lUriStr != null) retVal = Uri.parse(lUriStr);
			}

			return retVal;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the delegate can change views directly.
			if(mDelegate != null) {
				Log.d(TAG, "Calling onQueryYouTubeResult [" + mDelegate + "]");
				mDelegate.onPostResult(result);
			}
		}

		/**
		 * Builds the info URL from two string resources plus the id, requesting JSON for formats
		 * 1, 5, 6, 13, 17, 18 and 22. It reads the whole response body as UTF-8 and passes it on
		 * with the format string parsed to an int, for example "22" to 22. I/O errors are thrown
		 * to doInBackground.
		 */
		public String calculateYouTubeUrl(String pYouTubeFmtQuality, String pYouTubeVideoId) throws IOException, ClientProtocolException, UnsupportedEncodingException {
			HttpClient mClient = new DefaultHttpClient();

			String                      mInfoUrl;
			HttpGet                     lGetMethod;
			HttpResponse                mResp;
			String                      mInfoStr;
			ByteArrayOutputStream       mBOS;

			// Get video info
			mInfoUrl = getString(R.string.youtube_video_information_url) + pYouTubeVideoId + "?alt=json&v=2&hd&format=1,5,6,13,17,18,22&key=" + getString(R.string.youtube_key);

			// The key is replaced with "***" so it does not appear in the debug log.
			if (DEBUG) Log.d(TAG, "INFO URL [" + mInfoUrl.replace(getString(R.string.youtube_key), "***") + "]");

			lGetMethod = new HttpGet(mInfoUrl);
			mResp = mClient.execute(lGetMethod);

			if (DEBUG) Log.d(TAG, "Response [" + mResp + "]");

			mBOS = new ByteArrayOutputStream();
			mResp.getEntity().writeTo(mBOS);
			// Reading the body does not check the HTTP status, so an error page is parsed as JSON
			// and fails there.
			mInfoStr = new String(mBOS.toString("UTF-8"));

			return getUrlVideoBasedOnFormatAndSpeed(mInfoStr, Integer.parseInt(pYouTubeFmtQuality));
		}

		/**
		 * Returns the URL of the entry whose format matches exactly; otherwise the best ranked URL
		 * at or below the rank allowed for that format; otherwise null. A null input, a missing
		 * JSON key or a bad value also gives null.
		 */
		public String getUrlVideoBasedOnFormatAndSpeed(String aInfoStr, int requestedFormat)  {
			String returnVal;
			JSONObject      mJSONObj;
			JSONArray       mContentGroup;
			JSONObject      entry;

			TreeMap<Integer, String> available;

			if(aInfoStr != null) {
				try {
					mJSONObj     = new JSONObject(aInfoStr);

					// Expects the path entry, then media$group, then the media$content array; a
					// missing key throws JSONException, which is caught below.
					mContentGroup = mJSONObj.getJSONObject("entry").getJSONObject("media$group").getJSONArray("media$content");

					// The rank map is built over the same array before the exact-match scan.
					available = highestAvailable(mContentGroup);

					// The first entry with a matching format wins, even if later entries repeat
					// that format.
					for (int i = 0; i < mContentGroup.length(); i++) {    // Loop through all the provided versions
						entry = mContentGroup.getJSONObject(i);
						if (requestedFormat == entry.getInt("yt$format")) {
							returnVal = entry.getString("url");
							returnVal  = entry.getString("url");
							return returnVal;
						}
					}

					if(DEBUG) Log.d(TAG, "Format returned: [" + requestedFormat + "]");

					// Each case caps the rank search at the requested format's own rank: 6 is rank
					// 3, 18 is 4, 17 is 1, 5 is 2 and 22 is 5. For example, a request for 22 with
					// only formats 18 and 13 listed finds no exact match, misses rank 5 and
					// returns the rank 4 URL, which is format 18.
					switch(requestedFormat) {
						case 6:
							for(int i = 3; i >= 0; i--) {
								if(available.get(i) != null) {
									returnVal = available.get(i);
									return returnVal;
								}
							}
							break;
						case 18:
							for(int i = 4; i >= 0; i--) {
								if(available.get(i) != null) {
									returnVal = available.get(i);
									return returnVal;
								}
							}
							break;
						case 17:
							for(int i = 1; i >= 0; i--) {
								if(available.get(i) != null) {
									returnVal = available.get(i);
									return returnVal;
								}
							}
							break;
						case 5:
							for(int i = 2; i >= 0; i--) {
								if(available.get(i) != null) {
									returnVal = available.get(i);
									return returnVal;
								}
							}
							break;
						case 22:
							for(int i = 5; i >= 0; i--) {
								if(available.get(i) != null) {
									returnVal = available.get(i);
									return returnVal;
								}
							}
							break;
						// Any other requested format accepts only rank 0, the format 13 URL.
						default:
							if(available.get(new Integer(0)) != null) {
								returnVal = available.get(0);
								return returnVal;
							}
							break;
					}
				} catch(Exception e) {
					Log.e("Get Url Video RTSP Exception======>>", e.toString());
				}
			}
			return null;
		}

		/**
		 * Maps formats to quality ranks 0 to 5 (13, 17, 5, 6, 18, 22), so the map's integer keys
		 * sort from lowest to highest. Formats outside this set are skipped. When a format
		 * repeats, the later entry overwrites the earlier one.
		 */
		public TreeMap<Integer, String> highestAvailable(JSONArray avail) throws JSONException {
			TreeMap<Integer, String>  sorted = new TreeMap<Integer, String>();

			JSONObject entry;
			for (int i = 0; i < avail.length(); i++) {
				entry = avail.getJSONObject(i);

				if (entry.getInt("yt$format") == YOUTUBE_FORMAT_MP4_176x174_BR05) {
					sorted.put(new Integer(0), entry.getString("url"));
				} else if(entry.getInt("yt$format") == YOUTUBE_FORMAT_MP4_176x174_BR2) {
					sorted.put(new Integer(1), entry.getString("url"));
				} else if(entry.getInt("yt$format") == YOUTUBE_FORMAT_FLV_400x240_240p) {
					sorted.put(new Integer(2), entry.getString("url"));
				} else if(entry.getInt("yt$format") == YOUTUBE_FORMAT_FLV_480x270_270p) {
					sorted.put(new Integer(3), entry.getString("url"));
				} else if(entry.getInt("yt$format") == YOUTUBE_FORMAT_MP4_640x360_360p) {
					sorted.put(new Integer(4), entry.getString("url"));
				} else if (entry.getInt("yt$format") == 22) {
					sorted.put(new Integer(5), entry.getString("url"));
				}
			}
			return sorted;
		}
	}
}

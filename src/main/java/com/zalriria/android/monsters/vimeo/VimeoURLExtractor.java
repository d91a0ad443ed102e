package com.zalriria.android.monsters.vimeo;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.web.WebViewHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.ClassUtils;

/**
 * A WebView that fetches the target page as text, pulls a video url out of it and hands the result
 * to the delegate. Failures show a toast and end through stop().
 */
public class VimeoURLExtractor extends WebView implements BackButtonDelegate{

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass()); 

	public static boolean DEBUG = false;
	
	/**
	 * Share of the delegate's progress scale given to page loading. onProgressChanged maps 0-99
	 * into 0-17, and a handled JS alert reports the full 18.
	 */
	public static int UPDATE_PERCENT_LAUNCH_EXTRACTOR = 18;

	/**
	 * Static, so every instance shares the last constructed context. extractDomain's error path
	 * needs an instance to have been built first.
	 */
	static Context mContext=null;
	
	private MyWebChromeClient chrome=null;
	private MyWebViewClient wvc=null;
	private BackButton mBackButton=null;
	
	private boolean injectionComplete = false;
	private String mDomain = null;
	
	// Url of the video to cache
	public String targetUrl = null;

	// Url of the final extracted video
	public String targetUrlWithSig = null;

	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	
	// File location to cache too
	private String mCacheFilePath = null;
	
	// Full HTML content of the file
	public String htmlContent = null;
	
	// Full callback methods for the Video Loading function
	private VimeoURLExtractorDelegate mDelegate = null;

	// Background fetch started by extractMp4Url
	private RetreiveURL mRetrieveTask = null;

	private boolean mTestMode = false;
	

	public VimeoURLExtractor(PlaygroundActivity aContext, String aUrl){
		super(aContext);
		mContext = aContext.getApplicationContext();
		targetUrl = aUrl;
	}	

	public VimeoURLExtractor(VimeoActivity aContext, String aUrl){
		super(aContext);
		mContext = aContext.getApplicationContext();
		targetUrl = aUrl;
	}	

	public VimeoURLExtractor(Context aContext){
		super(aContext);
		mContext = aContext.getApplicationContext();
	}	

	
	// Sets the Video Url 
	public void setUrl( String aUrl ){
		targetUrl=aUrl;
	}

	// Sets the Screen size of the extractor.
	public void setScreenSize( int aWidth, int aHeight ){
		mScreenWidth = aWidth;
		mScreenHeight = aHeight;
	}

	// Sets the Local Cache File path
	public void setCacheFilePath( String aPath ){
		mCacheFilePath = aPath;
	}

	// Assigns the VimeoURLExtractorDelegate field of this object to a callback 
	public void setDelegate( VimeoURLExtractorDelegate aDelegate ){
		mDelegate=aDelegate;
	}

	public void setTestMode( boolean val ){
		mTestMode = val;
	}

	// Make this webView the base active window. 
	public void extractMp4Url(){

		Log.v(TAG," -- Showing Extraction Screen");

		// Init Resume of the WebView
		WebViewHelper.resumeWebView(this);

		// WebView  Default Settings
		setVisibility(View.VISIBLE);
        getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginState( WebSettings.PluginState.OFF );
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);        

        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // Prevents caching        
        getSettings().setAppCacheEnabled(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        clearHistory();
        clearFormData();
        clearCache(true);
        
        // Serve files
        getSettings().setAllowFileAccess(true);
        
        getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.3; en-us; TABEO Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
        
        chrome = new MyWebChromeClient();
        setWebChromeClient(chrome);
        wvc = new MyWebViewClient();
        setWebViewClient(wvc);

        try {
            URL tmpUrl = new URL( targetUrl );
            mDomain = tmpUrl.getProtocol() + "://" + tmpUrl.getHost(); 
            if( DEBUG ){
            	Log.v(TAG,"Domain is ["+mDomain+"]");
            }
            
        } catch ( MalformedURLException e) {
            mDomain = "http://player.vimeo.com";
            Log.e(TAG,"Malformed URL ["+e+"]");
        }
		requestFocus( FOCUS_DOWN );
		if( mTestMode ){
			Log.v(TAG,"Loading VIMEO ["+targetUrl+"]  domain ["+mDomain+"]  PAUSED ["+WebViewHelper.isPaused(this)+"]" );
		}

		String meat = genMainHTML(R.raw.vimeo_frame);
		if( mTestMode ){
			Log.v(TAG, "Frame is ["+meat+"]");
		}

        // Fetch the page in the background and extract the video url from it
		htmlContent = null;
		mRetrieveTask = new RetreiveURL();
		mRetrieveTask.execute(targetUrl);

		Log.v(TAG,"Done showing extractor screen");

	}

	// Generate the HTML to load the HTML5 player 
	public String genMainHTML(int rname){
		String code=null;
		
		try{
			Resources res = mContext.getResources();
			InputStream in_s = res.openRawResource(rname);
			try{
				// Assumes available() covers the whole raw resource and one read fills it. Bytes
				// decode with the platform charset, and any failure returns null.
				byte[] b = new byte[in_s.available()];
				in_s.read(b);
				code = new String(b);
			}finally{
				in_s.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if( code != null ){
			code = code.replaceAll("_windowHeight", mScreenHeight+"px" );
			code = code.replaceAll("_windowWidth", mScreenWidth+"px" );
			// replaceAll treats the replacement specially, so a '$' or '\' in targetUrl is read as
			// a group reference or escape rather than copied.
			code = code.replaceAll("_targetUrl", targetUrl );		
		}else{
			code=null;
		}
		return code;
	}

	
	// Extracts the domain
	public static String extractDomain( String url ){

		// url must be non-null.
		String s = null;
		String target = url;
		
		// Unwrap the target URL from a fetch_page proxy link
		if( url.contains("gamestudio.example") && url.contains("fetch") ){
			target = url.substring(url.indexOf("fetch_page?url=") + "fetch_page?url=".length());			
		}

		URL newUrl;
		try {
			newUrl = new URL(target);
			if( newUrl == null ){
				return null;
			}
		} catch (MalformedURLException e) {
			Log.e("DEBUG -- VimeoUrlExtractor", mContext.getString(R.string._error_phrase_602)+"["+url+"]");
			e.printStackTrace();
			return null;
		}
		
 		s = newUrl.getHost();

   		return s;
	}	

	// Called when the back button is pressed. If its pressed, then no video state changes and panel just gets destroyed
	@Override
	public void onBackButton() {
		// Back and stop() share this path: destroy, then report onExtractorBackButton so the
		// caller sees a cancel.
		if( mRetrieveTask != null ){
			mRetrieveTask.cancel(true);
		}
		destroy();
		if( mDelegate != null ){
			mDelegate.onExtractorBackButton();
    	}
	}	
	
	// Called when something critical occurs and the extractor must be stopped. No video state changes and panel just gets destroyed
	private void stop() {
		Log.i(TAG,"**Stop");
		destroy();
		if( mDelegate != null ){
			mDelegate.onExtractorBackButton();
    	}

	}

	// Index just past the url marker at or after from; throws when the page has none.
	private static int urlMarkerEnd(String content, int from) {
		int i = content.indexOf("\"url\":\"", from);
		if( i == -1 ){
			throw new StringIndexOutOfBoundsException(from);
		}
		return i + 7;
	}

	// Extracts the video url from the fetched page and hands it to the delegate
	private void launchVideoPlayer(String urlWithSig) throws IOException {
		Log.i(TAG,"Launching video player");

		// To get system cookies to talk to ye olde webview cookies
		CookieSyncManager sync = CookieSyncManager.getInstance();
		// getInstance throws IllegalStateException unless CookieSyncManager.createInstance ran
		// earlier.
		sync.sync();

		// Whenever fetched content exists, the parameter (the JS alert message or the fetched
		// text) is replaced by the parsed url. It is used as-is only when htmlContent is null.
		if( htmlContent != null ){
			// A page without the url marker or its closing quote has no stream to play.
			try {
				int subStringSDStart = htmlContent.indexOf("\"sd\":");
				if( subStringSDStart != -1 ) {
					int subStringStart = urlMarkerEnd(htmlContent, subStringSDStart);
					int subStringEnd = htmlContent.substring(subStringStart).indexOf("\",");
					urlWithSig = htmlContent.substring(subStringStart, subStringStart + subStringEnd);
					// An .flv sd entry falls back to the first url anywhere in the page.
					if (urlWithSig.contains(".flv")) {
						subStringStart = urlMarkerEnd(htmlContent, 0);
						subStringEnd = htmlContent.substring(subStringStart).indexOf("\",");
						urlWithSig = htmlContent.substring(subStringStart, subStringStart + subStringEnd);
					}
				} else {
					int subStringStart = urlMarkerEnd(htmlContent, 0);
					int subStringEnd = htmlContent.substring(subStringStart).indexOf("\",");
					urlWithSig = htmlContent.substring(subStringStart, subStringStart + subStringEnd);
				}
			} catch (StringIndexOutOfBoundsException e) {
				urlWithSig = null;
			}
		} else {
			Log.e(TAG,"HTML Extraction failed!!");
		}
		
		// Screen no longer needed
        stopLoading();

        // Null or "Bailing" means extraction failed, while NOPLAYER or any .flv result is rejected
        // with a different message. Both stop the extractor.
        if( urlWithSig == null || urlWithSig.contains("Bailing") ){
        	Toast.makeText( mContext, mContext.getString(R.string._error_phrase_903), Toast.LENGTH_LONG).show();
    		Log.e(TAG,"extractor failed");
    		stop();            
        }else if( urlWithSig.contains("NOPLAYER") || urlWithSig.contains(".flv") ){
    		Toast.makeText( mContext, mContext.getString(R.string._error_phrase_904), Toast.LENGTH_LONG).show();
    		stop();
        }else{

        	targetUrlWithSig = urlWithSig;

        	// Launch the video
        	if( mDelegate != null ){
        		mDelegate.launchVideoPlayer( urlWithSig );
        	}        	
        }
        
	}

	
	// Forwards the load progress to the delegate
	private void updateBuffering(int percent) {
		
		if( mDelegate != null ){
			mDelegate.updateBuffering( percent );
    	}

	}

	
    // WebChromeClient Class is built to interact with HTML5 Video
    private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

        public void onProgressChanged( WebView view, int progress ){
        	
        	// Progress 100 is skipped; the full share is reported only after onJsAlert runs
        	// launchVideoPlayer. For example, 50 becomes 9.
        	if(  progress != 100 ){
        		// Scales the 'progress' bars 
        		updateBuffering( (int) (UPDATE_PERCENT_LAUNCH_EXTRACTOR * (progress / 100.0)) );
        	}
        	
        }

        public boolean onConsoleMessage( ConsoleMessage cm ){
    		Log.e(TAG, "[Console] ["+cm.lineNumber()+"] ["+cm.message()+"]");
    		return true;
        }        

		// To receive alerts from the javascript. This function actually handles both the notification of an alert and starting the video player
		public synchronized boolean onJsAlert(WebView view, String url, String message, JsResult result){
			if( DEBUG ){
				Log.i(TAG,"JS ALERT ["+ url +"]  ["+message +"]");
			}
			try {
				launchVideoPlayer(message);
			} catch (IOException e) {
				e.printStackTrace();
			}
			updateBuffering( UPDATE_PERCENT_LAUNCH_EXTRACTOR );
			if (result != null) {
				// confirm() releases the page's blocked alert call, and returning true suppresses
				// the default dialog.
				result.confirm();
			}
			return true;
		}
		
		
		// Media Player events
		
		/** Called when the media file is buffering. */
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.i(TAG,"onBufferingUpdate");					
		}

		/** Called when the media file is ready for playback. */
		public void onPrepared(MediaPlayer mp) {
			Log.i(TAG,"onPrepared");					

		}
	   

		/** Called when media has completed playback. */
		public void onCompletion(MediaPlayer mp) {
			Log.i(TAG,"onCompletion");
    		
		}
	 
		/** Called when the video has been resized. */
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.i(TAG,"onVideoSizeChanged");
    		
		}

		/** Called if there is an error during playback. */
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.i(TAG,"onError");
	        return false; //true if the method handled the error, false if it didn't. Returning false, or not having an OnErrorListener at all, will cause the OnCompletionListener to be called.
		}

		/** Called to indicate the completion of a seek operation. */
		public void onSeekComplete(MediaPlayer mp) {
			Log.i(TAG,"onSeekComplete");

	        return;
		}

		/** Called to indicate an info or a warning. */
	    public boolean onInfo(MediaPlayer mp, int what, int extra) {
	    	
	    	Log.i(TAG,"onInfo");
	    	
			return false;
	    }
    }

    
 // Webview client handles extra goodies for the webview such as hooks into webview events 
    private class MyWebViewClient extends WebViewClient{

    	// Called when a webpage finishes loading
    	public void onPageFinished(WebView view, String url){
    		if( DEBUG ){
    			Log.i(TAG, "Page Finished Loading ["+url+"]");
    		}
    		super.onPageFinished(view, url);

   		}
    	

    	// Handles any errors from the html 
    	public void onReceivedError( WebView view, int errorCode, String description, String failingUrl){
    		Log.e(TAG,"*** Error ["+description+"] ["+failingUrl+"]");
    		Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();			
    	}
    	
    }


	// Downloads the page content in the background, then extracts the video url on the UI thread
	class RetreiveURL extends AsyncTask<String, Void, String> {
	    private Exception exception;

        @Override
        protected String doInBackground(String... urls) {
            String s=null;
    
            try {
                // Only the first url is fetched. Lines are joined without separators, so markers
                // split across lines still match.
                URL feedUrl = new URL(urls[0]);
                InputStream is = (InputStream) feedUrl.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                try {
                    StringBuffer sb = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null ) {
                        sb.append(line);
                    }
                    // htmlContent is written on the worker thread and read in onPostExecute on the UI
                    // thread. On any exception it stays null, as cleared before the fetch, and null is returned.
                    htmlContent = sb.toString();
                    s = htmlContent;
                } finally {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
			return s;
        }
        
        @Override
        protected void onPostExecute( String feed ){
        	try {
				// A null feed with no htmlContent ends in the failure toast and stop().
				launchVideoPlayer( feed );
			} catch (IOException e) {
				e.printStackTrace();
			}
        }        
	}
	
    
    public void release(){
    	destroy();
    }
    
}

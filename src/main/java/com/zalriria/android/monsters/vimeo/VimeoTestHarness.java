package com.zalriria.android.monsters.vimeo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButtonDelegate;

import java.lang.reflect.Field;

import org.apache.commons.lang.ClassUtils;

/**
 * A WebView that plays one local video file through an HTML5 video tag instead of fetching a page.
 * The back button tears it down and closes the hosting activity.
 */
public class VimeoTestHarness extends WebView implements BackButtonDelegate{

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass()); 
	
	Context mContext=null;
	
	private MyWebChromeClient chrome=null;
	private MyWebViewClient wvc=null;
	
	private String targetUrl = null;
	
	private boolean mTestMode = true;
	
	public VimeoTestHarness(VimeoActivity aContext, String aUrl){
		super(aContext);
		mContext=aContext;
		targetUrl=aUrl;
	}

	public void setTestMode( boolean val ){
		mTestMode = val;
	}
	
	public void playTestClip() {

		// Trigger the required tasks to load the page via html. 
		if( mTestMode ){
			Log.v(TAG, "Loading the video clip ["+targetUrl+"]");			
		}
		
		// The alpha byte is 00, so the background is fully transparent and the grey channels have
		// no visible effect.
		setBackgroundColor( 0x00C9C9C9 );
		 
        // Enable JavaScript in this WebView instance
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginState( WebSettings.PluginState.OFF );
        setVisibility(View.VISIBLE);
        getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // Prevents caching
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
        
        // Generate base URL of vimeo
        String mDomain = "http://player.vimeo.com";
        
		requestFocus( FOCUS_DOWN );
        this.loadDataWithBaseURL( mDomain, generateBodyHtml( targetUrl ), "text/html", "utf-8", null );
    }

	@Override
	public void onBackButton() {
		Log.v(TAG, "BackButton fired");
		// The view is destroyed before the activity finishes and must not be used after this call.
		destroy();
    	((Activity) mContext).finish();
	}

	private String generateBodyHtml(String url) {
		String fname = "file://"+url;
		String ret="<html><head></head><body style=\"color:white;\"><h1>Loading ["+fname+"]</h1><video src=\""+fname+"\" autoplay=\"true\" /></body></html>";
		return ret;
	}


    // A method to dump the WebView class to troubleshoot issues with its members
    private void dumpWebView() {
        
    	// Fields come from a fresh WebView's class, which is WebView itself, and are read from
    	// this instance; that works because this class extends WebView. Static fields are read
    	// too.
    	Log.v(TAG,"Dumping the WebView");
        WebView wv = new WebView(mContext);
        Class mWebViewClass  = wv.getClass();
        Field[] mWebViewFields = mWebViewClass.getDeclaredFields();

        // Loop through the fields and dump each non-null item
        Field mWebViewField = null;
        for( int i=0; i<mWebViewFields.length; i++ ){
            try{ 

                mWebViewField = mWebViewFields[i];
                mWebViewField.setAccessible(true);

                // Read the field from this instance
                if( mWebViewField.get( this ) != null ){
                	Log.w(TAG, " ---> TestHarness ["+mWebViewFields[i].getName() +"]  ["+mWebViewField.get(this)+"]");            	
                }            	
                
            }catch( IllegalArgumentException e){
            	// The first field that fails ends the whole dump rather than being skipped.
            	Log.e(TAG,"IllegalArgumentException");
            	e.printStackTrace();
            	return;
            }catch( IllegalAccessException le ){
            	Log.e(TAG,"IllegalAccessException");
            	le.printStackTrace();
            	return;
            }
           	            
        }          

        Log.v(TAG,"Dumping Complete");

    }    

	
 // Webview client handles extra goodies for the webview such as hooks into webview events 
    private class MyWebViewClient extends WebViewClient{

    	// Called when a webpage finishes loading.
    	public void onPageFinished(WebView view, String url){
    		super.onPageFinished(view, url);
    	}

    	// Handles any errors from the html 
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
    		Log.d(TAG,"*** Error ["+description+"] ["+failingUrl+"]");
    		Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();			
    	}
    }
	
    
    // WebChromeClient Class is built to interact with HTML5 Video
    private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

        public void onProgressChanged( WebView view, int progress ){
    		Log.e(TAG," -------------> Progress Changed . . . . ["+progress+"]  ["+view +"]");
        	    		
        	// 100 means the page has finished loading.
        	if( progress == 100 ){
        		Log.v(TAG,"Progress is 100% !!!!");
        	}else{
        		Log.v(TAG,"Progress ["+(progress*1000)+"]");
        	}
        }

        public boolean onConsoleMessage( ConsoleMessage cm ){
    		Log.v(TAG, "[Console] ["+cm.lineNumber()+"] ["+cm.message()+"]");
    		// Returning true marks the message as handled.
    		return true;
        }

        // To receive alerts from the javascript
		public boolean onJsAlert(WebView view, String url, String message, JsResult result){

			Log.v(TAG,"JS ALERT ["+ url +"]  ["+message +"]");
			
			// Returning true suppresses the default alert dialog.
			result.confirm();
			return true;
		}		
		
		// Media Player events
		
		/** Called when the media file is buffering. */
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.v(TAG,"onBufferingUpdate");					

		}

		/** Called when the media file is ready for playback. */
		public void onPrepared(MediaPlayer mp) {
			Log.v(TAG,"onPrepared");					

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
	    	
			// false reports the info as not handled.
			return false;
	    }
    }
}

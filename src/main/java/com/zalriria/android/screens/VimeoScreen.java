/*
 * Builds and runs a full-screen video screen inside an activity: a RelativeLayout frame holding a
 * WebView, a VideoView, a URL extractor view, a horizontal byte progress bar and a spinning
 * circle, topped by a back button. screenInit must run first, since every other method reads the
 * frame or the views it creates. It measures the display, disables the status bar, then builds
 * each child in turn and stops at the first failure. Only when all succeed does it attach the back
 * button and make the frame the activity's content. The VideoView listeners share static state
 * (mSourceUrl, isResetting, mCurrentPos) to reload the source and resume after a media error.
 */
package com.zalriria.android.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.zalriria.SDKConfig;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.monsters.vimeo.VimeoActivity;
import com.zalriria.android.monsters.vimeo.VimeoURLExtractor;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.misc.StatusBarManager;

import java.io.IOException;

import org.apache.commons.lang.ClassUtils;

public class VimeoScreen 
{	
	public static boolean DEBUG = false;
	/**
	 * Pixel height used both for the progress bar's layout height and its minimum height.
	 */
	public static int PROGRESS_BAR_HEIGHT = 5;
	public static int CIRCLE_HEIGHT = 100;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private Context         mContext = null; 
	private Preferences     mPrefs   = null;
	private BackButton      mBackButton = null;
	public RelativeLayout   mFrame   = null;
	public WebView          mWebView = null;
	public VideoView        mVideoView = null;
	public VimeoURLExtractor mExtractor = null;
	public ProgressBar      mProgressBar = null;
	private Handler         mHandler = null;
	public ProgressBar      mCircle = null;

	/**
	 * Filled by screenInit with the shorter display side as height and the longer as width, so a
	 * 720x1280 portrait display still gives height 720 and width 1280.
	 */
	private int mScreenHeight = 0;
	private int mScreenWidth  = 0;
	
	private int mTotalBytes = 0;
		
	/**
	 * When true, the extractor fills the frame on a yellow background instead of sitting as a
	 * small, nearly transparent black box.
	 */
	private boolean mTestMode = false;
	
	/**
	 * Static, so the error and prepared listeners share these across calls; isResetting marks that
	 * a reload after an error is in flight.
	 */
	public static String mSourceUrl = null;
	public static boolean isResetting = false;
	public static int     mCurrentPos = 0;
	
	public VimeoScreen(Context context)
	{		
		mContext = context;
		mPrefs = new Preferences(mContext);
	}
	
	public void screenInit()
	{		
		mHandler = new Handler();
		if(mHandler == null)
		{
			Log.e(TAG, "Could not create Looper Handler, Bailing Out!");
			return;
		}
		
		mFrame = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.FILL_PARENT, 
	            RelativeLayout.LayoutParams.FILL_PARENT);

		mFrame.setLayoutParams(param);
		
		if( mPrefs == null ) 
		{
			Log.e(TAG, "Cannot initialize mPrefs");
			return;
		}
						
		Point size = new Point();
		// Display.getSize is used only above SDK 12. Older versions fall back to the separate
		// getWidth and getHeight calls.
		if (SDKConfig.sdkVersion() > 12)
			((Activity)mContext).getWindowManager().getDefaultDisplay().getSize(size);
		else
		{
			size.x = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
			size.y = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
		}

		// Orientation is ignored: the smaller of x and y becomes the height.
		mScreenHeight = (size.x < size.y) ? size.x : size.y;
		mScreenWidth  = (size.x > size.y) ? size.x : size.y;
						
		// Make sure we frame the surface view full screen
		//
        StatusBarManager sbm = new StatusBarManager((Activity)mContext);
        sbm.disable();         
                
		// Children are added to the frame in this order, so later ones draw over earlier ones: web
		// view, video view, extractor, progress bar, then circle.
		if(!setupWebView()) 
		{
			Log.e(TAG, "Cannot initialize the WebView");						
		}
		else
		if(!setupVideoView()) 
			Log.e(TAG, "Cannot initialize the VideoView");
		else
		if(!setupURLExctractor()) 
			Log.e(TAG, "Cannot initialize the URL Exctractor");
		else
		if(!setupProgressBar()) 
			Log.e(TAG, "Cannot initialize the progress bar");
		else
		if(!setupSpinnerCircle()) 
			Log.e(TAG, "Cannot initialize the spinning circle");				
		else
		{		
			// Releases any back button from an earlier screenInit call before a new one replaces
			// it.
			if( mBackButton != null )
				mBackButton.release();
				
			mBackButton = new BackButton((VimeoActivity)mContext);
			mBackButton.setDelegate((VimeoActivity)mContext);
			Log.i(TAG, "   Applying back button");
	    	mBackButton.apply(mFrame);    	
			((VimeoActivity)mContext).setContentView(mFrame);	

			Log.v(TAG, "ScreenInit complete");
		}
	}	
    
	public VideoView videoView() { return mVideoView; }

	public void setSourceUrl(String url) { mSourceUrl = url; }

	/**
	 * Needs mFrame from screenInit; the new view is appended last, so it draws above every other
	 * child of the frame.
	 */
	public void setVideoView(VideoView view)
	{
		if( mVideoView != null )
			mFrame.removeView(mVideoView);
		
		mVideoView = view;
		mFrame.addView(mVideoView);
		
        view.resolveAdjustedSize(mScreenWidth, mScreenHeight);				
	}
	
	private boolean setupVideoView()
	{		
		mVideoView = new VideoView((Context)mContext);
	
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.FILL_PARENT, 
	            RelativeLayout.LayoutParams.FILL_PARENT);
	        
	        // Pinning to all four parent edges stretches the video view over the whole frame.
	        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        
		mVideoView.setLayoutParams(param);
        mVideoView.resolveAdjustedSize(mScreenWidth, mScreenHeight);       
        mFrame.addView(mVideoView);
		      
		// Catch the video finished event so we can terminate
		//
     	mVideoView.setOnCompletionListener(new OnCompletionListener()
        {            
    		// Hands the finished player to the activity's seppuku method.
    		@Override
            public void onCompletion(MediaPlayer mp) 
    		{        
    			((VimeoActivity)mContext).seppuku(mp);
    		}
       });   
      
    	
     	mVideoView.setOnErrorListener(new OnErrorListener() 
     	{
     		@Override
     		public boolean onError(MediaPlayer mp,int what,int extra) 
     		{
    			Log.e(TAG, " --- Media Player Error what ["+what+"] extra ["+ extra+"]");	
			    Log.e(TAG, "     isPlaying  ["+ mp.isPlaying()+"]");	
			    Log.e(TAG, "     isLooping  ["+ mp.isLooping()+"]");	
				Log.e(TAG, "     currentPos ["+ mp.getCurrentPosition()+"]");
				// A second error while a reload is still pending returns false, leaving the error
				// unhandled so VideoView's default error handling takes over.
				if( isResetting )
				{
					isResetting = false;
					return false;
				}
				// The position is read before reset, because reset clears the player's state.
				mCurrentPos = mp.getCurrentPosition();				
										  								 
				mp.reset();
									
				// Set before prepareAsync so onPrepared knows this preparation is a recovery and
				// should resume.
				isResetting = true;
			
				// With no source URL the player stays reset and the flag stays set, so the next
				// error falls into the branch above.
				if( mSourceUrl != null )
				{
					try {
						mp.setDataSource(mSourceUrl);
						mp.prepareAsync();
					} 
					catch (IllegalStateException e){ e.printStackTrace(); isResetting = false; return false;} 
					catch (IOException e) {e.printStackTrace(); isResetting = false; return false;} 
				}							
				// Returning true marks the error as handled, so VideoView takes no further action.
				return true;
     		}
        });

    	mVideoView.setOnPreparedListener(new OnPreparedListener() 
    	 {
    		 public void onPrepared(MediaPlayer mp) 
    		 {      			 
			     // After a recovery reload, an error at 42000 ms leads to seekTo(42000) and start
			     // here; if the saved position was 0 the player is prepared but not started by
			     // this code.
			     if( isResetting )
			     {
			    	 isResetting = false;			    	 
					 if( mCurrentPos > 0)
					 {
						 Log.e(TAG, " --- Seeking to ["+mCurrentPos+"] --- ");
						 mp.seekTo(mCurrentPos);
						 mCurrentPos = 0;
					  	 mp.start();
					  }
			    }
				 
				  // A fresh, empty buffering listener is installed on every preparation.
				  mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener(){
					 public void onBufferingUpdate(MediaPlayer mp, int percent) {
					 } 
				  });
    		 }
    	});
    	
       return true;
	}
	
	public boolean setupURLExctractor()
	{
		mExtractor = new VimeoURLExtractor(mContext);
		mFrame.addView(mExtractor);
		
		if( mTestMode )
		{
			mExtractor.setLayoutParams(new RelativeLayout.LayoutParams(
			            RelativeLayout.LayoutParams.FILL_PARENT, 
			            RelativeLayout.LayoutParams.FILL_PARENT));
			
			mExtractor.setBackgroundColor(Color.YELLOW);
		}
		else
		{
			// With no layout rules the 20x15 pixel box sits at the frame's top-left corner.
			mExtractor.setLayoutParams(new RelativeLayout.LayoutParams(20, 15));
			mExtractor.setBackgroundColor(Color.BLACK);
	
			// setAlpha exists only from API 11, hence the version check.
			if(SDKConfig.sdkVersion() > 10)
			    mExtractor.setAlpha(0.1f);			
		}	
		mExtractor.setVisibility(View.VISIBLE);
		return true;		
	}
	
	public WebView webView() { return mWebView; }

	
	private boolean setupWebView()
	{
	    mWebView = new WebView(mContext);
	    mFrame.addView(mWebView);

		return true;
   }

	/**
	 * Replaces the activity's content with a fresh WebView, which detaches mFrame, then destroys
	 * the old view. mWebView then points to the new view, which is not in mFrame, so a later
	 * release removes nothing from the frame for it but still destroys it.
	 */
	public boolean stopWebView()
	{
		if( mWebView != null )
		{
			mWebView.stopLoading();
	
			WebView newWebView = new WebView(mContext);
			
			((Activity)mContext).setContentView(newWebView);
			
			mWebView.destroy( );
			mWebView = newWebView;
		}
		if( mBackButton != null )
			mBackButton.release();
		
		return true;
	}
	
	private boolean setupProgressBar()
	{
		// The horizontal style makes the bar determinate, so setMax and setProgress drive its
		// fill.
		mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);

		if( DEBUG )
			Log.v(TAG, "Allocated Progress Bar ["+mProgressBar+"]");
			
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
           RelativeLayout.LayoutParams.FILL_PARENT, 
           PROGRESS_BAR_HEIGHT);

		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    // Leaves 100 pixels on each side and 5 above and below.
	    param.setMargins(100, 5, 100, 5);
		
        mProgressBar.setPadding(0, 0, 0, 0);
		mProgressBar.setMinimumHeight(PROGRESS_BAR_HEIGHT);		
	    mProgressBar.setLayoutParams(param);
	    mProgressBar.setIndeterminate(false);
	    
	    // Eight radii, one x and y pair per corner, round all four corners by 5.
	    ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 },null,null));
        String MyColor = "#FF00FF"; // or another color in the same format
        pgDrawable.getPaint().setColor(Color.parseColor(MyColor)); // Use a String to set the color
        // The ClipDrawable reveals the magenta shape from the left in proportion to progress over
        // max.
        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
	    mProgressBar.setProgressDrawable(progress);
	    mProgressBar.setBackgroundDrawable(mContext.getResources().getDrawable(android.R.drawable.progress_horizontal));
		mFrame.addView(mProgressBar);	
		
		return true;
	}
	
	public void progressHide()
	{
		if ( mProgressBar != null )
			mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	public void progressShow()
	{
		if( mProgressBar != null )
			mProgressBar.setVisibility(View.VISIBLE);	
	}    
    
	/**
	 * Progress is in bytes against the max from setTotalBytesExpected; with a max of 2000000 and
	 * 500000 bytes the bar is a quarter full.
	 */
	public void progressUpdateBytes(int mBytes)
	{
		if( mProgressBar != null )
			mProgressBar.setProgress(mBytes);
	}
	
	public void setTotalBytesExpected(int mBytes)
	{		
		if( mProgressBar != null )
			mProgressBar.setMax(mBytes);
	}

	public ProgressBar progressBar() { return mProgressBar; }		
	
	/**
	 * The default ProgressBar style is a spinner; it is indeterminate and centred, CIRCLE_HEIGHT
	 * pixels tall.
	 */
	private boolean setupSpinnerCircle()
	{
		mCircle = new ProgressBar(mContext, null);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
		           RelativeLayout.LayoutParams.WRAP_CONTENT, 
		           CIRCLE_HEIGHT);


		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		mCircle.setLayoutParams(param);
		mCircle.setIndeterminate(true);
		mFrame.addView(mCircle);
						
		return true;
	}
	
	/**
	 * Unlike the progress methods there is no null check, so screenInit must have reached
	 * setupSpinnerCircle before this is called.
	 */
	public void circleShow()
	{
		mCircle.setVisibility(View.VISIBLE);
	}
	
	public void circleHide()
	{
		// GONE also drops the circle from layout, whereas progressHide keeps the bar's space with
		// INVISIBLE.
		mCircle.setVisibility(View.GONE);
	}
	
	public void show()
	{
		if( mContext == null )
		{
			Log.e(TAG, "Context is null, cannot show screen");
			return;
		}
		else
		if( mFrame == null )
		{
			Log.e(TAG, "Frame is null, cannot show screen");
			return;
		}
		
		mFrame.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Needs mFrame from screenInit. The web view and extractor are removed and destroyed
	 * explicitly, then removeAllViews drops the remaining children, including the video view,
	 * which is not stopped here.
	 */
	public void release()
	{
		Log.v(TAG, "Release Starting ---");

		mFrame.setVisibility(View.INVISIBLE);
		
		if( mBackButton != null )
			mBackButton.release();
		
		if( mWebView != null )
		{
			Log.v(TAG, "  Removing views");
			mFrame.removeView(mWebView);
		
			mWebView.destroy();
		}
		
		if( mExtractor != null )
		{
			Log.v(TAG, "  Removing views");
			mFrame.removeView(mExtractor);

			mExtractor.destroy();
		}
		
		
		mFrame.removeAllViews();
		
		Log.v(TAG, "Release Done ---");
	}
	
    /**
     * Both return the landscape-normalised sizes computed in screenInit, so width is always the
     * longer side.
     */
    public int screenWidth()  { return mScreenWidth;  }
    public int screenHeight() { return mScreenHeight; }

    public void showExtractor() 
    {
    	if( mExtractor != null )
    		mExtractor.setVisibility(View.VISIBLE);
    }
    public void hideExtractor() 
    { 
    	if( mExtractor != null )
    		mExtractor.setVisibility(View.GONE);
    }
    public void showVideoView() 
    { 
    	if( mVideoView != null )  
    		mVideoView.setVisibility(View.VISIBLE);
    }
    
    public void hideVideoView() 
    {
    	if( mVideoView != null ) 
    		mVideoView.setVisibility(View.GONE);
    }
       
    public void showWebView() 
    { 
    	if( mWebView != null )
    		mWebView.setVisibility(View.VISIBLE);
    }
    
    public void hideWebView() 
    {
    	if( mWebView != null ) 
    		mWebView.setVisibility(View.GONE);
    }
    
}

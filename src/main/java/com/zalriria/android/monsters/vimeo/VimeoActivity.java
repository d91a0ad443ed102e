package com.zalriria.android.monsters.vimeo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.zalriria.SDKConfig;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.cache.HTML5Stream;
import com.zalriria.android.cache.HTML5StreamDelegate;
import com.zalriria.android.cache.Sweeper;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.screens.VimeoScreen;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ClassUtils;

/* An activity for streaming, processing, and playing Vimeo videos
 * 
 * 1. Call the Extractor to get the MP4 URL.
 * 2. Stream the MP4 into the local cache file.
 * 3. Display buffer levels and a processing icon.
 * 4. Play the video, pausing and resuming it as the cache drains and refills.
 * 
 */
public class VimeoActivity extends Activity implements BackButtonDelegate, HTML5StreamDelegate, VimeoURLExtractorDelegate, VimeoCacheMonitorDelegate
    {
    /**
     * Static, so it turns logging on or off for every instance at once.
     */
    public  static boolean        DEBUG                    = false;

    private final String          TAG                      = "DEBUG -- " + ClassUtils.getShortClassName( getClass() );
    public Bundle                 extras;
    public Context                mContext                 = null;
    public VimeoScreen            mScreen;
    public VimeoCacheMonitor      mMonitor                 = null;

    private int                   mScreenWidth;
    private int                   mScreenHeight;

    private ProxyVideoController  mProxy                   = null;

    private BackButton            mBackButton              = null;
    private CacheFilePath         mCacheFilePath           = null;
    HTML5Stream                   mStream                  = null;
    public Preferences            mPrefs                   = null;
    TextView                      tv1                      = null;
    public CookieSyncManager      mCookieSyncManager       = null;

    /* Constants for communicating with the Percentage Update Handler */
    public static final int       START_PLAYER             = 100;
    public static final int       UPDATE_BUFFER_PROGRESS   = 200;
    public static final int       SET_TOTAL_BYTES_EXPECTED = 300;
    public static final int       UPDATE_HIDE_PROGRESS     = 400;
    /**
     * Static and not reset in onCreate. A new activity sees the previous video's size until
     * setTotalBytesExpected runs again.
     */
    public static long            mTotalBytesExpected      = 0;

    private boolean               mLoadingLayoutDisplayed  = false;

    
    /**
     * With no extras, nothing beyond mScreen, mPrefs and mProxy is set up. With extras, partial
     * files are cleared and the hidden copy is unhidden before the cache check, so a hidden
     * complete file can count as cached.
     */
    @Override
	public void onCreate( Bundle savedInstanceState )
		{
		super.onCreate( savedInstanceState );
		
		if( DEBUG )
			{
			Log.d( TAG, "ON Create  [" + CacheFilePath.localDir() + "]" );
			}

		/* Obtain a handle to the activity context */
	    mContext     = this;
        mScreen      = new VimeoScreen( this );

		/* Initialize the preferences */
		mPrefs       = new Preferences( mContext );
		mProxy       = new ProxyVideoController();

		/* Obtain the url of the mp4 */
		extras       = getIntent().getExtras();
		if( extras   != null )
		    {
    		mCacheFilePath = new CacheFilePath( mContext );
    		Sweeper        mSweeper = new Sweeper( mContext );
            mSweeper.clearPartialFiles();

            String mVimeoUrl = extras.getString( "URL" );
            // The result is set before any path can call seppuku, so every exit reports it.
            setResult( 1000 );
            mCookieSyncManager = CookieSyncManager.createInstance( mContext );

		    /* Set up the instance variables and start up the thread */
            mScreen.screenInit();
		    setContentView( mScreen.mFrame );
		    mScreen.mExtractor.setUrl( mVimeoUrl );
            mScreen.mExtractor.setScreenSize( mScreen.screenWidth(), mScreen.screenHeight() );
		    mScreen.mExtractor.setCacheFilePath( mCacheFilePath.getFullPath( mVimeoUrl ) );

            Log.d( TAG, "   ### Unhiding the mp4 if required" );
            if( mCacheFilePath.hiddenVersionExistsAbs( mCacheFilePath.getFullPath( mVimeoUrl ) ) )
                {
                mCacheFilePath.unhide( mCacheFilePath.getFullPath( mVimeoUrl ) );
                }
	
		    /* Check to see if the video is already stored on the device. */
		    if( DEBUG )
		        Log.i( TAG, "Checking for local file [" + mCacheFilePath.getFullPath( mVimeoUrl ) + "] exists [" + mCacheFilePath.exists( mVimeoUrl ) + "]" );
		
		    File tmp = new File( mCacheFilePath.getFullPath( mVimeoUrl ) );
		    if( DEBUG )
		            {
		    	Log.i( TAG, "    Opened a file handle and it is [" + tmp + "]  exists [" + tmp.exists() + "]  size [" + tmp.length() + "]" );
                }

		    // Streams when the file is absent or has the wrong size, and plays straight from the
		    // file otherwise. mStream is created only in the streaming branch.
		    if( (!mCacheFilePath.exists( mVimeoUrl ) && !mCacheFilePath.hiddenVersionExistsAbs( mVimeoUrl )) || !mCacheFilePath.correctSize( mVimeoUrl ) )
		        {
                /* Don't run without a cache file path */
                if( mCacheFilePath.getFullPath() == null )
                    {
                    seppuku( null );
                    return;
                    }

                mStream = new HTML5Stream( mContext, Executors.newSingleThreadExecutor() );
                if( DEBUG )
                    {
                    Log.e( TAG, "   Setting new File [" + mCacheFilePath.getFullPath() + "]" + "  Stream [" + mStream + "]" );
                    }

                /* Turn on the flashing dot and click the Extractor 
                 * to go retrieve the video */
                mScreen.mExtractor.setDelegate( this );
                mScreen.hideExtractor();
                mScreen.hideVideoView();
                mScreen.hideWebView();
                // Placeholder scale: the bar shows 15 out of 100 until setTotalBytesExpected
                // supplies the real size.
                mScreen.setTotalBytesExpected( 100 );
                mScreen.circleShow();
                mScreen.progressShow();
                mScreen.progressUpdateBytes( 15 );
                mScreen.showExtractor();
                // The delegate is set before extraction starts, so its callbacks reach this
                // activity.
                mScreen.mExtractor.extractMp4Url();

                Log.v( TAG, "Extractor is started . . . ." );
                }
            else
                {
                /* Turn off the flashing dot */
                mScreen.progressHide();
                mScreen.circleHide();
                mScreen.hideExtractor();
                mScreen.hideWebView();
                mScreen.showVideoView();
                if( DEBUG ) Log.d( TAG,              "Well I'll be damned, we have the file locally [" + mVimeoUrl + "]" );

                if( !launchFromFile() )
                    {
                    /* Let the user know something went wrong */
                    Toast.makeText( this, mContext.getString( R.string.html5_local_file_error ), Toast.LENGTH_SHORT ).show();
                    seppuku( null );
                    }
                }
		    }
		}

	/* When the size of the buffer is known, we are informed of the number
	 * of bytes available. 
	 * 
	 * @param      The number of bytes that have been buffered
	 */
	private void updateBufferProgress( int aTotalBytesBuffered )
        {
        if( this.mScreen != null )
	        {
            mScreen.progressUpdateBytes( aTotalBytesBuffered );
	        }
        else
            {
            Log.e( TAG, "mLoadingScreen is null" );
            }
        }
        
    private boolean launchLocalFromProxy()
        {
        return this.launchFromFile();
        }

    /**
     * Always returns true in this code. The player reads the cache path while the stream may still
     * be writing it. The monitor started below keeps playback behind the download.
     */
    private boolean launchFromFile()
        {
        boolean retVal = true;

        /* Turn off and remove the flashing dot */
        mScreen.circleHide();
        if( DEBUG ) Log.v( TAG, "Launching local file in video player [" + mCacheFilePath.getFullPath() + "]" );

        /* Start playing the movie */
        mScreen.videoView().setVideoPath( mCacheFilePath.getFullPath() );
        mScreen.setSourceUrl( mCacheFilePath.getFullPath() );
        mScreen.videoView().start();

        /* Start up a Cache Monitor which will pause the 
         * Video if we drain it too far
         */
        Log.w( TAG, "   Starting the Vimeo Cache Monitor . . ." );
        mMonitor = new VimeoCacheMonitor( this );
        mMonitor.setDelegate( this );
        mMonitor.start();

        return retVal;
        }


    /* This sets up the screen dimensions and the full screen window features.
     */
    private void screenDimensionInit()
        {
        Display display = getWindowManager().getDefaultDisplay();
        Point   size    = new Point();

        if( SDKConfig.sdkVersion() > 12 )
            {
            /* Get the screen size */
            display.getSize( size );
            }
        else
            {
            size.x = display.getWidth();
            size.y = display.getHeight();
            }

	    mScreenHeight = size.x < size.y ? size.x : size.y;
	    mScreenWidth  = size.x > size.y ? size.x : size.y;

        requestWindowFeature( Window.FEATURE_PROGRESS );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        getWindow().setLayout( mScreenWidth, mScreenHeight );
        getWindow().requestFeature( Window.FEATURE_PROGRESS );
        }

    
/* _________________________________________________________________________
 *                                                          Kill this screen */

    /* Handling the Back Key means stopping everything and getting out */
    @Override
    public boolean onKeyDown( int aKeyCode, KeyEvent aEvent )
        {
        boolean retValue;
        
        // Back is consumed only once mScreen exists. Before that, it falls through to the default
        // handling.
        if( aKeyCode == KeyEvent.KEYCODE_BACK && mScreen != null )
            {
            seppuku( null );
            retValue = true;
            }
        else
            {
            retValue = super.onKeyDown( aKeyCode, aEvent );
            }
        return retValue;
        }

    /* Attempt to quit the video screen by killing the 
     * web view, the cache monitor and the extractor.
     */
    private void terminate()
        {
        /* Try to stop / flush everything and get out */
        Log.i( TAG, " ------> Terminating VimeoActivity" );
        if( mScreen != null )
            {
            // An IllegalStateException from any step is ignored, and the steps after it are
            // skipped.
            try
                {
                mScreen.stopWebView();
                if( mMonitor != null )        // Don't need no more monitoring
                    {
                    mMonitor.release();       // so don't need no more . . .
                    }
                if( mScreen.mExtractor != null )
                    {
                    mScreen.mExtractor.release();
                    }
                }
            catch( IllegalStateException e )
                { }
            }
        }
        


    @Override
    public void onPause()
        {
        super.onPause();

        /* Clean up if we're finishing, otherwise quit the screen */
        if( isFinishing() )
            {
            Sweeper sweep = new Sweeper( this );
            sweep.hideFileExtensions();
            Log.d( TAG, " --- TERMINATING" );
            terminate();
            }
        else
            {
            Log.d( TAG, " --- FINISHING" );
            seppuku( null );
            }
        }

    @Override
    public void onDestroy()
        {
        super.onDestroy();
        }

    @Override
    public void onBackButton()
        {
        seppuku( null );
        }
    
    /* __________________________________________________________________________
     * 
     *                      Handlers for the VimeoURLExtractor WebView
     */

    @Override
    public void startPlayer()
        {
        Message msg = mProxy.obtainMessage();
        msg.arg1 = START_PLAYER;
        mProxy.sendMessage( msg );
        }

    /* Kill the Vimeo Activity */
    public void seppuku( MediaPlayer mp )
        {
        Log.e( TAG, " SEPPUKU" );

        /* Stop the video player if it is running */
        if( mp != null )
            {
            try 
                {
                // A player that was already reset throws IllegalStateException here; it is logged
                // and teardown continues.
                if( mp.isPlaying() )
                    {
                    mp.stop();
                    }
                }
            catch( IllegalStateException e )
                {
                Log.w( TAG, "Woops, tried to re-reset the Media Player" );
                }
            }

        if( mScreen.mFrame != null )
            {
            mScreen.circleShow();
            }
        if( mScreen.mFrame != null && mScreen.mExtractor != null )
            {
            mScreen.mFrame.removeView( mScreen.mExtractor );
            }
        if( mScreen.mFrame != null && mScreen.mWebView != null )
            {
            mScreen.mFrame.removeView( mScreen.mWebView );
            }
        if( mScreen.mExtractor != null )
            {
            this.mScreen.mExtractor.release();
            }
        if( mMonitor != null )
            {
            mMonitor.release();
            }
        if( mStream != null )
            {
            mStream.stop();
            }

        finish();
        }

    @Override
    public void onExtractorBackButton()
        {
        seppuku( null );
        }

    /* Called when the Extractor has finished its job. Here we start 
     * streaming the video into the cache file that the Video Player 
     * will later play.
     */
    @Override
    public void launchVideoPlayer( String urlWithSig )
        {
        if( DEBUG ) Log.d( TAG, "launching video player STREAM [" + urlWithSig + "]" );

        if( !urlWithSig.contains( "http:" ) && !urlWithSig.contains( "https:" ) )
            {
            urlWithSig = "http:" + urlWithSig;
            }

        URL url = null;
        try 
            {
            url = new URL( urlWithSig );
            }
        catch( MalformedURLException e ) 
            {
            e.printStackTrace();
            seppuku( null );
            return;
            }

        /* Fire up the stream and show the video view */
        mStream.setDelegate( this );
        // The stream writes to the same cache path that launchFromFile later hands to the player.
        mStream.setFullPath( mCacheFilePath.getFullPath() );
        mStream.start( url );

        if( this.mScreen != null )
            {
            mScreen.mExtractor.setVisibility( View.GONE );
            mScreen.mVideoView.setVisibility( View.VISIBLE );
            }

        Log.i( TAG, "Finished launching video player STREAM" );
        }

    @Override
    public void updateBuffering( int num )
        {
        dispatchProxyProgressUpdate( num );
        }

    /* Update the screen with the new numbers of bytes 
     * that we've buffered . . .
     */
    private void dispatchProxyProgressUpdate( int aNumBytes )
        {
        // arg1 carries the message kind and arg2 the value. arg2 is an int, so counts must fit in
        // an int.
        Message msg = mProxy.obtainMessage();
        msg.arg1    = UPDATE_BUFFER_PROGRESS;
        msg.arg2    = aNumBytes;
        mProxy.sendMessage( msg );
        }
        
    /* Called when the stream has finished successfully; hides 
     * the progress display.
     * 
     * @param msg       The success message from the stream
     * 
     */
    @Override
    public void onSuccess( String msg )
        {
        if( DEBUG ) Log.i( TAG, "Success [" + msg + "]" );

        /* Hide the progress update label */
        Message message = mProxy.obtainMessage();
        message.arg1 = UPDATE_HIDE_PROGRESS;
        mProxy.sendMessage( message );
        }
        
    @Override
    public void onFailure( String msg )
        {
        Log.e( TAG, "Failed [" + msg + "]" );
        
        /* Hide the progress update label */
        Message message = mProxy.obtainMessage();
        message.arg1 = UPDATE_HIDE_PROGRESS;
        mProxy.sendMessage( message );
        }
        
    /* The total number of bytes in the file. The value passed to the 
     * progress display is padded by 18% to scale the labeling of the 
     * Progress Bar; the unpadded value is kept for the cache monitor.
     * 
     * @param aNumBytes  The number of bytes expected in the file
     * 
     */
    @Override
    public void setTotalBytesExpected( int aNumBytes )
        {
        Message msg  = mProxy.obtainMessage();
        msg.arg1     = SET_TOTAL_BYTES_EXPECTED;
        // Example: 1,000,000 bytes sends 1,180,000 to the screen, while mTotalBytesExpected keeps
        // 1,000,000. The double-to-int cast saturates at Integer.MAX_VALUE for inputs above about
        // 1.82 billion.
        msg.arg2     = (int) ( (float) aNumBytes * 1.18 );
        mProxy.sendMessage( msg );
        mTotalBytesExpected = aNumBytes;
        }

    

    /* __________________________________________________________________________
     * VimeoCacheMonitor control methods
     */
    
    public long numBytesPlayed()
        {
        // Position is turned into a whole percent first, so the result moves in 1% steps. Example:
        // 30,000 ms of 120,000 ms is 25%, which is 250,000 bytes of 1,000,000. For that file, each
        // step is 10,000 bytes.
        long retVal = 0;
        if( mScreen != null )
            {
            if( mScreen.videoView() != null )
                {
                // 100 times the position is int arithmetic and overflows past about 21.4 million
                // ms.
                // The duration is unknown (0 or -1) until the player is prepared.
                int duration = mScreen.videoView().getDuration();
                long positionInPercent = duration > 0 ? ( 100 * mScreen.videoView().getCurrentPosition() ) / duration : 0;
                if( mTotalBytesExpected > 0 )
                    {
                    retVal = ( ( mTotalBytesExpected * positionInPercent ) / 100 );
                    if( DEBUG ) Log.i( TAG, "Current position is [" + retVal + "] bytes, percentage is [" + ( (float)positionInPercent / 100.0 ) + "]" );
                    }
                }
            }
        return retVal;
        }
    
    public long numBytesDownloaded()
        {
        // Stays 0 when playing a cached file, because mStream is null then. The monitor treats 0
        // as no data and takes no action.
        return mStream != null ? mStream.mTotalBytesDownloaded : 0;
        }
    
    public boolean isDownloadComplete()
        {
        return mStream != null ? mStream.mComplete : false;
        }
    
    public void pauseVideo()
        {
        // The cache monitor calls from its own thread; views change on the UI thread.
        runOnUiThread( new Runnable() { public void run() {
        if( mScreen != null )
            {
            if( mScreen.videoView() != null )
                {
                /* Bring up the throbber dialog */
                mScreen.circleShow();
                
                /* Stop the video in its tracks, resume later. */
                mScreen.videoView().pause();
                }
            }
        } } );
        }
    
    public void restartVideo()
        {
        runOnUiThread( new Runnable() { public void run() {
        if( mScreen != null )
            {
            if( mScreen.videoView() != null )
                {
                /* Hide the throbber dialog */
                mScreen.circleHide();

                /* Resume the video that was paused earlier. */
                mScreen.videoView().start();
                }
            }
        } } );
        }

    
/* ____________________________________________________________________
 *                       Proxy for updating the screen during the download.
 * 
 * Messages from the stream and the extractor are posted here so the 
 * screen is updated on the UI thread.
 */
    class ProxyVideoController extends Handler
        {
        public ProxyVideoController()
            { }

        @Override
        public void handleMessage( Message msg )
            {
            int  updateValue = msg.arg2;

            switch( msg.arg1 )
                {
                case START_PLAYER :
                    {
                    // The player is launched only when the stream reports it is not already
                    // playing, so a repeated START_PLAYER does not restart the video.
                    if( !mStream.isPlaying() )
                        {
                        boolean itWorked = launchLocalFromProxy();
                        if( !itWorked )
                            {
                            Log.e( TAG, " *** Trouble starting video player" );
                            }
                        Log.w( TAG, "  ---> Video Player Started" );
                        }
                    else
                        {
                        Log.w( TAG, "  ---> No need to start the video, we're already running . . . " );
                        }
                    }
                    break;
                case UPDATE_BUFFER_PROGRESS :
                        if( mScreen != null )
                        {
                        updateBufferProgress( updateValue );
                        }
                    break;
                case SET_TOTAL_BYTES_EXPECTED :
                        if( mScreen != null )
                        {
                        mScreen.setTotalBytesExpected( updateValue );
                        }
                    break;
                case UPDATE_HIDE_PROGRESS :
                    if( mScreen != null )
                        {
                        mScreen.progressHide();
                        }
                    break;
                default :
                    {
                    Log.e( TAG, "Unrecognized Proxy Message [" + msg.arg1 + "]" );
                    break;
                    }
                }
            }
        }
    }

package com.zalriria.android.monsters.vimeo;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ClassUtils;

/* 
 * Watches the stream cache while the video plays. Pauses the video when 
 * playback eats too far into the downloaded data, and resumes it once 
 * enough has been re-buffered.
 * 
 */
public class VimeoCacheMonitor
	{
	public  static boolean             DEBUG                     = false;

    private final String               TAG                       = "DEBUG -- " + ClassUtils.getShortClassName( getClass() );

    /**
     * Pause once played exceeds downloaded - 5000. Resume once played falls below downloaded -
     * 10000. The 5000-byte gap keeps the monitor from toggling each tick. Example: paused at
     * played 95,001, it resumes once downloaded passes 105,001.
     */
    public static final int            CHECK_INTERVAL_MILLIS     = 750;
    public static final long           MIN_CACHE_BYTES_FOR_PAUSE = 5000;
    public static final long           MIN_CACHE_BYTES_FOR_RESTART = 10000;

    /**
     * All state here is static and shared by every instance. A later setDelegate replaces the
     * earlier delegate, and release on any instance stops the shared loop.
     */
    public static boolean              mEnabled                  = true;
    /**
     * Starts false and is not reset in start, so the first check takes the restart branch.
     */
    public static boolean              mVideoIsPlaying           = false;
    public static boolean              mIsRunning                = false;

    public static Thread               mChildThread              = null;

    public static VimeoCacheMonitorDelegate mDelegate            = null;

    Context                            mContext                  = null;
    public ExecutorService             mExecutor                 = null;
    
    
	public VimeoCacheMonitor( Context aContext )
		{
		mContext = aContext;
		}

	

	public void setDelegate( VimeoCacheMonitorDelegate aDelegate )
	    {
		mDelegate = aDelegate;
	    }
	
	
	
	/* Check the buffer and pause the video if we're running too low */
	private boolean isCacheDrainedTooFar()
	    {
		if( !isDownloadComplete() || !mVideoIsPlaying )
    	    {
		    // With nothing downloaded no decision is made, which keeps the video from being paused
		    // before data arrives.
		    if( numBytesDownloaded() == 0 )
                {
		        return false;
                }

			Log.i( TAG, "Checking on Drained Too Far,"
		           + "  played [" + numBytesPlayed() + "]"
			       + "  > Low Water [" + ( numBytesDownloaded() - MIN_CACHE_BYTES_FOR_PAUSE ) + "]" );

		    if( this.numBytesPlayed() > ( this.numBytesDownloaded() - MIN_CACHE_BYTES_FOR_PAUSE ) )
		        {
				pauseVideo();
		        }
	    	}
	    return true;
	    }

	/* Check the buffer and restart the video if enough has been buffered */
	private boolean isCacheFilledEnoughToRestart()
	    {
		if( !isDownloadComplete() || !mVideoIsPlaying )
    	    {
		    if( numBytesDownloaded() == 0 )
		        {
                return false;
		        }

	        Log.i( TAG, "Checking RESTART"
                    + "   played [" + numBytesPlayed() + "]"
                    + "  < High Water [" + ( numBytesDownloaded() - MIN_CACHE_BYTES_FOR_RESTART ) + "]" );

		    if( isDownloadComplete() || numBytesPlayed() < ( numBytesDownloaded() - MIN_CACHE_BYTES_FOR_RESTART ) )
	            {
			    restartVideo();
		        }
    		}
		return true;
	    }

	/**
	 * Each helper falls back to 0 or false while no delegate is set.
	 */
	private long numBytesPlayed()
	    {
	    return mDelegate != null ? mDelegate.numBytesPlayed() : 0;
	    }
	
	private long numBytesDownloaded()
	    {
	    return mDelegate != null ? mDelegate.numBytesDownloaded() : 0;
	    }

	private boolean isDownloadComplete()
        {
		return mDelegate != null ? mDelegate.isDownloadComplete() : false;
        }
	
	/**
	 * The flag changes only when a delegate is set, so the loop's choice of check changes only
	 * then.
	 */
	private void pauseVideo()
	    {
		if( mDelegate != null )
            {
		    mDelegate.pauseVideo();
		    mVideoIsPlaying = false;
            }
        }
	
	private void restartVideo()
	    {
		/* If we can, run and restart the video . . . */
		if( mDelegate != null )
		    {
			mDelegate.restartVideo();
			mVideoIsPlaying = true;
		    }
	    }
	
	public void enable()
		{
		mEnabled = true;
		}
	
	public void disable()
		{
		mEnabled = false;
		}
	
	public boolean enabled()
	    {
		return mEnabled;
	    }
	    
	public boolean isRunning()
	    {
		return mIsRunning;
	    }
	
	

	// ________________________________________________
	//                                          Threaded
	//
	/*
	 * Starts a background loop that pauses or restarts the video
	 * depending on how much has been buffered, until released.
	 */
	public void start()
	    {
        if( DEBUG )
            {
            Log.i( TAG, "Starting Cache Monitor" );
            }

		// Each pass sleeps first and then checks. An interrupt from release cuts the sleep short
		// so the loop can see mEnabled is false.
		Runnable job = new Runnable()
		    {
            public void run()
				{
                mChildThread = Thread.currentThread();
				Thread.currentThread().setName( "VimeoCacheMonitor-" + Thread.currentThread().getId() );

				mIsRunning = true;
				
				if( DEBUG )
				    {
				    Log.i( TAG, "Cache Monitor Started . . . . [" + isRunning() + "]" );
				    }

                /* Check on parent to see if we've collected enough data */
                while( mEnabled )
                    {
                	try
                        {
                        Thread.currentThread().sleep( CHECK_INTERVAL_MILLIS );
                        }
                    catch( InterruptedException e )
                        { }
    				
    				/* Pause while playing if drained, re-launch while paused if buffered */
                    if( mVideoIsPlaying )
					    {
						isCacheDrainedTooFar();
						}
					else 
					    {
						isCacheFilledEnoughToRestart();
					    }
                    }

                /* Clean up and leave */
                mIsRunning = false;
                
				if( DEBUG )
                    {
				    Log.i( TAG, "Cache Monitor Exiting . . . [" + isRunning() + "]" );
                    }
				}
		    };
		mEnabled = true;
		execute( job );
	    }
	    
	    
	public boolean execute( Runnable command )
		{
	    boolean retVal = true;

	    // Every call makes a new executor and replaces the reference, so release waits only on the
	    // most recent one.
	    mExecutor = Executors.newSingleThreadExecutor();
	    if( mExecutor != null )
	    	{
        	mExecutor.submit( command );
        	mExecutor.shutdown();
	    	}
	    else
	    	{
	    	retVal = false;
	    	}
		return retVal;
	    }
	    
	/**
	 * Clears the loop flag, wakes the sleeping thread, then blocks the caller for up to 1000 ms.
	 */
	public synchronized void release()
	    {
        /* The mEnabled flag tells the monitor loop to stay alive */
		mEnabled = false;

		/* Interrupt the thread to force it to wake up if it is sleeping */
        if( this.mChildThread != null )
	        {
            this.mChildThread.interrupt();
	        }

        /* Wait up to a second for the thread to clear out */
        if( this.mExecutor != null )
	        {
    	    try
    	        {
                this.mExecutor.awaitTermination( 1000, TimeUnit.MILLISECONDS );
    	        }
    	    catch( InterruptedException e )
    		    {
    	        Log.e( TAG, "Await Termination was Interrupted!" );
    		    }
	        }
	    }
	}

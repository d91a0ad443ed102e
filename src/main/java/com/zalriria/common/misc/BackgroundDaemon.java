/*
 * Polls on its own thread once a second while running. On each pass, if enabled, it flips a
 * client-paused flag through a low-water or high-water check. The thread and its callers share
 * mRunning, mEnabled, the counters and mState. stop ends the loop at the next pass, while disable
 * skips the work without ending the thread. The low-water check logs the VideoView set through
 * setVideoView, when there is one.
 */
package com.zalriria.common.misc;

import android.content.Context;
import android.util.Log;
import android.widget.VideoView;

import org.apache.commons.lang.ClassUtils;

/**
 * Background daemon that periodically queries the VideoView
 * while it is running and enabled.
 */
public class BackgroundDaemon {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	Context mContext = null;
	/**
	 * Volatile so the polling thread sees stop() called from another thread and leaves its loop.
	 */
	private volatile boolean mRunning = true;
	private boolean mEnabled = true;
	private boolean mClientPaused = false;
	private int mLoopCounter = 0;
	private int mWorkLoopCounter = 0;
	public static final int heartbeatMs = 1000;
	
	// State tracking
	public static final int STATE_IDLE = 0;
	public static final int STATE_MAIN_LOOP = 1;
	public static final int STATE_WORK_LOOP = 2;
	public static final int STATE_CHECK_LOW_WATER = 3;
	public static final int STATE_CHECK_HIGH_WATER = 4;

	public int mState;
	public VideoView mVideoView = null;


	public BackgroundDaemon(Context context) {
		mContext = context;
	}


	public void setVideoView(VideoView videoView) {
		mVideoView = videoView;
	}


	/**
	 * Only sets the flag; once the polling thread has exited, start must be called again to resume
	 * polling.
	 */
	public void run() {
		mRunning = true;
	}


	public void stop() {
		mRunning = false;
	}

	public boolean isRunning() {  return mRunning; }


	public void enable() {
		mEnabled = true; 
	}

	public void disable() { 
		mEnabled = false;
	}

	public boolean isEnabled() { return mEnabled; }

	public int loopCounter() { return mLoopCounter; }

	public int workLoopCounter() { return mWorkLoopCounter; }

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				while(mRunning) {
					mState = STATE_MAIN_LOOP;
					mLoopCounter++;
					
					if (mEnabled) {
						doWork();
					}

					try {
						Thread.sleep(heartbeatMs);
					} catch(InterruptedException ie) {
						continue;
					}
				} // END WHILE
			} // END RUN
		}).start(); // END NEW THREAD
	} // END START


	private void doWork() {
		mState = STATE_WORK_LOOP;
		mWorkLoopCounter++;
		
		// A paused client is checked only for data returning, otherwise only for data running out,
		// so each pass runs one check.
		if (mClientPaused) checkHighWater();
		else checkLowWater();
	}


	/**
	 * Marks the client as paused when no data is available.
	 */
	private void checkLowWater() {
		mState = STATE_CHECK_LOW_WATER;
		
		if (noDataAvailable()) {
			Log.i(TAG, "Data is unavailable");
			mClientPaused = true;
		}
	}


	/**
	 * Unpauses the client once data is available again.
	 */
	private void checkHighWater() {
		mState = STATE_CHECK_HIGH_WATER;
		
		if (dataAvailable()) {
			Log.i(TAG, "Data is available");
			mClientPaused = false;
		}
	}


	private boolean dataAvailable() {
		return true;
	}


	private boolean noDataAvailable(){
		if (mVideoView != null) { 

			Log.i(TAG, "   ===> Checking VideoView pos [" + mVideoView.getCurrentPosition() + 
					"]  duration [" + mVideoView.getDuration() + "]");

		}
		return false;
	}


} // END CLASS DEFINITION BackgroundDaemon

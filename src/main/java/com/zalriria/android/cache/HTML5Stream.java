/*
 * Plays a URL from a local cache file, as a VideoView, while FetchStreamedFileTask is still
 * filling that file. start(URL) needs setFullPath first; it clears the old file, creates a single
 * task, sets itself as the task's delegate and either plays at once or starts the download. The
 * task's callbacks start playback, either directly or through HTML5StreamDelegate.startPlayer,
 * relay progress, and set mComplete when the fetch ends either way. stop() disables further
 * playback and forwards to the task.
 */
package com.zalriria.android.cache;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.VideoView;

import com.zalriria.android.monsters.R;
import com.zalriria.common.item.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.ClassUtils;

public class HTML5Stream extends VideoView implements FetchStreamedFileDelegate {

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public static boolean DEBUG = false;
	
	//------------------

	Context mContext = null;

	private FetchStreamedFileTask mTask = null;
	private ExecutorService mStreamingFileTask = null;
	private String mFullPath = null;
	private URL mUrl = null;

	private final int STATE_INIT = 0;;
	private final int STATE_PLAYING = 1;
	private final int STATE_PAUSED = 2;
	/**
	 * Only STATE_PLAYING is ever assigned here, so setVideoPath and start run at most once per
	 * view.
	 */
	private int mState = STATE_INIT;
	
	HTML5StreamDelegate mDelegate = null;

	private Item mItem = null;
	
	/**
	 * Cleared by stop(); once false, start creates no task and callbacks no longer start playback
	 * or relay progress.
	 */
	private boolean mEnabled = true;

	/**
	 * Public so owners can poll it: reset when a task is created, and set true after either the
	 * success or the error callback.
	 */
	public boolean mComplete = false;
	/**
	 * Holds the last count the task reported, which is the bytes written before its current block.
	 */
	public long mTotalBytesDownloaded = 0l;
	
	//------------------
	
	public HTML5Stream(Context aContext, ExecutorService aStreamingFileTask) {
		super(aContext);
		mContext = aContext;
		mStreamingFileTask = aStreamingFileTask;
	}
	
	//------------------
	
	public void context(Context aContext) {
		mContext = aContext;
	}
	
	//------------------
	
	public void setDelegate(HTML5StreamDelegate aDelegate) {
		mDelegate = aDelegate;
	}
	
	//------------------
	
	public void setItem(Item aItem) {
		mItem = aItem;
	}
	
	//------------------
	
	public Item getItem() {
		return mItem;
	}
	
	//------------------
	
	public boolean setFullPath(String path) {
		mFullPath = path;
		return (mFullPath != null) ? true : false;
	}
	
	//------------------
	
	public String getFullPath() {
		return (mFullPath == null) ? null : mFullPath;
	}
	
	//------------------
	
	public void stop() {
		mEnabled = false;
		if (mTask != null) {
			mTask.stop();
		}
	}
	
	//------------------

	public String start(URL aUrl) {
		// Returns the cache path when a download is running, was just started or the file is
		// already playable; it returns null on a missing URL or path, a failed task constructor or
		// a refused start.
		String result = null;
		
		if (aUrl != null) {
			mUrl = aUrl;

			if (mFullPath == null) {
				Log.e(TAG, "No output file specified");

			} else {
				// mTask is assigned only here and never cleared, so later calls return the path
				// without starting a second download.
				if (mEnabled && mTask == null) {
					// Reset when a new task is created so callers can poll mComplete and the byte count.
					mComplete = false;
					mTotalBytesDownloaded = 0l;

					// Startup a new download tasks and then start playing after
					// the first N bytes are available.
					File fh;
					fh = new File(mFullPath);
					if (fh != null) {
						fh.delete();
					}

					try {
						// An output file that cannot be opened makes the constructor throw, and
						// start then returns null.
						mTask = new FetchStreamedFileTask(mContext, mUrl, mFullPath, mStreamingFileTask);
						
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						return result;
					}

					if (mTask == null) {
						return result;
					}

					mTask.setDelegate(this);
	

					// Check for a race and go ahead and play if the task finished
					// while we were getting this set up.
	
					FileInputStream str = mTask.openInputFile();
					fh = new File(mFullPath);
	
					// Playback starts with no download when the file already holds at least
					// THRESHOLD_FOR_START_PLAYING bytes (2,097,152); the probe stream is closed on
					// both branches.
					if (str != null &&
						fh != null &&
							fh.length() >= FetchStreamedFileTask.THRESHOLD_FOR_START_PLAYING)
					{
						try {
							str.close();
	
							if (mEnabled) {
								startPlaying();
							}
	
						} catch (IOException e) {
							e.printStackTrace();
						}								

						result = mFullPath;
	
					} else {
						if (str != null) {
							try {
								str.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// startStreaming refuses when storage is low, and in that case
						// onFetchError has already run on this thread.
						if (mEnabled && mTask.startStreaming()) {
							result = mFullPath;		
						}
					}
				} else {
					result = mFullPath;
				}
			}
		}
		
		return result;
	}
	
	//------------------
	
	@Override
	public void startPlaying() {
		if (mEnabled && mState != STATE_PLAYING) {
			mState = STATE_PLAYING;
			setVideoPath(mFullPath);
			start();
		}
	}
	
	//------------------
	
	@Override
	public void dispatchStartPlayingMsg() {
		// Hands starting to the owner and marks PLAYING, so the later startPlaying from
		// onFetchSuccess does nothing; with no delegate the state is left alone and onFetchSuccess
		// starts playback itself.
		if (mEnabled && mDelegate != null) {
			mDelegate.startPlayer();
			mState = STATE_PLAYING;
		}
	}
	
	//------------------
	
	@Override
	public void onFetchSuccess(String msg) {
		if (DEBUG) {
			Log.d(TAG, "Completed cache fetch [" + mFullPath + "]");
		}
		
		if (mEnabled) {
			startPlaying();
			
			if (mItem != null) {
				mItem.updateCacheStatus();
			}
		}
		
		if (mDelegate != null) {
			mDelegate.onSuccess(msg);
		}

		mComplete = true;
	}
	
	//------------------
	
	@Override
	public void onFetchError(String msg) {
		Log.e(TAG, "ERROR --> " + mContext.getString(R.string._error_phrase_900));
		Log.e(TAG, "ERROR --> " + msg);
		
		
		
		if (mDelegate != null) {
			mDelegate.onFailure(msg);
		}

		// Set before the hosting activity is finished; the cast below requires mContext to be an
		// Activity.
		mComplete = true;

		((Activity) mContext).finish();
	}
	
	//------------------

	@Override
	public void updateBuffering(int total) {
		if (mEnabled && mDelegate != null) {
			mDelegate.updateBuffering(total);
		}
	}

	//------------------
	

	@Override
	public void setTotalBytesExpected(int total) {
		if (mEnabled && mDelegate != null) {
			mDelegate.setTotalBytesExpected(total);
		}
	}

	//------------------
	

	@Override
	public void updateBytesDownloaded(long total) {
		// Stored even when disabled, so polling owners always see the latest count.
		mTotalBytesDownloaded  = total;
	}
}

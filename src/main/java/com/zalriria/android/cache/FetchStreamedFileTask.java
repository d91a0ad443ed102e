/*
 * Downloads a URL into a cache file on a worker thread so a video player can read the file while
 * it grows. The constructor opens the output file, and startStreaming checks free storage, may
 * start a keep-alive helper and submits a job to the executor. That job opens the connection,
 * checks content type and length in checkoutContent, then copies blocks in readAndStore. Progress,
 * the early start-playing signal and the final success or error all go to the
 * FetchStreamedFileDelegate. stop() may be called from another thread and ends the copy loop
 * through the volatile mEnabled flag.
 */
package com.zalriria.android.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.vimeo.VimeoKeepAlive;
import com.zalriria.android.monsters.vimeo.VimeoURLExtractor;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.ClassUtils;

public class FetchStreamedFileTask {
	// First we store the file on disk and then stream from the open file handle.
	
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public static final String mOurThreadName = "FetchStreamedFile";
	public static boolean DEBUG = false;
	
	Context mContext;
	FetchStreamedFileDelegate mDelegate;

	URL mUrl = null;
	String mFullPath = null;

	String mErrorMsg = null;	
	/**
	 * Filled by checkoutContent from the response header and read by readAndStore as the loop
	 * bound, so the content check must run first.
	 */
	int mContentLength = 0;
	/**
	 * Guards that the delegate hears dispatchStartPlayingMsg at most once per task, whether from
	 * the copy loop after the threshold or from the success path.
	 */
	boolean triggeredStartPlaying = false;
	/**
	 * Set in startStreaming only when both a signature and a clip id were found; stop() stops it,
	 * interrupts its thread and clears it.
	 */
	VimeoKeepAlive mKeepAlive = null;
	/**
	 * Volatile because stop() clears it from another thread while the job's copy loop polls it
	 * between reads and writes.
	 */
	private volatile boolean mEnabled = true;
	String mSignature = null;
	String mClipId = null;

	/**
	 * 262,144 bytes; the inner read loop fills a whole block before it is written, except for the
	 * last partial block.
	 */
	public static final int BLK_SIZE = 256*1024;
	/**
	 * 204,800,000 bytes; the copy loop stops once this many bytes are written, even if the
	 * declared length is larger.
	 */
	public static final int MAX_FILE_SIZE = 200*1024*1000;
	/**
	 * In bytes, compared in availableStorage against free blocks times block size.
	 */
	public static final int MIN_REQUIRED_FREE_STORAGE = 10*1000;
	/**
	 * 2,097,152 bytes; playback is requested once the written offset exceeds this, which with 256
	 * KB blocks happens after the ninth block (2,359,296), since eight blocks land exactly on the
	 * threshold.
	 */
	public static final int THRESHOLD_FOR_START_PLAYING = 2 * 1024 * 1024;
	public static final int STARTING_PERCENTAGE_FOR_UPDATES = 60;
	public static final int BLKS_BETWEEN_LOGGING = 20;

	private ExecutorService mStreamingFileTask = null;

	/**
	 * Opened truncating by the constructor, closed and reopened in append mode by
	 * dispatchStartPlayingMsg, and closed at the end of the job; readAndStore writes through
	 * whichever instance is current.
	 */
	FileOutputStream outFileStream = null;

	//------------------	
	// Open the output file and prepare for streaming.
	
	public FetchStreamedFileTask(Context aContext, URL aUrl, String aFullPath, ExecutorService aStreamingFileTask) throws NullPointerException, IOException {
		mContext = aContext;
		mStreamingFileTask = aStreamingFileTask;
		
		// With no executor the URL, path and output stream all stay null and nothing throws.
		if (mStreamingFileTask == null) {
			Log.e(TAG, "CANNOT LAUNCH WITHOUT AN EXECUTOR");

		} else {
			mUrl = aUrl;
			mFullPath = aFullPath;
			// Both values are taken from the URL text; setSignature can replace the signature
			// before startStreaming reads it.
			mSignature = VimeoKeepAlive.extractSignature(aUrl.toExternalForm());
			mClipId = VimeoKeepAlive.extractClipId(aUrl.toExternalForm());

			// aUrl is used before this check, so a null URL fails earlier with its own
			// NullPointerException.
			if (aFullPath == null) {
				throw new NullPointerException("Path is null");
			}

			try {
				// Append is false, so any existing file at the path is truncated and each task
				// starts from an empty cache file.
				outFileStream = new FileOutputStream(aFullPath, false);

			} catch (FileNotFoundException e) {
				// Rethrown with the path in the message; callers catching IOException also catch
				// this.
				throw new FileNotFoundException("Cannot open file ["+ aFullPath + "] ["+ e + "]");
			}
		}
	}

	/**
	 * Used when startStreaming finds too little storage: it closes the output stream, removes the
	 * partial file and then stops the keep-alive.
	 */
	private void tidyUpOnExit() {
		if (outFileStream != null && mFullPath != null) {
			try {
				closeQuietly(outFileStream);
				File tmp = new File(mFullPath);
				tmp.delete();

			} catch (Exception e) {
				Log.e(TAG, "Cannot delete cache file on cleanup ["+ mFullPath + "] ["+ e + "]");
			}
		}

		stop();
	}

	//------------------
	
	public void setDelegate(FetchStreamedFileDelegate aDelegate) {
		mDelegate = aDelegate;
	}
	
	//------------------
	
	public void setSignature(String aSignature) {
		mSignature = aSignature;
	}
	
	//------------------
	
	public void stop() {
		// Clearing the flag first makes the copy loop exit at its next check; the helper's thread
		// is interrupted in case it is waiting, and the field is cleared so later checks skip it.
		mEnabled = false;
		
		if (mKeepAlive != null) {
			mKeepAlive.stop();
			Thread targThread = mKeepAlive.getThread();
			
			if (targThread != null) {
				targThread.interrupt();
			}
			
			mKeepAlive = null;
		}
	}
	
	//------------------
		
	public boolean startStreaming() {
		boolean result = true;
		
		// This check runs on the caller's thread, so in this case onFetchError is delivered
		// synchronously before false is returned.
		if (!availableStorage()) {
			mErrorMsg = mContext.getString(R.string.html5_memory_error);
			tidyUpOnExit();
			if (mDelegate != null) mDelegate.onFetchError(mErrorMsg);
			result =  false;
			
		} else {
			// A stream whose URL carries a signature and clip id is kept alive while it downloads
			if (mSignature != null && mClipId != null) {
				mKeepAlive = new VimeoKeepAlive(mContext);
				try {
					mKeepAlive.setTargetURL(mUrl.toExternalForm());
					mKeepAlive.setSignature(mSignature);
					mKeepAlive.setClipId(mClipId);
					mKeepAlive.start();
				} catch (IOException e) {
					Log.e(TAG, "Keep alive not started ["+ e + "]");
					mKeepAlive = null;
				}
			}

			// The job runs on the executor thread, so every delegate callback below arrives there
			// rather than on the caller's thread.
			Runnable job = new Runnable() {
			    @Override
			    public void run() {
		    		 Thread.currentThread().setName(mOurThreadName);
	
		    		int ret = 0;
			    	URLConnection connection = null;
			    	
			        try {
			        	connection = mUrl.openConnection();
	
			        } catch (MalformedURLException e) {
			        	// bailOut does not end the job. The content check still runs, the read is
			        	// skipped, and the final check reports mErrorMsg to the delegate.
			        	bailOut(R.string.html5_malformed_url);
			        	Log.e(TAG, "Exception ["+ e + "]");
	
			        } catch (IOException e) {
			        	bailOut(R.string.html5_io_exception);
			        }
			        		        
			        //------------------ 
			        // Check out what will be downloaded
	
			        ret = checkoutContent(connection);
			        if (ret > 0) {
			        	bailOut(ret);
			        }
	
			        //------------------ 
			        // Fetch - Read - Store loop
	
					if (mErrorMsg == null) {
						// Runs only when no earlier step set an error; readAndStore returns 0 on
						// success or a string resource id.
						ret = readAndStore(connection);
						if(ret > 0) {
							bailOut(ret);
						}
					}
					// Closed on every path, before the delegate hears the result
					closeQuietly(outFileStream);

					//------------------ 
					// All done
	
					if (mErrorMsg != null) {
						if(mDelegate != null) {
							Log.d(TAG, "Returning to delegate (error) [" + mErrorMsg + "]");
							mDelegate.onFetchError(mErrorMsg);
						}
	
					} else {
						if(mDelegate != null) {
							if(DEBUG) {
								Log.d(TAG, "Returning to delegate (success) [" + mFullPath + "]");
							}
	
							// If the copy loop never crossed the threshold, for example with a
							// body of 2,097,152 bytes or less, start-playing is sent here just
							// before success.
							if (!triggeredStartPlaying) {
								triggeredStartPlaying = true;
								mDelegate.dispatchStartPlayingMsg();
							}
	
							mDelegate.onFetchSuccess(mFullPath);
						}
					}
			    }
			}
			;

			// startStreaming returns true once the job is queued; the outcome reaches the delegate
			// later.
			mStreamingFileTask.execute(job);
			result = true;
		}
		
		return result;
	}

	//------------------
	
	private void bailOut(int msg) {
		// msg is a string resource id; the text is resolved here so the delegate receives plain
		// text.
		mErrorMsg = mContext.getString(msg);
	}

	/**
	 * Close failures are logged and swallowed so the cleanup that follows still runs.
	 */
	private void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.e(TAG, "Close failed ["+ e + "]");
			}
		}
	}
	
	//------------------
	
	private int readAndStore(URLConnection connection) {
		// Returns 0 when the copy ends without an exception, or a string resource id for the
		// failure; a null connection returns 0 without reading.
		int result = 0;
		
		if (connection != null) {
			InputStream raw = null;
			BufferedInputStream in = null;

			try {
				raw = connection.getInputStream();
					
			} catch (IOException e) {
				Log.e(TAG, "Cannot get input stream ["+ e + "]");
				return R.string.html5_unknown_exception;

			} catch (NullPointerException e) {
				Log.e(TAG, "Cannot get input stream ["+ e + "]");
				return R.string.html5_unknown_exception;
			}
			
			try {
				// Create a buffer and move from the input stream to a storage buffer.					

				in = new BufferedInputStream(raw);
				byte data[] = new byte[BLK_SIZE];
				int read_cntr = 0;
				int offset = 0;
				int blkOffset;
				int bytesRead;

				//------------------

				if (outFileStream == null) {
					result = R.string.html5_open_output_failed;

				} else {
					// Sent before the loop so the delegate knows the full size before any progress
					// value arrives.
					setTotalBytesExpected(mContentLength);
					// This is the base added to every progress report: the share of mContentLength
					// given by UPDATE_PERCENT_LAUNCH_EXTRACTOR, computed in floating point and
					// truncated to int.
					int updatePercentage = (int) ((float) mContentLength * ((float)VimeoURLExtractor.UPDATE_PERCENT_LAUNCH_EXTRACTOR/100.0));
					
					if(mDelegate != null) {
						Log.v(TAG, "   === Setting initial progress for full file size ["+ updatePercentage + "]  of  ["+ mContentLength + "] should be [" + VimeoURLExtractor.UPDATE_PERCENT_LAUNCH_EXTRACTOR + "%]");
						mDelegate.updateBuffering(updatePercentage);
					}

					//------------------

					while (mEnabled && offset < mContentLength && offset < MAX_FILE_SIZE) {
						// Reads repeat into the same block until it is full or the stream ends,
						// since one read may return fewer bytes than asked.
						for (blkOffset = 0; mEnabled && blkOffset < BLK_SIZE; blkOffset += bytesRead) {
							bytesRead = in.read(data, blkOffset, (data.length - blkOffset));
							if (bytesRead == -1) {
								break;
							}
						}

						// Nothing more to read (stream ended early or task stopped).
						if (blkOffset == 0) {
							break;
						}

						// Update buffering for every block.
						if (mEnabled && mDelegate != null) {
							Log.i(TAG, "    == Updating progress with ["+ (offset + updatePercentage) + "] of ["+ mContentLength + "]");
							
							mDelegate.updateBuffering(offset + updatePercentage);
							mDelegate.updateBytesDownloaded(offset);
						}

						//------------------
						// Store the block
						
						if (mEnabled) {
							outFileStream.write(data, 0, blkOffset);
							outFileStream.flush();
							offset += blkOffset;

							// Copied to a local because stop() may null the field from another
							// thread between the check and the call.
							VimeoKeepAlive keepAlive = mKeepAlive;
							if (keepAlive != null) {
								keepAlive.updateProgress(offset);
							}
						}
						
						//------------------
						// Dispatch the start playing msg after we've buffered 2MB

						if (mEnabled &&
							!triggeredStartPlaying &&
							offset > THRESHOLD_FOR_START_PLAYING)
						{
							File fh = new File(mFullPath);
							if (DEBUG) {
								Log.d(TAG, "  STARTING video player, while caching proceeds ["+ fh.length() + "]");
							}
							
							dispatchStartPlayingMsg();
						}
						
						//------------------
						
						if (read_cntr > BLKS_BETWEEN_LOGGING) {
							read_cntr = 0;

						} else {
							read_cntr++;
						}
					}

					//------------------
					
					in.close();

					// Wrap up
					outFileStream.flush();
					outFileStream.close();
					
					// Stopped but left in the field; stop() is what clears it.
					if (mKeepAlive != null) {
						mKeepAlive.stop();
					}
				}

			} catch (FileNotFoundException e) {
				Log.i(TAG, "File Not Found [" + mFullPath + "]");
				result = R.string.html5_file_not_found;

			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of memory error");
				result = R.string.html5_memory_error;

			} catch (Exception e) {
				Log.e(TAG, "Unknown exception ["+ e + "]");
				result = R.string.html5_unknown_exception;

			} finally {
				closeQuietly(in);
			}


		} else {
		}
		
		return result;
	}
	
	//------------------
	
	private int checkoutContent(URLConnection connection) {
		// Checks the response before any byte is stored and records its length; it returns 0 to
		// continue or a string resource id. With a null connection getContentType throws, the
		// catch leaves contentType null, and the no-content-type id is returned.
		int result = 0;
		
		// Get content type
		String contentType = null;
		
		try {
			contentType = connection.getContentType();

		} catch (Exception e) {
			Log.e(TAG, "EXCEPTION ["+ e + "]");
		}

		// If not stream barf
		if (contentType == null) {
			result = R.string.html5_no_content_type;

		} else if (!contentType.startsWith("video/") &&
					 !contentType.startsWith("image/") &&
					 !contentType.startsWith("text/html") &&
					 !contentType.startsWith("text/plain"))
		{
			Log.e(TAG, "Content Type is [" + contentType + "]");
			result = R.string.html5_not_stream;

		} else {
			// Get content length.
			mContentLength = connection.getContentLength();
			// URLConnection gives -1 when the length is unknown, and the copy loop needs a length
			// as its end point.
			if (mContentLength == -1) {
				result = R.string.html5_no_content;

			} else {

				Sweeper sweep = new Sweeper(mContext);

				int required = mContentLength + 4;

				// Sweeping is tried only when haveRoom returns false; the error is set only if
				// sweep also returns false.
				if (!sweep.haveRoom(required) &&
						!sweep.sweep(required)) {
					result = R.string._error_phrase_901;

				} else {
					// Store the size of this source so we can determine when it is fully cached.
					CacheFilePath.storeContentSize(mContentLength, mFullPath);
				}
			}
		}
		
		return result;
	}

	//------------------

	private void dispatchStartPlayingMsg() {
		// Close and reopen the output file so it has the current length.
		
		File fh = new File(mFullPath);

		// Up to five flush-and-close attempts with 50 ms pauses; an interrupt during a pause
		// returns at once with the flag unset, so the next block past the threshold tries again.
		int closeAttemptCntr = 0;
		boolean closed = false;

		while(closeAttemptCntr < 5  && !closed) {
			closeAttemptCntr++;

			try {
				outFileStream.flush();
				outFileStream.close();
				closed = true;

			} catch (IOException e) {
				Log.e(TAG, "   Flush and close failed");

				try {
					Thread.sleep(50);

				} catch (InterruptedException e1) {
					return;
				}
			}
		}

		// If flush and close not successful don't reopen the file.
		if (closed) {
			fh = new File(mFullPath);
			// Set only after a successful close, so the delegate is told only once the file on
			// disk holds everything written so far.
			triggeredStartPlaying = true;

			if (mDelegate != null) {
				mDelegate.dispatchStartPlayingMsg();
			}

			// And re-open for writing.
			try {
				// Append mode continues where the closed stream stopped; if reopening fails the
				// field keeps the closed stream, the next write throws, and readAndStore reports
				// the unknown-exception id.
				outFileStream = new FileOutputStream(mFullPath, true);

			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFound -- Cannot open cache file [" + mFullPath + "] [" + e + "]");
				e.printStackTrace();
			}	
		}
	}

	//------------------
	
	protected void startPlaying() {
		// Marks start-playing as done, so neither the copy loop nor the success path sends it
		// again.
		if (mDelegate != null) {
			mDelegate.startPlaying();
		}
		
		triggeredStartPlaying = true;
	}

	//------------------
	
	private boolean availableStorage() {
		// Falls back to the data directory when no external directory is returned; free space is
		// available blocks times block size and must exceed MIN_REQUIRED_FREE_STORAGE, so 3 free
		// 4,096-byte blocks (12,288 bytes) pass and 2 (8,192 bytes) fail.
		boolean result = false;
				
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

		File path = Environment.getExternalStorageDirectory();    
		
		if (path == null) {
			path = Environment.getDataDirectory();
		}
		
		StatFs stat = new StatFs(path.getPath());
		
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
	    long availMemory = availableBlocks*blockSize;
	    
		if (availMemory > MIN_REQUIRED_FREE_STORAGE) {
			result = true;
		}

		return result;
	}

	
	//------------------ 
	
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
	
	/**
	 * Each byte becomes two lowercase hex digits plus a separator, so the output is three times
	 * the input length; the separator after the bytes at index 20, 40 and so on is a newline,
	 * otherwise a space. For example {0x0A, 0xFF} gives "0a ff " with a trailing space.
	 */
	public static String asHex(byte buf[])
	{
	 char[] chars = new char[3 * buf.length];
	 int j = 0;
	 for (int i = 0; i < buf.length; i++ )
	 {
	  // Masking before the unsigned shift keeps negative bytes inside the 16-entry table; 0xFF
	  // yields index 15 for both digits.
	  chars[i*3] = HEX_CHARS[ (buf[i] & 0xF0) >>> 4 ];
	  chars[i*3+1] = HEX_CHARS[ buf[i] & 0x0F ];
	  chars[i*3+2] = (j > 0 && (j % 20 == 0)) ? '\n' : ' ';
	  j++;
	 }
	
	 return new String(chars);
	}
	
	//------------------ 

	public String fullPath() 
	{
		return mFullPath;
	}
	
	//------------------ 
	
	private FileOutputStream openOutputFile() {
		// Returns null when no path is set or opening fails, since the exception is swallowed; a
		// successful open truncates the file.
		FileOutputStream result = null;


		if (mFullPath == null) {
			result = null;

		} else {
			try {
				File file = new File(mFullPath);
		
				result = new FileOutputStream(file, false);
		
			} catch (Exception e) { }
		}

		return result;
	}

	//------------------ 

	public FileInputStream openInputFile() {
		// Returns null when no path is set or opening fails; a returned stream belongs to the
		// caller, who must close it.
		FileInputStream result = null;

		if (mFullPath == null) {
			result = null;

		} else {
			try {
				File file = new File(mFullPath);

				result = new FileInputStream(file);

			} catch (Exception e) { }
		}

		return result;
	}

	//------------------
	
	public void deleteDataFile() {
		if (mFullPath != null) {
			try {
				File file = new File(mFullPath);
		
				// A failed delete is only logged; the method never throws.
				if (!file.delete()) {
					Log.e(TAG, "ERROR DELETING FILE ["+ mFullPath + "]");
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception deleting output file ["+ mFullPath + "]  ["+ e + "]");
			}
		}
	}
	
	//------------------
	
	private void updateBuffering(int totalBytes) {
		// Forwards only when a delegate is set; the two forwarding methods below follow the same
		// pattern.
		if (mDelegate != null) {
			mDelegate.updateBuffering(totalBytes);
		}
	}
	
	//------------------
	
	private void setTotalBytesExpected(int mContentLength) {
		if (mDelegate != null) {
			mDelegate.setTotalBytesExpected(mContentLength);
		}
	}
	
	//------------------
	
	private void updateBytesDownloaded(long mBytesDownloaded) {
		if (mDelegate != null) {
			mDelegate.updateBytesDownloaded(mBytesDownloaded);
		}
	}
}

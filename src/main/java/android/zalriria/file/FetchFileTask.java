package android.zalriria.file;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import com.zalriria.android.cache.CacheFilePath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ClassUtils;

/***************************************************************************************************
 * This class will contact a server and place the file into the standard cache location.
 * @Description <BR>
 **************************************************************************************************/
public class FetchFileTask {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	// -----------------------------------------------------------------------------
	// Protected
	// -----------------------------------------------------------------------------
	Context mContext;
	ThreadPoolExecutor executor = null;
	String mErrorMsg = null;
	
	// -----------------------------------------------------------------------------
	/** <BR>
	 * @param    aContext
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public FetchFileTask(final Context aContext) {
		
		// Store the context
		this.mContext = aContext;
		
		// Create a pool of background threads which will run the fetches
		executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(3);
		// Idle threads end after a second, so a discarded task leaves no threads running.
		executor.setKeepAliveTime(1, TimeUnit.SECONDS);
		executor.allowCoreThreadTimeOut(true);
		
	}

	/**Submits the runnable to the thread pool.<BR>
	 * @param    _runnable
	 * @return   TRUE=is running, FALSE=problem
	 * @internal	
	 */
	public boolean execute(Runnable _runnable) {
		if (executor == null) {
			return false;
		}
		
		executor.submit(_runnable);
		return true;
		
	}
	
	// =============================================================================================
	// P U B L I C   M E T H O D S
	// =============================================================================================
	// -----------------------------------------------------------------------------
	/** Wait for the thread to finish.<BR>
	 * @internal	
	 */
	// -----------------------------------------------------------------------------
	public void awaitTermination() {
		
		Log.i(TAG, "  --> Waiting for execution to terminate");
		
		try {
			executor.shutdown();
			executor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.i(TAG, "Got interrupted while waiting");
		}
		
	}
	
	
	// -----------------------------------------------------------------------------
	/** Launches a background fetch of the uri into the local cache. The delegate
	 * receives the result.
	 * @param    aUri
	 * @param    aDelegate
	 * @return   false if the fetch could not be launched
	 * @internal
	 * 	
	 */
	// -----------------------------------------------------------------------------
	public boolean fetchUri(final Uri aUri, FetchFileTaskDelegate aDelegate) {
		
		final Uri mUri = aUri;
		final FetchFileTaskDelegate mDelegate = aDelegate;
		boolean retval = false;
		
		if (aUri == null || aDelegate == null) {
			Log.e(TAG, "Cannot launch without a uri and a delegate");
			return retval;
		}
		
		Runnable _runnable = new Runnable() {
			
			@Override
			public void run() {
				Thread.currentThread().setName("FetchFile-"+Thread.currentThread().getId());
				final Fetcher aFetcher = new Fetcher(mContext);
				aFetcher.setFetcherDelegate(mDelegate);
				aFetcher.fetchAsyncWorker(mUri);
			}
		};

		retval = execute(_runnable);
		
		return retval;		
	}
	// =============================================================================================
	// W O R K E R   C L A S S
	// =============================================================================================
	/***************************************************************************************************
	 * Fetches a single uri into the local cache file and reports the result to the delegate.
	 * @Description <BR>
	 **************************************************************************************************/
	public class Fetcher {

		// -----------------------------------------------------------------------------
		// Protected
		// -----------------------------------------------------------------------------
		Context mContext=null;
		FetchFileTaskDelegate mFetcherDelegate=null;
		Uri mUri=null;
		String mErrorMsg=null;
		
		// =============================================================================================
		// C O N S T R U C T O R S
		// =============================================================================================
		// -----------------------------------------------------------------------------
		/** <BR>
		 * @param    aContext
		 * @internal	
		 */
		// -----------------------------------------------------------------------------
		public Fetcher(final Context aContext) {
			mContext = aContext;
		}
	
		// =============================================================================================
		// P U B L I C  
		// =============================================================================================
		// -----------------------------------------------------------------------------
		/** <BR>
		 * @param    aDelegate
		 * @internal	
		 */
		// -----------------------------------------------------------------------------
		public void setFetcherDelegate(FetchFileTaskDelegate aDelegate) {
			mFetcherDelegate = aDelegate;
		}
		
		/**The work, do the fetch of the fileName and return true or false.<BR>
		 * @param    aUri
		 * @return   true if the file is in the local cache
		 * @internal	
		 */
		public boolean fetchAsyncWorker(final Uri aUri) {
			
			boolean retval = false;
			
			mUri = aUri;
			final String aLocalFileName = CacheFilePath.localImgFilename(mUri.toString());

			
			// See if the image exists, if so, then do not bring down the file again
			File fh = new File(aLocalFileName);
			if (fh.exists()) {
				retval = true;
			}

			// We need to bring down the file
			else {

				retval = serverTransaction(mUri);
			}
			
			// -------------------------------------------------------------------------
			// Make the delegate call
			// -------------------------------------------------------------------------
			if (retval == true) {
				if (mFetcherDelegate != null) {
					mFetcherDelegate.onFetchFileTaskSuccess(aLocalFileName);
				}
				retval=true;
			} 
			
			// Else, we have an error and must call the error delegate
			else {
				if (mFetcherDelegate != null) {
					mFetcherDelegate.onFetchFileTaskError(mErrorMsg);
				}
				
			}
		
			return retval;
			
		}

		// =============================================================================================
		// P R I V A T E   M E T H O D S 
		// =============================================================================================
		/**
		 * Opens a connection to the uri and downloads it into the local cache file.
		 * @param    aUri
		 * @return   true if the file was stored
		 * @internal	
		 */
		private boolean serverTransaction(final Uri aUri) {
			
			boolean result=false;
			URL aUrl;
			URLConnection aConnection = null;

			// Convert the uri to a connection object
			try {

				aUrl = new URL(mUri.toString());
				aConnection = aUrl.openConnection();
				
			} catch (MalformedURLException e) {
				mErrorMsg = "Could not convert Uri to URL - Malformed URL [" + aUri.toString() + "]";
				Log.e(TAG, mErrorMsg);
				return result;
			} catch (IOException e) {
				mErrorMsg = "IOException during server connection [" + aUri.toString() + "] [" + e + "]";
				Log.e(TAG, mErrorMsg);
				return result;
			}			
			

			// No connection object
			if (aConnection == null) {
				mErrorMsg = "Connection is null";
				Log.e(TAG, mErrorMsg);
			} 
			
			// We have a connection, so initiate the bring down
			else {

				// Make sure the URL is an image
				if (preflight(aConnection) == false) {
					return result;
				}
				
				// At this point, perform the file transfer
				if (bringDownFile(aConnection, CacheFilePath.localImgFilename(aUrl.toExternalForm()))) {
					result = true;
				}

			}
			
			return result;
			
		}

		// -----------------------------------------------------------------------------
		/** <BR>
		 * @param    aConnection
		 * @internal	
		 */
		// -----------------------------------------------------------------------------
		private boolean preflight(URLConnection aConnection ) {

			boolean result = false;
			
			String contentType = aConnection.getContentType();
			int contentLength = aConnection.getContentLength();
			
			
			// Check the connection
			if (aConnection != null) {
			
				// Do we have a contentType back from the URL
				if (contentType == null) {
					mErrorMsg = "URL not reporting contentType";
					Log.e(TAG, mErrorMsg);
				}
				
				// Only images and html are accepted
				else if (contentType.startsWith("image/") == false && contentType.startsWith("text/html") == false) {
					
					
					mErrorMsg = "URL is not an image [" + contentType + "]";
					Log.e(TAG, mErrorMsg);
				}
				
				// Check the content length
				else if (contentLength == -1) {
					mErrorMsg = "URL contains no content [" + contentLength + "]";
					Log.e(TAG, mErrorMsg);
				} 
				
				// All good
				else {
					result = true;
				}
				
							
				
			}
			
			return result;
			
		}
		
		
		// -----------------------------------------------------------------------------
		/** <BR>
		 * @param    aConnection
		 * @param    aLocalFileName
		 * @internal	
		 */
		// -----------------------------------------------------------------------------
		private boolean bringDownFile(URLConnection aConnection, final String aLocalFileName) {

			try {
				

				// Start the download.
		        InputStream raw = aConnection.getInputStream();
		        int mContentLength = aConnection.getContentLength();
		        InputStream in = new BufferedInputStream(raw);
		        byte[] data;
		        int bytesRead = 0;
		        int offset = 0;
		        try {
		           data = new byte[mContentLength];
		           while (offset < mContentLength) {
		              bytesRead = in.read(data, offset, data.length - offset);
		              if (bytesRead == -1)
		                 break;
		              offset += bytesRead;
		           }
		        } finally {
		           in.close();
		        }

		        // Check if the file was truncated
		        if (offset != mContentLength) {
		           throw new IOException("URL content was truncated.");
		        } 
				

		        // Ensure that the file is written to the correct location
				File fh = new File(aLocalFileName);
				File parent = new File(fh.getParent());
				if (parent != null) {
					parent.mkdirs();
				}
			    FileOutputStream out = new FileOutputStream(aLocalFileName);
			    try {
			        out.write(data);
			        out.flush();
			    } finally {
			        out.close();
			    }
				
				return true;

			} catch (OutOfMemoryError e) {
				mErrorMsg = "There was a out of memory error";
				Log.e(TAG, mErrorMsg);
			} catch (Exception e) {
				mErrorMsg = e.getMessage() + "\nFile [" + aLocalFileName + "]";
				Log.e(TAG, mErrorMsg);
				
			}

			return false;
		}
		
	}	
	
	/**Returns the available storage at the path.<BR>
	 * @param    path
	 * @return   bytes
	 * @internal	
	 */
	public static long availableStorage(final String path) {
	   ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	   StatFs stat = new StatFs(path);
	   long blockSize = stat.getBlockSize();
	   long availableBlocks = stat.getAvailableBlocks();
	   long mem = blockSize * availableBlocks;
	   return mem;
	} 	

}

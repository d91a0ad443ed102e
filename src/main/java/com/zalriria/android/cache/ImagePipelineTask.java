package com.zalriria.android.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.zalriria.file.FetchFileTaskDelegate;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ClassUtils;

/**
 * Runs cache fetches one at a time on a single background thread and reports each result to a
 * delegate on that thread.
 */
public class ImagePipelineTask 
{
	private final String TAG = "DEBUG -- " +  ClassUtils.getShortClassName(getClass());

	// Single-thread executor that runs the fetch jobs.
	ThreadPoolExecutor executor = null;

	Context mContext = null;

	public ImagePipelineTask(Context   aContext)
	{
		mContext = aContext;

		long avail = availableMemory();

		Log.e(TAG, " =========================== Memory Available [" + avail + "]");

		// A single worker runs jobs in submission order, so only one job at a time writes the
		// shared mErrorMsg.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public long availableMemory()
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// 1048576 is 1024 * 1024, so this is whole megabytes rounded down; 314572800 bytes gives
		// 300.
		long availableMegs = mi.availMem / 1048576L;

		
		return availableMegs;
	}

	// Route the runnable to the executor. Returns false if there is no executor.
	public boolean execute(Runnable runnable)
	{
		boolean ret = true;

		if (executor == null)
		{
			ret = false;
		} 
		else 
		{
			executor.submit(runnable);
		}


		return ret;
	}

	public void awaitTermination()
	{
		Log.i(TAG, "  --> Waiting for execution to terminate");
		try
		{
			// Blocks for up to 10 seconds. It returns sooner only once the executor has terminated
			// after a shutdown. An interrupt ends the wait and is only logged.
			executor.awaitTermination(10, TimeUnit.SECONDS);
		}
		catch(InterruptedException e)
		{
			Log.i(TAG, "Got interrupted while waiting");
		}
	}

	/**
	 * Last error text, shared by every Fetcher of this task. A failing fetch passes it to the
	 * delegate.
	 */
	String mErrorMsg = null;

	/**
	 * Returns true once the job is queued, not when the fetch succeeds. Null arguments queue
	 * nothing and return false.
	 */
	public boolean overlayMediaTypeIcon(final Uri aUri, final FetchFileTaskDelegate aDelegate)
	{
		boolean ret = false;

		if ((aUri == null) || (aDelegate == null))
		{
			Log.e(TAG, "Cannot launch without a uri and a delegate");
		}
		else
		{
			//< Create the runnable to gather the file at the given url.
			Runnable run = new Runnable()
			{
				public void run()
				{
					// Names the worker by thread id so log lines can be matched to a job.
					Thread.currentThread().setName("FetchFile-"+ Thread.currentThread().getId());
					//< Create our Fetcher. We need it to persist until everything is done.
					Fetcher aFetcher = new Fetcher(mContext);

					//< Set the delegate.
					aFetcher.setFetcherDelegate(aDelegate);

					//< Run the transaction in this spot. It is already off the  UI thread,
					//< so we will be fine.
					Log.w(TAG, "*** Threads [" + Thread.activeCount() + "]  Memory [" + availableMemory() + "]  Fetcher is starting");
					aFetcher.fetchAsyncWorker(aUri);
					Log.w(TAG, "*** Thread [" + Thread.activeCount() + "] Memory [" + availableMemory() + "]  Fetcher is complete");
				}
			};

			//< Execute the runnable.
			ret = execute(run);		
		}



		return ret;
	}

	/** 
	 * The Fetcher class provides the interface to gather a file from a Url and store
	 * it in the local file cache. The local path of the file is passed to the delegate.
	 */
	public class Fetcher
	{
		Context mContext = null;

		public Fetcher(Context   aContext)
		{
			mContext = aContext;

		}

		//< The uri used by all kinds of internal systems.
		Uri  		mUri = null;

		//< The delegate that will be called as the post processes occur.
		FetchFileTaskDelegate mFetcherDelegate = null;

		public void setFetcherDelegate(FetchFileTaskDelegate aDelegate)
		{
			mFetcherDelegate = aDelegate;
		}



		/**
		 * Fetches the file for the given uri:
		 * - checks against the on-disk cache to see if the file is already there
		 * - otherwise retrieves it from the server and writes it to the cache
		 * - informs the delegate of success (with the local path) or of the error.
		 * 
		 * @param aUri
		 * @return true if the local file is available. 
		 */
		 public boolean fetchAsyncWorker(Uri aUri)
		{
			boolean ret = false;	

			mUri = aUri;

			// A file already at this path counts as a cache hit, with no size or age check.
			String aLocalFileName = localFilename("Img_", mUri.toString());

			//*** Task Thread ***
			File fh = new File(aLocalFileName);

			if (fh.exists()) 
			{
				ret = true;
			}
			else
			{
				ret = serverTransaction(mUri);
			}

			if (ret)
			{

				if (mFetcherDelegate != null)
				{
					mFetcherDelegate.onFetchFileTaskSuccess(aLocalFileName);
				}
			}
			else
			{
				if (mFetcherDelegate != null)
				{
					mFetcherDelegate.onFetchFileTaskError(mErrorMsg);
				}
			}

			return ret;
		};


		private boolean serverTransaction(Uri aUri) 
		{
			//*** Task Thread ***

			boolean ret = false;
			URL aUrl = null;
			URLConnection aConnection = null;
			try 
			{
				aUrl = new URL(mUri.toString());

				aConnection = aUrl.openConnection();

			} 
			catch (MalformedURLException e) 
			{
				mErrorMsg = "Could not convert Uri to URL - Malformed URL [" + aUri.toString() + "]";
				Log.e(TAG, mErrorMsg);
				return ret; //< We can't do anything with that!
			}
			catch (IOException e) 
			{
				mErrorMsg = "IOException during server connection [" + aUri.toString() + "] [" + e + "]";
				Log.e(TAG, mErrorMsg);
				return ret; //< Didn't open the connection.
			}

			if (aConnection == null)
			{
				mErrorMsg = "Connection is null";
				Log.e(TAG, mErrorMsg);
			}
			else
			{

				//< The transaction is underway.
				if (preflight(aConnection)) 		
				{
					//< Bring down the file.
					ret = bringDownFile(aConnection,localFilename("Img_", aUrl.toExternalForm()));
				} 
			}

			return ret;
		};


		private boolean preflight(URLConnection aConnection) 
		{
			//*** Task Thread ***
			boolean ret = false;

			String contentType = aConnection.getContentType();

			// This is -1 when the server sends no length.
			int contentLength = aConnection.getContentLength();


			if (aConnection == null)
			{
				//< Didn't open the connection.		
			}
			else
			{ 
				if (contentType == null) 
				{	
					mErrorMsg = "URL not reporting contentType";
					Log.e(TAG, mErrorMsg);
				}
				else if ((!contentType.startsWith("image/")) && (!contentType.startsWith("text/html")))
				{
					// 'text/html' is accepted as well as images.
					mErrorMsg = "URL is not an image [" + contentType + "]";
					Log.e(TAG, mErrorMsg);
				}
				else if (contentLength == -1)
				{
					mErrorMsg = "URL contains no content [" + contentLength + "]";
					Log.e(TAG, mErrorMsg);
				}
				else
				{
					//< All is good so return true.
					ret = true;
				}
			}

			return ret;
		};

		private boolean bringDownFile( URLConnection aConnection, String aLocalFileName)
		{
			boolean ret = false;

			//*** Task Thread ***

			InputStream raw=null;
			FileOutputStream out = null;
			try 
			{

				raw = aConnection.getInputStream();

				// Get length of the file to be downloaded 
				int mContentLength = aConnection.getContentLength();


				BufferedInputStream in = new BufferedInputStream(raw);
				byte bytes[];
				// The whole body is held in memory before writing. A large body can raise the
				// OutOfMemoryError caught below.
				bytes = new byte[mContentLength];
				int offset = 0;
				while (offset < mContentLength)
				{
					// A read may return fewer bytes than asked, so it loops until the buffer is
					// full or the stream ends.
					int read = in.read(bytes, offset, bytes.length-offset);

					if (read == -1)
					{
						break;
					}
					offset += read;
				} 

				// Clean up
				in.close();
				in =  null;
				raw = null;

				// A short body throws before anything is written, so no truncated file lands in
				// the cache.
				if( offset != mContentLength)
				{
					// Bytes don't match in count!
					throw new IOException("URL content was truncated.");
				}   

				File fh = new File(aLocalFileName);
				File fh2 = new File(fh.getParent());
				if (fh2 != null)
				{
					fh2.mkdirs();
				}

				out = new FileOutputStream(aLocalFileName); 
				out.write(bytes);
				out.flush();
				out.close();

				ret = true;
			} 
			catch (OutOfMemoryError e) 
			{	
				mErrorMsg = "There was a out of memory error";
				Log.e(TAG, mErrorMsg);
			}
			catch (Exception e) 
			{	
				mErrorMsg = e.getMessage() + "\nFile [" + aLocalFileName + "]";
				Log.e(TAG, mErrorMsg);
			}
			finally
			{
				try
				{
					if (raw != null)
					{
						raw.close();
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, "Could not close input stream");
				}
				try
				{
					if (out != null)
					{
						out.close();
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, "Could not close output stream");
				}
			}



			return ret;
		};
	}


	/** 
	 * This routine takes a partially constructed filename, and a url and converts
	 * it into a filespec that fully represents the file on the local system. 
	 * @param prefix
	 * @param url
	 * @return
	 */
	public static String localFilename(String prefix, String url)
	{
		String ret = null;

		String patt1 = "/images/media/";
		String patt2 = "/homev2/folders/";

		if (url.contains(patt1))
		{
			// Only the first marker counts; everything after it, subfolders included, is kept.
			int start = url.indexOf(patt1);
			ret = url.substring(start+patt1.length());
			ret = dataFilename(prefix, ret);
		}
		else if (url.contains(patt2))
		{
			int start = url.indexOf(patt2);
			ret = url.substring(start+patt2.length());
			ret = dataFilename(prefix, ret);     
		}
		else
		{

			try 
			{
				ret =   dataFilename(prefix, URLEncoder.encode(url, "UTF-8"));
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}

		return ret;
	}

	// Builds the data file path for the given url suffix. A suffix that would resolve
	// outside of the data directory is stored under its url-encoded name instead.
	private static String dataFilename(String prefix, String suffix)
	{
		String base = localDir() + "/zalriria/.data/";
		String path = base + prefix + suffix;

		try
		{
			// The trailing separator stops a sibling such as ".data2" from passing as inside
			// ".data".
			String baseDir = new File(base).getCanonicalPath() + File.separator;
			if (new File(path).getCanonicalPath().startsWith(baseDir))
			{
				return path;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			// Encoding turns '/' into %2F, so a suffix like "../../x" becomes a single file name
			// directly under base.
			return base + prefix + URLEncoder.encode(suffix, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static String localDir()
	{
		String ret="";

		// Root local sdcard; order is important
		File path = Environment.getExternalStorageDirectory();

		if(path==null) {
			path =  Environment.getDataDirectory();
		}

		ret = path.getAbsolutePath();
		return ret;
	}


	public static long availableStorage(String path)
	{
		long ret = 0;


		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are long, so the product of blocks and block size does not overflow int.
		ret = availableBlocks * blockSize;

		return ret;
	}



}

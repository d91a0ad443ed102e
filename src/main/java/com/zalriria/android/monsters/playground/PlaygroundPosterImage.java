/*
 * Builds the poster image for an item as a button-sized picture: the source image is scaled, a
 * media icon is laid over it, and the result is cached as a PNG "preformatted" file so later
 * requests only decode that file. A host activity supplies the fetch task, the executor and the
 * button size through the constructor or setContext, and callers register delegates before calling
 * fetchPoster. fetchPoster stores the item and returns a placeholder at once. Background jobs on
 * mImagePipelineTask then decode the cached file, build it from a local source file, or start a
 * download whose FetchFileDelegate callback builds it. Finished drawables go to the ItemDelegate
 * and each job reports to the progress delegate, with mItem, mBusyDrawable and mErrorDrawable
 * shared between the caller thread and those jobs.
 */
package com.zalriria.android.monsters.playground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.zalriria.ResourceFetcher;
import android.zalriria.file.FetchFileTask;
import android.zalriria.file.FetchFileTaskDelegate;
import android.util.Log;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.bitmaps.BitmapSizer;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.search.SearchActivity;
import com.zalriria.android.monsters.search.VisualSearchActivity;
import com.zalriria.common.item.Item;
import com.zalriria.common.item.ItemDelegate;
import com.zalriria.common.misc.ImageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.ClassUtils;

// +-----------------------------------------------------
// |   Class serves the functions of fetching PosterImages and displays the error and busy
// |   images while fetching occurs in async tasks
// |
// |   Handed a FetchFileTask, the Item for the image we want. It then builds the drawable in
// |   the background and sets the item's background to the drawable.
// |
// |   When the button drawable is first loaded we write out the formatted icon to the data directory.
// |   This has the base with the media icon overlaid.  When finished reading the formatted image cache
// |   that saved icon if we need to refetch this item.
// |
// +-----------------------------------------------------

public class PlaygroundPosterImage extends HashMap<String,Object>
{
	/**
	 * getClass() is resolved at run time, so a subclass gets its own short name in the tag.
	 */
	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());

	/**
	 * Static, so one switch governs every instance. Besides extra logging it enables the System.gc
	 * calls in fetchPoster and the bitmap dumps in processFile.
	 */
	private static boolean showAllDebugInformation = false;
	
	//  FetchFile Delegate gets called when there is a result returned from the fetch
	private FetchFileTaskDelegate mDelegate = null;
	/**
	 * Receives every finished or error drawable through onDrawableRequest. When it is null,
	 * background jobs still run and report progress but hand nothing back, and the cached-file job
	 * skips decoding altogether.
	 */
	private ItemDelegate mItemDelegate = null;
	/**
	 * Told once per item when a background job finishes or fails, so a caller can count completed
	 * posters.
	 */
	private PlaygroundPosterImageProgressDelegate mProgDelegate = null;
	
	//  The task that we'll use to pursue the fetching of the poster image
	private FetchFileTask mFetchFileTask = null;
	/**
	 * Recreated on every fetchPoster call and passed to mFetchFileTask.fetchUri as the download
	 * callback.
	 */
	private FetchFileDelegate mFetchFileDelegate = null;
	
	/**
	 * Both placeholders are loaded lazily from resources. The cached-file job recycles their
	 * bitmaps and sets these fields back to null, so each use re-checks and reloads them.
	 */
	public Drawable mBusyDrawable = null;
	public Drawable mErrorDrawable = null;

	/**
	 * Copied from the activity's static field only by the PlaygroundActivity constructor;
	 * setContext leaves it unchanged.
	 */
	public PlaygroundPageVector mPageVector = null;

    //  Task for starting up pipeline tasks
    private ExecutorService mImagePipelineTask = null;

	/**
	 * Defaults used until a host activity supplies its size; they bound both the scaling and the
	 * overlay in processFile and the app-icon base in writeOutTempFile.
	 */
	private int mButtonWidth=400;
	private int mButtonHeight=300;
    /**
     * Loads the loading and load_error resources. A new fetcher is built for each context that is
     * set.
     */
    private ResourceFetcher mFetcher=null;

	/**
	 * Only read and written through the two loadIsFinal methods; nothing in this class changes it.
	 */
	private boolean mPosterLoadIsFinal = false;

	/**
	 * Supplies resources for new BitmapDrawables and the cache base path. Several paths cast it to
	 * PlaygroundActivity.
	 */
	Context mContext = null;
	/**
	 * Set by fetchPoster and read by the background jobs when they run, not when they are queued.
	 * If fetchPoster is called again with another item, jobs still waiting will report against the
	 * newer item.
	 */
	public Item mItem = null;
	  
	/**
	 * Leaves the fetcher, executor and fetch task null, so setContext must run before any load.
	 */
	public PlaygroundPosterImage()
	{
		
	}
	
	/**
	 * Copies the shared fetch task, executor and button size from the hosting activity, so every
	 * poster on that activity queues its work on the same executor.
	 */
	public PlaygroundPosterImage( PlaygroundActivity aContext )
	{
		mContext = aContext;
		mFetchFileTask = aContext.mFetchFileTask;
		mImagePipelineTask = aContext.mImagePipelineTask;
		mButtonWidth = aContext.mButtonWidth;
		mButtonHeight = aContext.mButtonHeight;
		mPageVector = PlaygroundActivity.mPageVector;
        mFetcher = new ResourceFetcher( (PlaygroundActivity) mContext );
	}

	/**
	 * aClass is compared with Class.toString(), which yields "class " followed by the fully
	 * qualified name, so callers must pass e.g. SearchActivity.class.toString() and not getName().
	 * If no branch matches, only mContext changes and the other fields keep their earlier values.
	 */
	public void setContext( Context aContext, String aClass )
	{
		mContext = aContext;
		
		if( aClass.equals(PlaygroundActivity.class.toString()) )
		{
			mFetchFileTask = ((PlaygroundActivity) aContext).mFetchFileTask;
			mImagePipelineTask = ((PlaygroundActivity) aContext).mImagePipelineTask;
			mButtonWidth = ((PlaygroundActivity) aContext).mButtonWidth;
			mButtonHeight = ((PlaygroundActivity) aContext).mButtonHeight;
	        mFetcher = new ResourceFetcher( (PlaygroundActivity) mContext );
		}
		else if( aClass.equals(VisualSearchActivity.class.toString()) )
		{
			mFetchFileTask = ((VisualSearchActivity) aContext).mFetchFileTask;
			mImagePipelineTask = ((VisualSearchActivity) aContext).mImagePipelineTask;
			mButtonWidth = ((VisualSearchActivity) aContext).mButtonWidth;
			mButtonHeight = ((VisualSearchActivity) aContext).mButtonHeight;
	        mFetcher = new ResourceFetcher( (VisualSearchActivity) mContext );
		}
		else if( aClass.equals(SearchActivity.class.toString()) )
		{
			mFetchFileTask = ((SearchActivity) aContext).mFetchFileTask;
			mImagePipelineTask = ((SearchActivity) aContext).mImagePipelineTask;
			mButtonWidth = ((SearchActivity) aContext).mButtonWidth;
			mButtonHeight = ((SearchActivity) aContext).mButtonHeight;
	        mFetcher = new ResourceFetcher( (SearchActivity) mContext );
		}
	}

	/**
	 * Takes the fetch task directly but still reads the executor and size from aContext. aContext
	 * must therefore be a PlaygroundActivity, or the cast throws ClassCastException.
	 */
	public void setContext( Context aContext, FetchFileTask aFetchFileTask )
	{
		mContext = aContext;
		mFetchFileTask = aFetchFileTask;
		mImagePipelineTask = ((PlaygroundActivity) aContext).mImagePipelineTask;
		mButtonWidth = ((PlaygroundActivity) aContext).mButtonWidth;
		mButtonHeight = ((PlaygroundActivity) aContext).mButtonHeight;
        mFetcher = new ResourceFetcher( (PlaygroundActivity) mContext );
	}

	/**
	 * This delegate is only used to forward download errors from FetchFileDelegate.
	 */
	public void setDelegate( FetchFileTaskDelegate aDelegate )
	{
		mDelegate = aDelegate;
	}

	public void setProgDelegate( PlaygroundPosterImageProgressDelegate aDelegate )
	{
		mProgDelegate = aDelegate;
	}

	public void setItemDelegate( ItemDelegate aDelegate )
	{
		mItemDelegate = aDelegate;
	}

	
	public void setFetchFileTask( FetchFileTask aFetchFileTask )
	{
		mFetchFileTask = aFetchFileTask;		
	}

	public boolean loadIsFinal()
	{
		return mPosterLoadIsFinal;
	}

	public void loadIsFinal( boolean isFinal )
	{
		mPosterLoadIsFinal = isFinal;
	}

	
	/**
	 * Returns false both when no name can be built and when the file is absent. It says nothing
	 * about whether the file decodes.
	 */
	public boolean preformattedFileExists()
	{
		boolean ret = false;

		if( preformattedFileName() != null )
		{
			File fh = new File( preformattedFileName() );
			
			if( fh.exists() )
			{
				ret = true;
			}
		}

		return ret;
	}

	//   We need to double check all returned drawables.
	//   If we have some error loading let's retry
	public boolean saveDrawable( Drawable aDrawable )
	{
		boolean ret = false;

        if( showAllDebugInformation )
        {
		    Log.w(TAG,"   +++++++++++++++++++++++++++  Saving PreFormatted File ["+aDrawable+"]");
        }

        // doubleCheckPathForApp only yields a path for application items. A non-application item
        // without an icon path therefore stops here with false.
        if( mItem.iconFilenameFull() == null )
		{
			String lFileName = doubleCheckPathForApp();
			
			if( lFileName != null )
			{
				mItem.iconFilenameFull( lFileName );
			}
			else
			{
				Log.e(TAG,"Local CacheFilePath for ["+mItem.name()+"] is NULL");
				return ret;
			}
		}

		if( aDrawable == null )
		{
			Log.e(TAG,"Drawable is Null");
		}
		else
		{
	        if( showAllDebugInformation )
			{
				Log.w(TAG," ==> Getting Bitmap from BitmapDrawable ["+mItem.name()+"]");
			}

	        // The cast assumes a BitmapDrawable; any other Drawable type throws ClassCastException
	        // to the caller.
	        Bitmap bm = ((BitmapDrawable)aDrawable).getBitmap();
			
			if( bm == null )
			{
				Log.e(TAG,"Drawable does not contain a bitmap for item ["+mItem.name()+"]");
				return ret;
			}
			else if( bm.isRecycled() )
			{
				// The bitmap is read a second time after the collector runs. The method gives up
				// with false if it is still null or recycled.
				Log.w(TAG," ==> Bitmap ["+bm+"] for item ["+mItem.name()+"] was recycled, trying to load it again");
				
		        System.gc();

		        bm = ((BitmapDrawable)aDrawable).getBitmap();
				
				if( bm == null )
				{
					Log.e(TAG,"==> 2nd PASS, Cannot save NULL bm Drawable for item ["+mItem.name()+"]");
					return ret;					
				}
				else if( bm.isRecycled() )
				{
					Log.e(TAG,"==> 2nd PASS, Cannot save Preformatted Button Drawable for item ["+mItem.name()+"]  bitmap ["+bm+"] is recycled");
					return ret;
				}
			}

			// Registered with BitmapManager so that recycleBitmapAllCopies below can release this
			// bitmap after the write.
			BitmapManager.registerBitmap( mItem.name()+"_recycled2", bm );

			String lFileName = preformattedFileName();		

			if( mItem.iconFilenameFull() == null )
			{
				String lFileName2 = doubleCheckPathForApp();
				
				if( lFileName2 != null )
				{
					mItem.iconFilenameFull( lFileName2 );
				}
				else
				{
					Log.e(TAG,"Local CacheFilePath for ["+mItem.name()+"] is NULL");
					return ret;
				}
			}

			//  Remove any old file, then make sure the directory exists or make it
			File fh = new File(lFileName);
			
			// Any earlier file is removed first so that a failed write cannot leave an older image
			// behind under the same name.
			if( fh != null && fh.exists() )
			{
				fh.delete();
			}

			String path = lFileName;
			
			// Keeps only the parent directory for mkdirs: "/data/cache/x_fmt.png" becomes
			// "/data/cache". A name without a slash is left as it is.
			if( path != null && path.contains("/") )
			{ 
				path = path.substring(0,path.lastIndexOf("/"));
			}

	        fh = new File(path);
			fh.mkdirs();
			
			if( showAllDebugInformation )
			{
				Log.d(TAG,"  Saving Local preformatted file ["+mItem.name()+"] localName ["+lFileName+"] size ["+aDrawable.getIntrinsicWidth()+"] x ["+aDrawable.getIntrinsicHeight()+"]");
			}
			
			FileOutputStream out = null;
			
			try
			{
				//  Open file to output
			   out = new FileOutputStream(lFileName);
			   
			   //  Compress the image into the file stream
			   bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			   
			   //  Ask the stream to let go.
			   out.flush();
			   out.close();
			}
			catch( Exception e )
			{
				// On any write failure the bitmap is released and the partial file is deleted.
				// Without the delete, preformattedFileExists would later report a truncated file
				// as a valid cache.
				Log.e(TAG,"Error saving file ["+e+"] for item ["+mItem.name()+"] in saveDrawable");

				BitmapManager.recycleBitmapAllCopies( bm );
				
				try
				{
					out.close();
				}
				catch( Throwable t )
				{
					//  Ignore failures while closing the stream
				}
				
				fh = new File(lFileName);
				
				if( fh != null && fh.exists() == true )
				{
					fh.delete();
				}

				return ret;
			}

	        if( showAllDebugInformation )
			{
				Log.d(TAG,"  Releasing Bitmap after Formatted Save");
			}
			
	        // Recycled only after the stream is closed, because compress still reads the pixels.
	        BitmapManager.recycleBitmapAllCopies( bm );
			
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Saves only when no preformatted file exists yet. An existing file counts as success without
	 * being read or compared, so a stale image is never replaced by this call.
	 */
	public boolean checkAndSaveDrawable( Drawable aDrawable )
	{
		boolean ret = false;

		//  Get local reference to the file name.
		//  Need to get the Package Name information or fail
		if( mItem.iconFilenameFull() == null )
		{
			String lFileName = doubleCheckPathForApp();
			
			if( lFileName != null )
			{
				mItem.iconFilenameFull( lFileName );
			}
			else
			{
				Log.e(TAG,"Local CacheFilePath for ["+mItem.name()+"] is NULL");
				return ret;
			}
		}

		//  Add local file system storage location
		String localName = preformattedFileName();
		
		if( localName == null )
		{
			Log.e(TAG,"Local name for preformatted file ["+mItem.iconFilenameFull()+"]  CacheFile ["+CacheFilePath.localImgFilenameForApp(mItem.pkgName())+"] is null");
		}
		else
		{
			File fh = new File(localName);
			
			if( fh != null && fh.exists() )
			{
				ret = true;
			}
			else
			{
				ret = saveDrawable( aDrawable );
			}
		}

		return ret;
	}
	
	/**
	 * Runs on the caller's thread and never queues work. It returns the decoded cached file when
	 * one exists, the loading resource when none exists, and the error drawable when no path can
	 * be built or decoding fails. The error drawable is refreshed first so that fallback can
	 * always be drawn.
	 */
	public Drawable checkAndLoadDrawableSynchronous( )
	{
		Drawable ret = null;

		if( showAllDebugInformation )
		{
			Log.w(TAG,"Checking for PlaygroundPosterImage ["+mItem.name()+"]");     	
			
			Log.d(TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  ErrorDrawable ["+mErrorDrawable+"]");
			Log.d(TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  mFetcher ["+mFetcher+"]");
		}

		if( mErrorDrawable == null )
		{
			// The cast assumes the resource is a bitmap, because the next step reads its Bitmap
			// directly.
			mErrorDrawable = (BitmapDrawable)mFetcher.getResourceDrawable(R.drawable.load_error);
		}
		
		if( showAllDebugInformation )
		{
			Log.d(TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  ErrorDrawable ["+mErrorDrawable+"]");     	
			Log.d(TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  mFetcher ["+mFetcher+"]");
		}

		// The cached-file background job recycles this bitmap after delivering a poster, so a
		// drawable kept from an earlier call may hold a dead bitmap and is reloaded.
		Bitmap bm = ((BitmapDrawable)mErrorDrawable).getBitmap();

		if( bm == null || bm.isRecycled() )
		{
			mErrorDrawable = (BitmapDrawable)mFetcher.getResourceDrawable(R.drawable.load_error);

			if( mErrorDrawable == null )
			{
				Log.e(TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~  mErrorDrawable is now NULL (After trying to reload)");
			}
			else
			{
				bm = ((BitmapDrawable)mErrorDrawable).getBitmap();

				if( bm == null || bm.isRecycled() )
				{
					Log.e(TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~    2nd PASS mErrorDrawable ["+bm+"] is RECYCLED!");
				}
				else
				{
					BitmapManager.registerBitmap( "mErrorDrawable", bm );
				}
			}
		}

		//  First attempt to retrieve the preformatted image from file system
		if( mItem.iconFilenameFull() == null )
		{
			String lFileName = doubleCheckPathForApp();
			
			if( lFileName != null )
			{
				mItem.iconFilenameFull( lFileName );
			}
			else
			{
				Log.e(TAG,"Local CacheFilePath for ["+mItem.name()+"] is NULL");
				ret=mErrorDrawable;
				return ret;
			}
		}

		preformattedFileName();
		
		if( !preformattedFileExists() )
		{
			// A missing file is not an error here. The caller gets the loading placeholder and
			// must start fetchPoster to create the file.
			Log.v(TAG,"PREFORMATTED FILE DOES NOT EXIST ["+mItem.name()+"]");

			ret = mFetcher.getResourceDrawable(R.drawable.loading);
		}
		else
		{
			ret = getPreformattedFile();
			
			if( ret == null )
			{
				ret = mErrorDrawable;
			}
		}
		
		return ret;
	}
	
	/**
	 * Application items are keyed by package name and all other items by their icon path. Returns
	 * null, after logging, when the item or its type is missing.
	 */
	public String preformattedFileName()
	{
		String ret = null;

		if( mItem == null )
		{
			Log.e(TAG,"item is NULL");
		}
		else if( mItem.type() == null )
		{
			Log.e(TAG,"item TYPE is NULL");
		}
		else 
		{
			if( mItem.type().equalsIgnoreCase( "application" ) )
			{					
				ret = CacheFilePath.localPreformattedFilenameForApp(mItem.pkgName());
			}
			else
			{
				if( mItem.iconFilenameFull() == null )
				{
					Log.e(TAG,"Could not get preformatted filename for ["+mItem.name()+"]");
				}
				
				ret = CacheFilePath.localPreformattedFilename(mItem.iconFilenameFull());
			}
			
			if( showAllDebugInformation )
			{
				Log.w(TAG,"### Preformatted Filename is ["+ret+"]");			
			}
			
		}
		
		return ret;
	}

	/**
	 * Only application items get a derived local image name, built from the package name. Every
	 * other type returns null, which the callers treat as "no path available".
	 */
	public String doubleCheckPathForApp()
	{
		String ret = null;
		
		if( mItem.type() == null )
		{
			return ret;
		}

		if( mItem.type().equalsIgnoreCase( "application" ) )
		{
			ret = CacheFilePath.localImgFilenameForApp(mItem.pkgName());
			
			if( ret == null )
			{
				Log.e(TAG,"Local CacheFilePath for App ["+mItem.name()+"] is NULL");
			}
		}
		else
		{
			Log.e(TAG,"Local Filename ["+mItem.name()+"] is Null");
		}
		
		return ret;
	}
	
	//  Loads the preformatted file from the file system
	public Drawable getPreformattedFile()
	{
		// Returns null on any failure, including out-of-memory, so callers can fall back to the
		// error drawable or a refetch.
		Drawable ret = null;
		Bitmap bm = null;
		  
		if( showAllDebugInformation )
		{
			Log.w(TAG,"Loading in Drawable for ["+mItem.name()+"]  ["+preformattedFileName()+"]");
		}
		
		if( preformattedFileName() == null )
		{
			Log.e(TAG,"Formatted Filename is null for ["+mItem.name()+"]");
		}
		else 
		{				
			try
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;	//  Prevents automatic rescaling in hdpi and xhdpi devices
				opts.inPurgeable = true;
				// A sample size of 2 halves each side, so a 400x300 cached file decodes to
				// 200x150, a quarter of the pixels of the saved image.
				opts.inSampleSize = 2;
				
				if( showAllDebugInformation )
				{
					Log.w(TAG,"   ---->  Starting BitmapFactory.decodeFile ["+preformattedFileName()+"]");
				}

				bm = BitmapFactory.decodeFile( preformattedFileName(), opts );

				if( showAllDebugInformation )
				{
					Log.w(TAG,"   ---->  Done     BitmapFactory.decodeFile ["+bm+"]   ["+preformattedFileName()+"]");
				}

				if( bm == null )
				{
					ret = null;
				}
				else
				{
					// The decoded bitmap is recorded with BitmapManager under the item name before
					// it is wrapped.
					BitmapManager.registerBitmap( mItem.name()+"_preFmt", bm, false );

					if( showAllDebugInformation )
					{
						Log.w(TAG,"   ---->  Starting new BitmapDrawable ["+mItem.name()+"]");
					}

					ret = new BitmapDrawable( mContext.getResources(), bm );
					
					if( showAllDebugInformation )
					{
						Log.w(TAG,"   ---->  Done     new BitmapDrawable ["+ret+"]   ["+mItem.name()+"]");
					}
				}
				
			}
			catch ( OutOfMemoryError e )
			{
				Log.e(TAG," OOME  Thread [" + Thread.currentThread().getName() + "] Item ["+mItem.name()+"]");
			}
	        catch (Exception e)
	        {
	    		Log.e(TAG,"Trouble reading PNG file ["+mItem.name()+"]  ["+preformattedFileName()+"]  ["+e+"]");
	        }
		}
		
		return ret;
	}
	
	//   Returns the busy drawable and loads the preformatted file in the background
	public Drawable getPreformattedFileAsync()
	{
		// Returns at once: the busy drawable when a job is queued, or the error drawable when no
		// item or fetch task is set. The decoded poster arrives later through the item delegate on
		// the executor thread.
		Drawable ret = null;
		
		if( mBusyDrawable == null )
		{
			mBusyDrawable = mFetcher.getResourceDrawable(R.drawable.loading);
			
			// The cast assumes the loading resource is a bitmap drawable. The bitmap is registered
			// under a per-item name.
			BitmapManager.registerBitmap( "PlaygroundPoster_"+mItem.name()+"_busy" ,((BitmapDrawable)mBusyDrawable).getBitmap() );
		}

		if( mErrorDrawable == null )
		{
			mErrorDrawable = mFetcher.getResourceDrawable(R.drawable.load_error);

			BitmapManager.registerBitmap( "PlaygroundPoster_"+mItem.name()+"_error" ,((BitmapDrawable)mErrorDrawable).getBitmap() );
		}
		
		//  Create an asynchronous task to load the image drawable
		if( mItem == null )
		{
			Log.e(TAG," -- ITEM is NULL!!");
			ret = mErrorDrawable;
		}
		else if( mFetchFileTask == null )
		{
			Log.e(TAG," -- Task is Null!!, Need to start an executor");
			ret = mErrorDrawable;
		}
		else
		{
			Runnable job = new Runnable()
			{
				public void run()
				{
					// The current worker thread is renamed and lowered in priority so poster
					// decoding yields to other work.
					Thread.currentThread().setName("ImagePipeline");
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					Thread.yield();

					// Without an item delegate there is nobody to receive the image, so nothing is
					// decoded and only progress is reported.
					if( mItemDelegate != null )
					{
						Drawable retDrawable = getPreformattedFile();

						if( showAllDebugInformation )
						{
							Log.w(TAG,"   ^^^^ Getting preformatted file size ["+retDrawable.getIntrinsicWidth()+"] x ["+retDrawable.getIntrinsicHeight()+"]");
						}

						if( retDrawable != null )
						{
							//  Handle the interface
							if( retDrawable != null )
							{
								((BitmapDrawable)retDrawable).getBitmap();
								
								// The delegate is called before the placeholders are recycled. A
								// receiver swaps out the busy drawable it is showing before that
								// drawable's bitmap is freed.
								mItemDelegate.onDrawableRequest( mItem, retDrawable );
							}

							// Recycled and set to null so the next request loads fresh
							// placeholders instead of reusing freed bitmaps.
							if( mBusyDrawable != null )
							{
								Bitmap bm = ((BitmapDrawable)mBusyDrawable).getBitmap();

								BitmapManager.recycleBitmapAllCopies( bm );
								mBusyDrawable = null;
							}

							if( mErrorDrawable != null )
							{
								Bitmap bm = ((BitmapDrawable)mErrorDrawable).getBitmap();

								BitmapManager.recycleBitmapAllCopies( bm );
								mErrorDrawable = null;
							}
						}
						else
						{
							Log.w(TAG,"Bombed out loading the preformatted file for ["+mItem.name()+"], attempting to load it fresh");

							// An unreadable cached file is deleted so fetchPoster takes the build
							// path. fetchPoster then returns mBusyDrawable, which at that point
							// may be null because an earlier job may have recycled it. That value
							// is handed to the delegate at once, and the real poster follows in a
							// second delegate call.
							if( preformattedFileExists() )
							{
								File fh = new File( preformattedFileName() );
								
								if( fh != null )
								{
									fh.delete();
								}
							}
							
							retDrawable = fetchPoster( mItem );

							//  Handle the interface
							mItemDelegate.onDrawableRequest( mItem, retDrawable );
						}
					}
					
					if( mProgDelegate != null )
					{
						mProgDelegate.incrementProgress( mItem );
					}
				}
			};

			// Queued on the shared executor, so how fast it runs depends on the other poster jobs
			// ahead of it.
			mImagePipelineTask.execute(job);
		
			ret = mBusyDrawable;
		}

		return ret;
	}

	//  Returns the appropriate image base and handles interaction between
	//  Item and Delegate for the poster/box art
	public Drawable fetchPoster( Item aItem )
	{
		// Three outcomes are possible: decode an existing cached file, build one from a local
		// source file, or download the source and build it in the callback. Each returns
		// mBusyDrawable or the error drawable immediately, or null on bad input.
		Drawable ret = null;

		//  Populate ourselves with the item and create our local interface
		mItem = aItem;
		mFetchFileDelegate = new FetchFileDelegate();
		
		//  If the item is null then exit with empty set
		if( aItem == null )
		{
			Log.e(TAG,"--- Need an item with an iconFileNameFull to retrieve");
		}
		else
		{
			// For application items the icon path is replaced by the local intermediate file path
			// under the cache base, which writeOutTempFile fills from the app's icon.
			if( aItem.type().equalsIgnoreCase( "application" ) )
			{
				if( aItem.pkgName() == null )
				{
					Log.e(TAG,"--- Package name for app is null");
					return ret;
				}
				
				aItem.iconFilenameFull( CacheFilePath.basePath(mContext)+"/"+CacheFilePath.localImgFilenameForApp( mItem.pkgName() ) );
			}

			//  If the item's icon file path is null then exit with nothing
			if( aItem.iconFilenameFull() == null )
			{
				Log.e(TAG,"--- Need an icon file path for this item, it's null");
			}
			else if( mFetchFileTask == null )
			{
				Log.e(TAG,"--- File Fetching task is null, must create a task Executor and pass it in");
			}			
			
			//  Load in the preformatted file
			else if( preformattedFileExists() )
			{
				if( showAllDebugInformation )
				{
					Log.w(TAG,"Returning preformatted file");
					Log.w(TAG," ===== before getPreformattedFileAsync");
				}

				ret = getPreformattedFileAsync();

				if( showAllDebugInformation )
				{
					Log.w(TAG," =====    after getPreformattedFileAsync ret ["+ret+"]");
				}
			}
			else  //  No preformatted file exists, create the formatted file
			{
				if( showAllDebugInformation )
				{
					Log.w(TAG,"Formatting an image file");
					Log.w(TAG," === before getFileOverlayAsync");

					System.gc();
				}

				// True means a local source file existed and a build job was queued. False means
				// no usable local file exists, so the icon path is parsed as a Uri and downloaded
				// instead.
				Boolean success = getFileOverlayAsync();

				if( showAllDebugInformation )
				{
					Log.w(TAG," === after getFileOverlayAsync");

					System.gc();
				}

				if( success )
				{
					ret = mBusyDrawable;
				}
				else
				{
					if( showAllDebugInformation )
					{
						Log.d("DEBUG -- PosterImageFetcher","  ******* Fetching image ["+CacheFilePath.localImgFilename(mItem.iconFilenameFull())+"]  this ["+mFetchFileDelegate+"]");
					}
					
					mFetchFileTask.fetchUri( Uri.parse(aItem.iconFilenameFull()), mFetchFileDelegate );
				}

				//  Put in the busy drawable
				ret = mBusyDrawable;
			}
		}

		//  Done
		return ret;
	}

	
	//	Go get the icon and overlay the correct base
	private boolean getFileOverlayAsync( )
	{

		// For application items it first writes the intermediate icon file. If the local source
		// file exists, it queues a job that builds and saves the poster, then delivers the cached
		// file decoded again. Returns true only when that job was queued.
		boolean ret = false;

		String localName = null;
		
		if( mItem.type().equalsIgnoreCase( "application" ) )
		{
			localName = CacheFilePath.basePath(mContext)+"/"+CacheFilePath.localImgFilenameForApp( mItem.pkgName() );
		}
		else			
		{
			localName = CacheFilePath.localImgFilename( mItem.iconFilenameFull() );
		}
			
		//  Create an asynchronous task to load the image drawable
		if( mItem == null )
		{
			Log.e(TAG," -- ITEM is NULL!!");
		}
		else if( mImagePipelineTask == null )
		{
			Log.e(TAG," -- Task is Null!!, Need to start an executor");
		}
		else 
		{			
			//   Create an intermediate file containing the application's large icon
			if( mItem.type().equalsIgnoreCase( "application" ) )
			{
				// The app's icon must be on disk before the existence check below, otherwise an
				// application item would always fall through to a download.
				if( writeOutTempFile(mContext, mItem, mButtonWidth, mButtonHeight) == false )
				{
					Log.e(TAG,"Could not write out intermediate image file for App ["+mItem.pkgName()+"]");
					return ret;
				}
			}

			File fh = new File( localName );

			if( fh.exists() )
			{
				if( showAllDebugInformation )
				{
					Log.w(TAG,"Processing icon file async");
				}

				Runnable job = new Runnable()
				{
					public void run()
					{
						try
						{
							String fname = null;
							
							// The name is rebuilt inside the job because the job reads mItem when
							// it runs.
							if( mItem.type().equalsIgnoreCase( "application" ) )
							{
								fname = CacheFilePath.basePath(mContext)+"/"+CacheFilePath.localImgFilenameForApp( mItem.pkgName() );
							}
							else			
							{
								fname = CacheFilePath.localImgFilename(mItem.iconFilenameFull());
							}
							
							File fh = new File(fname);

							// If the file is gone by the time the job runs, nothing is delivered
							// and progress is not reported for this item.
							if( fh.exists() )
							{
								Drawable retDrawable = null;
								
								try
								{
									retDrawable = processFile(fname);
								}
								catch( Throwable t )
								{
									Log.e(TAG,"Could not process File ["+fname+"] ["+t+"]");
									retDrawable = null;
									t.printStackTrace();
								}
								
								if( retDrawable == null )
								{
									if( mItemDelegate != null )
									{
										mItemDelegate.onDrawableRequest( mItem, mErrorDrawable );
									}							
								}
								else
								{
									//  Handle the interface
									if( mItemDelegate != null )
									{
										// The processFile result is replaced by a decode of the
										// saved file at sample size 2. A 400x300 build is
										// delivered as 200x150, the same size later cache hits
										// produce.
										retDrawable = getPreformattedFile();

										mItemDelegate.onDrawableRequest( mItem, retDrawable );
									}
									
								}
								
								// Reported whether the build succeeded or fell back to the error
								// drawable.
								if( mProgDelegate != null )
								{
									mProgDelegate.incrementProgress( mItem );
								}	
							}
						}
						catch( OutOfMemoryError e )
						{
							Log.e(TAG,"Out of memory error ["+e+"]");
							e.printStackTrace();
							
							if( mProgDelegate != null )
							{
								mProgDelegate.incrementProgress( mItem );
							}	
						}
					}
				};

				mImagePipelineTask.execute(job);
					
				ret = true;
			}
		}
		
		return ret;
	}

	public void incrementProgress( )
	{
		if( mProgDelegate != null )
		{
			mProgDelegate.incrementProgress( mItem );
		}	
	}

	/**
	 * Callback given to mFetchFileTask. On success it hands the downloaded file to a build job on
	 * the pipeline executor. On failure it reports progress, forwards the message and frees the
	 * busy placeholder.
	 */
	class FetchFileDelegate implements FetchFileTaskDelegate
	{
        /**
         * Holds the last path reported by a successful download.
         */
        String mPath;

        @Override
		public void onFetchFileTaskSuccess( final String path )
           {
                //   When finished we will have a path to the local file that
                //   contains our bitmap.  We need to do our processing in one
                //   last asynchronous task.
                mPath = path;
                
                if( mItem == null )
                {
                    Log.e(TAG,"Missing my Item to put the file inside of");
                }

                Runnable job = new Runnable()
                {
                        public void run()
                        {                                
                            Thread.currentThread().setName("ImagePipeline");
        
                            try
                            {
                                // The downloaded file goes through the same scale, overlay and
                                // save steps as a local source file.
                                Drawable retDrawable = processFile(path);
                                    
                                //  Handle the interface
                                if( mItemDelegate != null )
                                {
                                    if( retDrawable != null )
                                    {
                                        mItemDelegate.onDrawableRequest( mItem, retDrawable );
                                    }
                                    else
                                    {
                                        // The error drawable is sent as it currently is. It may be
                                        // null if no earlier call loaded it.
                                        mItemDelegate.onDrawableRequest( mItem, mErrorDrawable );
                                    }
                                }

                                if( mProgDelegate != null )
                                {
                                    mProgDelegate.incrementProgress( mItem );
                                }
                            }
                            catch( OutOfMemoryError e )
                            {
                                Log.e(TAG,"  OutOfMemory Error ["+e+"]");
                                        
                                //  Handle the interface
                                if( mItemDelegate != null )
                                {
                                    mItemDelegate.onDrawableRequest( mItem, mErrorDrawable );
                                    
                                    // The error bitmap is recorded with BitmapManager under an
                                    // item-specific name.
                                    BitmapManager.registerBitmap( mItem.name()+"_err1", ((BitmapDrawable)mErrorDrawable).getBitmap() );
                                }
                                
                                if( mProgDelegate != null )
                                {
                                    mProgDelegate.incrementProgress( mItem );
                                }
                            }
                            catch( Throwable e )
                            {
                            	// Other failures deliver no drawable, so the item keeps its
                            	// placeholder and only progress moves on.
                            	e.printStackTrace();
                                if( mProgDelegate != null )
                                {
                                    mProgDelegate.incrementProgress( mItem );
                                }
                            }
                        }
                };
                
                mImagePipelineTask.execute(job);

            }

	        @Override
			public void onFetchFileTaskError( String errorMsg )
	        {
	        	// Progress is reported before the error is forwarded, so a counter waiting for
	        	// every item still completes on failures.
	        	if( mProgDelegate != null )
	        	{
	        		mProgDelegate.incrementProgress( mItem );
	        	}
	        	
	        	if( mDelegate != null )
	        	{
	            	mDelegate.onFetchFileTaskError(errorMsg);
	        	}

	            if( mBusyDrawable != null )
	            {
	            	// The placeholder is freed and cleared so a later request reloads it.
	            	BitmapManager.recycleBitmapAllCopies( ((BitmapDrawable)mBusyDrawable).getBitmap() );
	            	mBusyDrawable = null;
	            }
	        }
	}
	
	public Drawable processFile( String mPath )
			throws Throwable
	{
		// Scales the source to fit the button and overlays the media icon. It saves the result as
		// the preformatted PNG and returns a fresh decode of that file at full size. Returns null
		// if scaling fails, and the error drawable if saving or decoding fails.
		Drawable ret = null;

		//  Fetch a scaled image from ImageHelper
		Bitmap scaledImage = ImageHelper.scaleInbound( mPath, mButtonWidth, mButtonHeight );

		if( scaledImage == null )
		{
			Log.e(TAG,"  Trouble creating scaled bitmap");
		}
		else
		{
			//  Give the bitmap to the BitmapManager's registry
			BitmapManager.registerBitmap( mItem.name()+"_scaled1", scaledImage );
			
			//  Bitmaps kept only for the debug output below
			Bitmap bm = null;
			Bitmap bm_ol = null;
			Bitmap bm_ol1 = null;

			// The debug dumps cast the context to PlaygroundActivity and run only until that
			// activity's firedOnce flag is set.
			if( showAllDebugInformation && !((PlaygroundActivity)mContext).firedOnce )
			{
				Log.i(TAG,"       **********  Fetch File Success *******");			
				Log.i(TAG,"         Name: ["+mItem.name()+"]");			
				Log.i(TAG,"         Path: ["+mPath+"]");
				
				File fh = new File(mPath);    			
				Log.i(TAG,"   *** File exists ["+fh.exists()+"]  accessible ["+fh.canRead()+"]  size ["+fh.length()+"]");
				
				bm = scaledImage;
				
				Log.i(TAG,"         Bitmap: ["+bm+"]");    			
				Log.i(TAG,"            Bitmap dimensions from file ["+bm.getWidth()+"] x ["+bm.getHeight()+"]");
				
				long bytesInRow = BitmapSizer.getSizeInBytes(bm);
				
				Log.i(TAG,"         Bitmap Size: ["+(bm.getHeight()*bytesInRow)+"]");
				Log.i(TAG,"         IsRecycled:  ["+bm.isRecycled()+"]  ["+bm+"]");
			}

			if( mItem != null )
			{
				//  Overlay the media icon on the scaled image for display in the GUI
				ret = ImageHelper.overlayMediaIcon( mContext, scaledImage, mItem, mButtonWidth, mButtonHeight );
				
				if( showAllDebugInformation )
				{
					Log.v(TAG,"     ----> Recycling scaledBitmap");    				
				}

				//  get rid of scaledImage
				BitmapManager.recycleBitmapAllCopies( scaledImage );
				
				if( showAllDebugInformation && !((PlaygroundActivity)mContext).firedOnce )
				{
					Log.i(TAG,"       **********  Fetch File Success Overlaying Media Icon *******");			
					Log.i(TAG,"         Name: ["+mItem.name()+"]");			
					
					bm_ol = scaledImage;
					
					Log.i(TAG,"         Bitmap: ["+bm_ol+"]");    			
					
					long bytesInRow = BitmapSizer.getSizeInBytes(bm_ol);
					
					Log.i(TAG,"         Bitmap Size: ["+(bm_ol.getHeight()*bytesInRow)+"]");
					
					bm_ol1 = ((BitmapDrawable)ret).getBitmap();
					
					Log.i(TAG,"         -- Bitmap Return from Overlay is ["+bm_ol1+"]");    			
					
					long bytesInRow1 = BitmapSizer.getSizeInBytes(bm_ol1);
					
					Log.i(TAG,"         -- Bitmap Size: ["+(bm_ol1.getHeight()*bytesInRow1)+"]");
					
					Log.i(TAG,"         IsRecycled (BM) ["+bm.isRecycled()+"]  ["+bm+"]");
					Log.i(TAG,"         IsRecycled (BM_OL) ["+bm_ol.isRecycled()+"]  ["+bm_ol+"]");
					Log.i(TAG,"         IsRecycled (BM_OL1) ["+bm_ol1.isRecycled()+"]  ["+bm_ol1+"]");

				}

				if( ret != null )
				{
					//  Save the drawable to the local file system for the next time we need it for this item  
					if( saveDrawable( ret ) == false )
					{
						// A failed save yields the error drawable rather than the overlay, whose
						// bitmap may already be recycled.
						ret = mErrorDrawable;                            			
					}
					else
					{
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPurgeable = true;

						// Decoded again because saveDrawable recycled the overlay bitmap. With no
						// sample size set, the decode has the full saved dimensions, unlike
						// getPreformattedFile.
						Bitmap bm2 = BitmapFactory.decodeFile( preformattedFileName(), opts );

						if( bm2 == null )
						{
							ret = mErrorDrawable;                                                                             			
						}
						else
						{
							ret = new BitmapDrawable(  mContext.getResources(), bm2 );
						}
					}
				}
			}
			else
			{
				//  Item was null
				ret = new BitmapDrawable(  mContext.getResources(), scaledImage );
			}
			
			if( showAllDebugInformation && !((PlaygroundActivity)mContext).firedOnce )
			{
				Log.i(TAG,"       **********  Fetch File Success Overlaying Media Icon (After SavingDrawable) *******");			
				Log.i(TAG,"         Name: ["+mItem.name()+"]");			
				
				Bitmap bm_ol_sv = ((BitmapDrawable)ret).getBitmap();
				
				Log.i(TAG,"         Bitmap: ["+bm_ol_sv+"]");    			
				
				long bytesInRow = BitmapSizer.getSizeInBytes(bm_ol_sv);
				
				Log.i(TAG,"         Bitmap Size: ["+(bm_ol_sv.getHeight()*bytesInRow)+"]");
				Log.i(TAG,"         IsRecycled (BM) ["+bm.isRecycled()+"]  ["+bm+"]");
				Log.i(TAG,"         IsRecycled (BM_OL) ["+bm_ol.isRecycled()+"]  ["+bm_ol+"]");
				Log.i(TAG,"         IsRecycled (BM_OL1) ["+bm_ol1.isRecycled()+"]  ["+bm_ol1+"]");
				Log.i(TAG,"         IsRecycled (BM_OL_SV) ["+bm_ol_sv.isRecycled()+"] ["+bm_ol_sv+"]");
				Log.i(TAG,"         IsRecycled (SCALED) ["+scaledImage.isRecycled()+"] ["+scaledImage+"]");
				Log.i(TAG,"         IsRecycled (RET) ["+((BitmapDrawable)ret).getBitmap().isRecycled()+"] ["+((BitmapDrawable)ret).getBitmap()+"]");
			}
		}
		return ret;
	}

	//  Writes the app icon on its base out to the cache as an intermediate image file
	public static boolean writeOutTempFile( Context mContext, Item mItem, int buttonWidth, int buttonHeight )
	{
		// Builds a button-sized base with the app icon and writes it as a PNG to the cache base
		// path plus the app's local image name, for getFileOverlayAsync to process. After
		// fetchPoster has run for an application item, the icon path equals that same path, so the
		// old file is deleted and then rewritten. Returns false if the icon bitmap is unusable,
		// the directory cannot be made, or the write fails.
		boolean ret = false;
		Bitmap bm = null;

		try
		{
			// The icon must be a BitmapDrawable. A recycled icon bitmap throws a RuntimeException,
			// which is caught below.
			bm = ImageHelper.baseForAppIcon( mContext, (BitmapDrawable)mItem.iconDrawable(), buttonWidth, buttonHeight );
		}
		catch( RuntimeException e )
		{
			Log.e("DEBUG -- ImageHelper","Trying to use a recycled bitmap ["+mItem.name()+"]  ["+mItem.iconDrawable()+"]");
			return ret;
		}

		if( bm == null )
		{
			Log.e("DEBUG -- ImageHelper","Base Bitmap for App is null");
		}
		else
		{
			// Recorded with BitmapManager so the recycleBitmapAllCopies calls below can release
			// it.
			BitmapManager.registerBitmap( mItem.pkgName()+"_base", bm );

			File fh = new File( mItem.iconFilenameFull() );

			if( fh.exists() )
			{
				fh.delete();
			}

			//  Make sure the directory exists or make it
			File dirFh = new File( fh.getParent() );

			// The parent directory must already exist or be created here, or nothing is written
			// and false is returned.
			if( dirFh != null && ( dirFh.exists() || dirFh.mkdirs() ) )
			{
				try
				{
					FileOutputStream out = new FileOutputStream( CacheFilePath.basePath(mContext)+"/"+CacheFilePath.localImgFilenameForApp( mItem.pkgName() ) );

					if( showAllDebugInformation )
					{
						Log.w("DEBUG -- ImageHelper","Writing out temporary file ["+CacheFilePath.basePath(mContext)+"/"+CacheFilePath.localImgFilenameForApp( mItem.pkgName() )+"]");
					}

					bm.compress(Bitmap.CompressFormat.PNG, 90, out);

					out.flush();
					out.close();
				}
				catch( Exception e )
				{
					Log.e("DEBUG -- ImageHelper","Error saving file ["+e+"] cannot release Bitmap in saveDrawable");

					BitmapManager.recycleBitmapAllCopies( bm );

					return ret;
				}

				if( showAllDebugInformation )
				{
					Log.d("DEBUG -- ImageHelper","  Releasing Bitmap for SAVE");
				}

				// The base bitmap is freed once written; later steps read the file, not this
				// bitmap.
				BitmapManager.recycleBitmapAllCopies( bm );

				ret = true;
			}
			else
			{
				Log.e("DEBUG -- ImageHelper","Trouble setting up the examplestudio/.data directory ["+fh.getParent()+"]");
			}
		}

		return ret;
	}

}

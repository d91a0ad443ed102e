package com.zalriria.android.monsters.vimeo;

import android.content.Context;
import android.util.Log;

import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.item.Item;
import com.zalriria.common.playground.Playground;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ClassUtils;

/** 
 * Injects Video Items into the Playground.
 *
 */
public class VideoWrangler
	{
	/**
	 * The tag is built from the runtime class, so a subclass logs under its own short name.
	 */
	private final String TAG                                  = "DEBUG -- " + ClassUtils.getShortClassName( getClass() );

	Context              mContext                             = null;
    Playground           mCurrentPlayground                   = null;
    Vector<Item>         mVideoVector                         = null;

    /* Developer Flags _______________________________________________________________ */
    private boolean      showAllDebugInfo                     = false;

	
	int mButtonWidth;
	int mButtonHeight;
	
    /**
     * The context must be a PlaygroundActivity, or the casts below throw ClassCastException. The
     * video list is built once here, and injectVideos only hands it out.
     */
    public VideoWrangler( Context aContext )
	    {
	    mContext          = aContext;
	    mButtonWidth      = ( (PlaygroundActivity) mContext ).mButtonWidth;
	    mButtonHeight     = ( (PlaygroundActivity) mContext ).mButtonHeight;
	    mCurrentPlayground= ( (PlaygroundActivity) mContext ).mCurrentPlayground;
	
	    /* Get the app preferences if we need them */
	    Preferences prefs = new Preferences( mContext );
	    
	    /* Fetch the local videos from the filesystem and load them */
	    loadVideoListWorker();
	    }

    
    /** Fetches a list of video items */
    public Vector<Item> injectVideos( Playground aCurrentPlayground )
		{
	    // Returns null rather than an empty vector when no video passed the checks. Otherwise it
	    // returns mVideoVector itself, so changes a caller makes show up in later calls.
	    Vector<Item> returnVector = null;
	    
	    /* Only provide video items if we have at least one to display  */
	    if( mVideoVector != null && mVideoVector.size() > 0 )
	    	{
	    	if( showAllDebugInfo )
	    		{
	    	    Log.i( TAG, "Returning video vector, size [" + mVideoVector.size() + "]" );
	    		}
	    	returnVector = mVideoVector;
	    	}

		return returnVector;
		}

    
    
    /**
    *
    * ______________________________________________________
    *                                              workers
    */

    /**
    * Load the local video items
    */
    public boolean loadVideoListWorker()
        {
    	// Returns true when the scan finishes, even if no file qualified. Returns false when the
    	// context is null or any exception is thrown.
    	boolean retval = false;
    	
    	try
	    	{
            if( showAllDebugInfo )
                {
                Log.i( TAG, "Loading local videos" );
                }

	    	if( mContext == null )
	    		{
                Log.e( TAG, "Context is null, cannot proceed" );
                }
	    	else
	    		{
	    	    /* Fetch the list of video filesystem locations from the cache 
                 * directory and, if they exist, add them to the video list */
	    		List<String>  mFnameList = CacheFilePath.getVideoFilenames();
                // The list is replaced before scanning. An exception partway through leaves it
                // holding only the items added so far.
                mVideoVector                                   = new Vector<Item>();
                CacheFilePath cacheFilePath                    = new CacheFilePath( mContext );
                Item          mItem                            = null;

                if( showAllDebugInfo )
                	{
                	Log.i( TAG, "Video Filename List size is [" + mFnameList.size() + "]" );
                	}

                /* Read in each of the cached files */
	    	    for( int i = 0; i < mFnameList.size(); i++ )
                    {
                    /* Check to see if the file is there and can be read */
                    File fh = new File( mFnameList.get( i ) );
                    // Missing or unreadable files are skipped without a log entry.
                    if( fh.exists() && fh.canRead() )
                        {
                        if( showAllDebugInfo )
                            {
                            Log.i( TAG, "Video Filename is [" + mFnameList.get( i ) + "]" );
                            }
                        // A fresh Item for each file, so every entry added is a distinct object.
                        mItem = new Item();
                        if( mItem.readLocal( mFnameList.get( i ) ) )
                            {
                            if( showAllDebugInfo )
                                {
                        	    Log.i( TAG, "Video mediaURL is [" + mItem.mediaUrl() + "]" );
                                }

                            /* Check that file contents are there and correct */
                            String url = mItem.mediaUrl();
                        	if( showAllDebugInfo )
                        	    {
                        	    Log.i( TAG, "Video mediaURL exists [" + cacheFilePath.exists( url, true )  + "]" );
                        	    Log.i( TAG, "Video mediaURL correctSize [" + cacheFilePath.correctSize( url )  + "]" );
                        	    }

                        	// An item is kept only if its media passes both cache checks, so
                        	// entries whose media fails correctSize are left out.
                        	if( cacheFilePath.exists( url, true ) && cacheFilePath.correctSize( url ) )
                        	    {
                        	    mVideoVector.add( mItem );
                        	    }
                            }
                        }
                    }
	    	
                /* Load succeeded */
                retval = true;
	    		}
	    	}
    	catch( Exception e )
    		{
    		Log.e( TAG, "Trouble loading Video list [" + e + "]" );
    		}

	    return retval;
        }


}

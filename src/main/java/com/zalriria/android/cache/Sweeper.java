package com.zalriria.android.cache;

import android.content.Context;
import android.util.Log;

import com.zalriria.android.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.lang.ClassUtils;

/**
 * Keeps the cache directory within maxBytesForCache by deleting the oldest files by modification
 * time. While mRespectProtection is true, names containing "_nodelete_" are never deleted.
 */
public class Sweeper 
{
	public static boolean DEBUG = false;
  
	private final String TAG = "DEBUG -- " +  ClassUtils.getShortClassName(getClass());

	/**
	 * 1,024,000,000 bytes is the default cap.
	 */
	private static final long MAX_BYTES_FOR_CACHE = 1024000000L; //< About 1 GByte

	Context mContext = null;

	public long maxBytesForCache = MAX_BYTES_FOR_CACHE;

	// Private members
	private File mCacheDirFh=null;

 	/**
 	 * This flag is shared by all methods. The NoProtect variants and clearPartialFiles turn it off
 	 * for their run and restore it afterwards.
 	 */
 	private boolean mRespectProtection = true;	

 	private boolean showAllDebug = false;
 	
	public Sweeper(Context aContext)
	{
		mContext = aContext;

		Preferences mPrefs = new Preferences(mContext);

		long max = mPrefs.maxCacheBytes();

		// A stored limit is used only above 102,400 bytes. Zero or a smaller value keeps the 1 GB
		// default.
		if (max > (100 * 1024))
		{
			maxBytesForCache = max;
		}

	}
	
	public boolean haveRoom(long bytesNeeded)
	{
		boolean ret = false;
		
		// Number of bytes used by current cache.
		long bytesUsed = bytesUsed(new File(CacheFilePath.basePath(mContext)));
		
		if (showAllDebug) Log.d(TAG, "Needed [" + bytesNeeded + "]"
								+ "  max [" + maxBytesForCache + "]"
								+ "  used [" + bytesUsed + "]"
								+ "  remaining ["+ (maxBytesForCache-bytesUsed) + "]" 
							);
		
		// Remaining may be negative when over the cap. Example: max 1000, used 900 allows 100
		// bytes but not 101.
		if (bytesNeeded <= (maxBytesForCache - bytesUsed))
		{
			ret = true;
		}
		
		return ret;
	}
	
	public long bytesUsed()
	{
		return bytesUsed(new File(CacheFilePath.basePath(mContext)));
	}
	
	/**
	 * A path that is neither a file nor a directory, such as a missing one, counts as 0 bytes.
	 */
	private long bytesUsed(File node)
	{
		long ret = 0;

		if (node.isFile())
		{
			ret += node.length();
		}
		else if (node.isDirectory())
		{
			String[] subNode = node.list();
			for (String filename : subNode)
			{
				ret += bytesUsed(new File(node, filename));
			}
		}

		return ret;
	}
	
	// This method will delete all data in our cache. It will delete from top directory on down.
	// Not sure if this will follow the symbolic link (which I doubt can be made within the app.)
	public boolean clearCache()
	{
		boolean ret = false;

		mCacheDirFh = new File(CacheFilePath.basePath(mContext)) ;

		if(delete(mCacheDirFh))
		{
			File aCurrFh = new File(CacheFilePath.basePath(mContext));
			if (  aCurrFh.exists() &&  aCurrFh.isDirectory()) 
			{
				// The cache directory itself is kept, so it should exist and be a directory.
				ret =true;
			}
		}
		else
		{
			Log.e(TAG, "Trouble deleting from the cache");
		}


		return ret;
	}
	
	public boolean clearCacheNoProtect()
	{
		boolean ret = false;

		mRespectProtection = false;
		
		mCacheDirFh = new File(CacheFilePath.basePath(mContext)) ;

		if(delete(mCacheDirFh))
		{
			File aCurrFh = new File(CacheFilePath.basePath(mContext));
			mRespectProtection = true;
			if (  aCurrFh.exists() &&  aCurrFh.isDirectory()) 
			{
				// The cache directory itself is kept, so it should exist and be a directory.
				ret =true;
			}
		}
		else
		{
			Log.e(TAG, "Trouble deleting from the cache");
			mRespectProtection = true;
		}


		return ret;
	}

	
	
	/**
	 * Protected files are left in place and count as success. The first file that fails to delete
	 * stops the walk. Directory delete results are ignored, so a directory holding a protected
	 * file stays. The root is kept by identity, so callers pass mCacheDirFh itself.
	 */
	private boolean delete(File node)
	{
		boolean ret = true;

		if (node.isFile())
		{
			if (!isProtected(node))
			{
				ret = node.delete();
			}
		}
		else
		{
			if (node.isDirectory())
			{
				String[] subNode = node.list();
				for (String filename : subNode)
				{
					
					if (!delete(new File(node, filename)))
					{
						return false;
					}
				}
			}
			
			// The cache root directory itself is kept.
			if (node != mCacheDirFh)
			{ 
			  node.delete();
			}
				
		}

		return ret;
	}
	
	// Caller must own responsibility for the array returned by this routine.
	public File[] getOrderedFileList(File aFh)
	{
		File[] rArray = getFileList(aFh);

		if (rArray != null)
		{
			Arrays.sort(rArray, filecomparator);
		}

		return rArray;
	}

	public File[] getFileList(File aFh)
	{
		// Clean up the array list that contains the returned file list.
		mFileArrayList = new ArrayList();


		File[] rArray = null;

		// Drive the recursive method. It fills mFileArrayList.
		if (getNextFile(aFh))
		{
			rArray = new File[mFileArrayList.size()];

			int x=0;
			Iterator aIter = mFileArrayList.iterator();
			while (aIter.hasNext())
			{
				rArray[x] = (File)(aIter.next());
				x++;
			}
		}

		return rArray;
	}

	private ArrayList mFileArrayList = null;

	/**
	 * Always returns true. It appends to mFileArrayList, which only getFileList resets, so call it
	 * through getFileList. Protected files are not listed.
	 */
	public boolean getNextFile(File aFh)
	{
		// Recursive method that will walk the tree and obtain the files that we 
		// are allowed to delete.

		if (aFh.isFile())
		{
			if (!isProtected(aFh)) mFileArrayList.add(aFh);
		}
		else if (aFh.isDirectory())
		{
			String[] strArray = aFh.list();
			for(String s: strArray)
			{
				getNextFile(new File(aFh, s)); //< Walk into the directories as well.
			}
		}


		return true;
	}

	Comparator<? super File> filecomparator = new Comparator<File>()
	{
		public int compare(File f1, File f2)
		{
			// Earlier lastModified sorts first, so lists run oldest to newest.
			return (f1.lastModified() < f2.lastModified()) ? -1 : ((f1.lastModified() > f2.lastModified()) ? 1 : 0);
		}
	};

	public boolean sweep(long bytesNeeded)
	{
		boolean ret = false;

		// Partial .mp4 files go first, so their space is freed before the reclaim list is
		// measured.
		clearPartialFiles();
		
		//< Get the list of least recently modified files to delete to make room.
		File[] delLst = getReclaimListForBytes(bytesNeeded);

		// Null means even every unprotected file would not free enough, and nothing is deleted.
		if (delLst != null)
		{
			for (File aFh: delLst)
			{
				if (!isProtected(aFh))
				{
					aFh.delete();

					// Later files stay untouched and false is returned.
					if (aFh.exists())
					{
						// If it didn't delete, lets be cautious and bail.
						return ret;
					}
				}
			}

			ret = true;
		}


		return ret;
	}
	
	
	public boolean sweepNoProtect(long bytesNeeded)
	{
		boolean ret = false;
		
		clearPartialFiles();

		mRespectProtection = false;
		
		ret = sweep(bytesNeeded);
		
		mRespectProtection = true;

		return ret;
	}


	public File[] getReclaimListForBytes(long bytesNeeded)
	{
		File[] ret = null;

		// Get a sorted list (oldest-->newest) of files in the cache.
		File[] sortedLst = getOrderedFileList(new File(CacheFilePath.basePath(mContext))); 

		// Collect them one by one until we hit our goal
		ArrayList retArray = new ArrayList();
		long reclaimBytes = 0;

		long bytesUsed = bytesUsed();

		long bytesAvail = maxBytesForCache - bytesUsed;

		// Example: max 1000, used 950, need 200. Starting from 50 free, two oldest 100-byte files
		// bring it to 250, and the loop stops.
		for(File aFh: sortedLst)
		{
			if (bytesNeeded <= bytesAvail)
			{
				break;
			}

			if (!isProtected(aFh))
			{
				retArray.add(aFh);
				reclaimBytes += aFh.length();
				bytesAvail += aFh.length();
			}
		}

		if (bytesNeeded > bytesAvail)
		{
			ret = null;
		}
		else
		{
			int x=0;
			ret = new File[retArray.size()];
			Iterator aIter2 = retArray.iterator();
			while (aIter2.hasNext())
			{
				ret[x] = (File)(aIter2.next());
				x++;
			}
		}



		return ret;
	}

	private boolean isProtected(File aFh)
	{
		boolean ret = false;

		if (aFh != null)
		{
			if (mRespectProtection)
			{
				String name = aFh.getName();

				if ( name.contains("_nodelete_"))
				{
					ret = true;
				}
			}
		}

		return ret;
	}

	// Delete .mp4 files that have no size file or whose size does not match.
	public void clearPartialFiles()
	{
		// Protection is off here, so partial files are removed even when marked "_nodelete_".
		boolean prevRespectProtection = mRespectProtection;
		mRespectProtection = false;

		mCacheDirFh = new File(CacheFilePath.basePath(mContext));

		// Obtain lists of files to delete.
		File[] cacheFileArray = getFileList(mCacheDirFh); 

		for (File aFh: cacheFileArray)
		{
			// Cleanup item -- 
			//   1) Partial files are unrecoverable. Delete.
			//   2) There's a limit to how long we can store something and
			//      be absolutely certain that we are going to be able to 
			//      import it (e.g. it could be invalid or truncated.)

			if (aFh == null) {break;}



			// This also matches hidden ".mp4-pr" names.
			if 		(aFh.getName().contains(".mp4")
					&& aFh.getName().contains(".mp4")
				     )
			{
				
				
				CacheFilePath cfp = new CacheFilePath(mContext);
				

				// Construct the name of the size file.
				File sfh = new File(CacheFilePath.convertToSizeFilePath(aFh.getAbsolutePath()));
				
				
				if (!sfh.exists())
				{
					if (showAllDebug) Log.d(TAG, "Sweeping up source [" + aFh.getName() + "] -- no size file");
					
					aFh.delete();
				}
				else if (!(cfp.correctSizeAbsPath(aFh.getAbsolutePath())))
				{
					if (showAllDebug) Log.d(TAG, "Sweeping up source [" + aFh.getAbsolutePath() + "] -- wrong size");
				
					sfh.delete();
					aFh.delete();
					
					
				}
				

			
			}
			
		}

		mRespectProtection = prevRespectProtection;

	}


	// Rename cached .mp4 files to the hidden .mp4-pr extension.
	public void hideFileExtensions()
	{
		if (showAllDebug) Log.v(TAG, "Hiding file extensions (especially .mp4)");

		mCacheDirFh = new File(CacheFilePath.basePath(mContext));

		// Obtain lists of files to rename.
		File[] cacheFileArray = getFileList(mCacheDirFh); 

		for (File aFh: cacheFileArray)
		{
			if (aFh == null) {return;}

			// We only want to hide video files. 

			String orig_name = aFh.getName();
			
			if ( (orig_name != null) 
				&& (orig_name.endsWith(".mp4") )
				&& (!orig_name.endsWith(".mp4-pr")) 
			)
			{
				
				// Cut off the .mp4 suffix.
				String root_name = orig_name.substring(0, orig_name.indexOf(".mp4"));
				
				// Add the new suffix.
				String hidden_name = root_name + ".mp4-pr";
				
      			CacheFilePath cfp = new CacheFilePath(mContext);		
				
				if (DEBUG) Log.v(TAG, "Renaming [" + orig_name + "]  to [" + hidden_name + "]"
					 +"  and fh.abs [" + aFh.getAbsolutePath() + "]"
					);
								
				

				// Appending "-pr" to the full path turns "clip.mp4" into "clip.mp4-pr".
				File nFile = new File(aFh.getAbsolutePath()+"-pr");
				
				aFh.renameTo( nFile );

				
			}
		}

		if (showAllDebug) Log.v(TAG, "Done hiding file extensions");
	}



	/**
	 * Accepts either form. "a.mp4" is looked up as "a.mp4-pr" and renamed back to "a.mp4".
	 */
	public void unhideOneFile(String fName)
	{
		if (fName != null) 
		{
			if (fName.endsWith(".mp4-pr") == false)
			{
				if (fName.endsWith(".mp4") == true)
				{
					fName += "-pr";
				}
			}	
				
			File fh = new File(fName);
			
			if (fh.exists() == false)
			{
				Log.e(TAG, "File [" + fName + "] does not exist, cannot unhide it");
			}
			else if (fName.endsWith(".mp4-pr") == false)
			{
				Log.e(TAG, "File [" + fName + "] does not end with a hidden extension, cannot unhide");
			}
			else
			{
				
				String un_hidden = fName.substring(0, fName.indexOf(".mp4-pr"));

				// Transfer rename the file to be unhidden.
				un_hidden += ".mp4";
				
				if (DEBUG) Log.v(TAG, "Un-hiding file [" + fName + "] into [" + un_hidden + "]");
				
				File un_fh = new File(un_hidden);
				
				if (un_fh.exists() == true)
				{	
					Log.e(TAG, "File [" + un_hidden + "] already exists, cannot unhide [" + fName + "]");	
					return;
				}
				
		        fh.renameTo(un_fh);
			}
		}
	}


	
	
}

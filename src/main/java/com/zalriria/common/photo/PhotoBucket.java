/*
 * Builds a list of photos and downloads any missing image files into a local cache, then tells a
 * listener whether the set is complete. fetchPhotoBucket is the entry point. With a usable network
 * it reads a previously saved feed JSON for the given id into mPhotoVector. Without one it fills
 * the vector from the local photo directory, first copying bundled default images there if the
 * directory is empty. It then counts the photos still to download and starts a FetchFileTask for
 * each uncached URL; the task callbacks lower that shared countdown until completion or failure is
 * reported.
 */
package com.zalriria.common.photo;

import android.content.Context;
import android.net.Uri;
import android.zalriria.file.FetchFileTask;
import android.zalriria.file.FetchFileTaskDelegate;
import android.util.Log;

import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for its own download tasks and also implements PhotoBucketFetchDelegate, so
 * results can be passed on to the outer delegate set with setDelegate.
 */
public class PhotoBucket implements PhotoBucketFetchDelegate, FetchFileTaskDelegate {

	// localdir()+PHOTO_SUB_DIRECTORY
	public static final String PHOTO_SUB_DIRECTORY = "/zalriria/.data/photos";

	public static final String KEY_API_PHOTO_FEED =  "fetchPhotoFeed";
	public static final String KEY_API_PHOTO_FEED_ID =  "fetchPhotoFeedId";

	public final static int RESULT_SUCCESS = 1001;
	private static final boolean showAllPhotoBucketDebug = false;

	/**
	 * Static, so the most recently constructed bucket's context is shared by every instance and by
	 * the static setupDefaultImages; a PhotoBucket must be constructed before that method is
	 * called.
	 */
	public static Context mContext = null;
	public PhotoVector mPhotoVector;

	String mPath = null;

	Preferences mPrefs = null;

	// {@NOTE} These should all be in a collection later
	private ExecutorService mImagePipelineTask = null;
	private FetchFileTask mFetchFileTask = null;
	private PhotoBucketFetchDelegate mDelegate = null;

	// Keeps track of how many photos need to be fetched before the bucket is complete . . .
	private int mFetcherCountdown = 0;
	/**
	 * Bucket size at the start of a fetch; onBucketComplete compares the current vector size
	 * against it.
	 */
	private int mNumberOfFilesExpected = 0;

	// When set, forces any HTTPS request to http://
	private boolean mConvertToHTTPfromHTTPS = false;

	public final String TAG = "DEBUG--"+ClassUtils.getShortClassName(getClass());

	/**
	 * A null context is only logged; Preferences and the empty PhotoVector are still built from
	 * it.
	 */
	public PhotoBucket(Context cContext) {
		mPhotoVector = null;
		mContext = cContext;
		if(mContext==null) {
			Log.e(TAG, "Context is null");
		}
		mPrefs = new Preferences(mContext);
		mPhotoVector = new PhotoVector(mContext);
	}
	
	public void setDelegate(PhotoBucketFetchDelegate aDelegate) {
		mDelegate = aDelegate;
	}
	
	/**
	 * Fire this one on any fetch of a photo bucket.
	 * Without a network, it will load the local photo directory;
	 * with a network, it parses the cached feed json and retrieves
	 * any photos not yet on disk . . .
	 * 
	 * @return success or failure to launch the HTTP request
	 */
	public boolean fetchPhotoBucket(int which) {
		
		// A missing speed value, or "none" in any case, takes the offline branch, which reads the
		// photo directory instead of the feed.
		if(mPrefs.networkSpeed()!=null && !mPrefs.networkSpeed().equalsIgnoreCase("none")) {
			// Staged default images are deleted first so those placeholders don't show up among
			// the feed's photos.
			if(!removeDefaultImages()) Log.e(TAG, "Could not clear default images, continuing, but the default images may be mixed into the actual feed.");
			
			// The feed comes from the JSON saved by saveJson under the decimal text of which, e.g.
			// which 3 reads id "3". If nothing is read, the current vector is kept and the
			// download pass below runs over it.
			String aJson = loadJson(Integer.valueOf(which).toString());
			
			if(aJson!=null && aJson.length()>0) {
				try {
					JSONObject jsonObject = new JSONObject(aJson);
					// The "data" member is read as a string and reparsed as an array, and each
					// element's text is handed to Photo.parse.
					JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
					// A new vector replaces the old one, so photos from an earlier fetch or load
					// don't mix with this feed.
					mPhotoVector = new PhotoVector(mContext);
					for(int i=0;i<jsonArray.length();i++) {
						Photo aPhoto = new Photo();

						aPhoto.parse(jsonArray.getString(i));
						if(aPhoto!=null) {

							//{@NOTE} Terrible algorithm to enforce uniqueness, if it's too slow we'll optimize later.
							for(int count=0;count<mPhotoVector.size();count++) {
								// Ids compare case-insensitively. A later item whose id is already
								// present removes the earlier one and is appended, so the last
								// occurrence wins: ids A, B, a leave B, a.
								if(StringUtils.equalsIgnoreCase(mPhotoVector.elementAt(count).mMediaItemId, aPhoto.mMediaItemId)) {
									mPhotoVector.removeElementAt(count);
								}
							}
							mPhotoVector.add(aPhoto);
						}
						else Log.e(TAG, "Zoiks! Couldn't parse this media item");
					}
				} catch (Exception e) {
					Log.e(TAG, "Trouble parsing media feed ["+e+"]");
					// Any parse error ends the fetch before downloads start, without calling the
					// delegate; photos parsed so far stay in the vector.
					return false;
				}
			}
		}
		else {
			// Load the default images if necessary.
			if(loadFromDirectory(CacheFilePath.localDir()+PHOTO_SUB_DIRECTORY)<1) {
				// Zero images in the directory, even after staging defaults, returns false without
				// calling the delegate.
				return false;
			}
		}


		// The countdown starts at the full size and drops for each photo that needs no download.
		// Example: 5 photos, 2 without URL and 1 already cached leave 2, and the two success
		// callbacks bring it to 0.
		mFetcherCountdown = mPhotoVector.size();
		mNumberOfFilesExpected = mFetcherCountdown;

		Uri mUri;
		Photo p;

		for(int i=0;i<mPhotoVector.size();i++) {

			// First go through all non URL-based ones, as we assume we have all the non-URL ones on board already.
			// But this could all be a terrible mistake!
			p = mPhotoVector.get(i);
			if(p.mUrl == null) {
				new File(p.mFilename);
				mFetcherCountdown--;
				continue;
			}

			// If the file isn't cached yet, we should try to pull the item first.
			File fh = new File(CacheFilePath.localImgFilename(p.mUrl));
			// An existing file at the cache path CacheFilePath derives from the URL counts as done
			// with no download.
			if(!fh.exists()) {
				mUri = Uri.parse(p.mUrl);
				FetchFileTask mTask = new FetchFileTask(mContext);

				if(p.mUrl.startsWith("https") && mConvertToHTTPfromHTTPS) {
					String revised = "http"+p.mUrl.substring(5);
					mUri = Uri.parse(revised);
				}
				// Every task reports back to this object, and its callbacks lower the same
				// countdown.
				mTask.fetchUri(mUri, this);
			}
			else {
				mFetcherCountdown--;
			}
		}

		// Make a decision if the bucket is empty and already complete????
		if(mFetcherCountdown == 0){
			if(mDelegate!=null) {
				mDelegate.onBucketComplete();
			}
		}

		// True means the fetch was started; the outcome arrives through the delegate.
		return true;
	}

	public String getPath() {
		return mPath;
	}
	public void setPath(String s) {
		mPath = s;
	}

	public void dump() {
		mPhotoVector.dump();
	}

	/**
	 * Each name under the base cache path becomes an unloaded PhotoBucket with that name as its
	 * path; call load on each to fill it. Returns null rather than an empty list when the base
	 * path can't be listed.
	 */
	public ArrayList<PhotoBucket> listPbuckets(){
		new CacheFilePath(mContext);
		File pList = new File(CacheFilePath.basePath(mContext));

		String pListNames[];
		pListNames = pList.list();
		ArrayList<PhotoBucket> aPhotoBucketList = new ArrayList<PhotoBucket>();
		if( pList!=null && pListNames!=null) {

			for(int i =0; i<pListNames.length; i++){
				PhotoBucket mPhotoBucket = new PhotoBucket(mContext);
				aPhotoBucketList.add(mPhotoBucket);
				mPhotoBucket.setPath(pListNames[i]);
			}
		} else {
			Log.e(TAG, "Base directory does not exist or there is no data in file");
			aPhotoBucketList = null;
		}
		return aPhotoBucketList;
	}

	/**
	 * Appends one Photo per file in basePath/mPath without clearing the vector first. Each photo
	 * uses the file's full path as mUrl, its length as required memory and its modification time
	 * for both dates. Returns false when the path is unset or the directory can't be listed; an
	 * empty directory still returns true.
	 */
	public boolean load () {
		boolean loaded = false;
		Photo aPhoto;
		
		File pList;
		if(mPath==null) {
			Log.e(TAG, " Path is null");
		} else {
			new CacheFilePath(mContext);
			pList= new File(CacheFilePath.basePath(mContext)+"/"+mPath+"/");

			File[] pbList;
			pbList = pList.listFiles();

			if(pbList!=null){
				ArrayList<Photo> mPhoto = new ArrayList<Photo>();
				Date lastModDate;
				for(int i =0; i<pbList.length; i++){
					aPhoto = new Photo();

					aPhoto.mUserId="Sample User";
					aPhoto.mFilename = pbList[i].getName();
					aPhoto.mUrl = pbList[i].getPath();
					aPhoto.mMimeType = "image/png";					// {@NOTE} We should probably search all of these properly . . . 
					aPhoto.mMediaType = "Photo";
					aPhoto.mRating = 0;
					aPhoto.mMediaItemId = String.valueOf(i+1);		// {@NOTE} Only unique within this bucket
					aPhoto.mState = "on";
					aPhoto.mRequiredMemory = (int) pbList[i].length();
					lastModDate = new Date(pbList[i].lastModified());
					aPhoto.mCreatedAt = lastModDate.toString();
					aPhoto.mModifiedAt = lastModDate.toString();

					mPhotoVector.add(aPhoto);
					mPhoto.add(aPhoto);
				}
				loaded = true;
			}
		}
		return loaded;
	}

	// Interface Delegate completion
	
	@Override
	public void onSuccess(String aJson) { }
	@Override
	public void onFailure(String msg) { }

	/**
	 * Each successful download lowers the countdown, and the one that reaches zero triggers
	 * onBucketComplete, but only if a delegate is set at that moment.
	 */
	@Override
	public void onFetchFileTaskSuccess(String path) {
		mFetcherCountdown--;
		if(mDelegate!=null && mFetcherCountdown==0) {
			onBucketComplete();
		}
	}

	/**
	 * Each failed download reports failure to the delegate straight away; the countdown is still
	 * lowered so the remaining successes can bring it to zero.
	 */
	@Override
	public void onFetchFileTaskError(String errorMsg) {
		Log.e(TAG, "Failed retrieving file with drawable ["+errorMsg+"]");

		mFetcherCountdown--;

		Log.e(TAG, "Bucket Complete (in failed) . . . ");
		onBucketFailed();
	}

	/**
	 * Success is reported only when the vector holds as many photos as when the fetch began;
	 * otherwise the delegate gets onBucketFailed.
	 */
	@Override
	public void onBucketComplete() {
		if(mDelegate!=null) {
			if(mPhotoVector.size()==mNumberOfFilesExpected) {
				mDelegate.onBucketComplete();
			}
			else {
				mDelegate.onBucketFailed();
			}
		}
	}

	@Override
	public void onBucketFailed() {
		if(mDelegate!=null) {
			mDelegate.onBucketFailed();
		}
	}

	/**
	 * Returns how many names end in an image extension. Every entry, image or not, is added with
	 * no URL to the freshly cleared vector, so fetchPhotoBucket treats them all as already on
	 * disk. A missing directory returns 0 and leaves the vector unchanged.
	 */
	public int loadFromDirectory(String dir) {
		int ret = 0;

		File fh = getDirectoryFileHandle(dir);
		if(fh==null) return 0;

		// If there are no default images, then fail
		if(fh.list().length<1) {
			boolean s = setupDefaultImages();
			if(!s) {
				Log.e(TAG, "Could not stage default images");
				return 0;
			}
			fh = getDirectoryFileHandle(dir);
		}

		File[] fl = fh.listFiles();
		Photo mPhoto;
		File aFh;
		for(int i=0;i<fl.length;i++) {
		}

		mPhotoVector.clear();

		for(String filename:fh.list()) {
			ret += (isImage(filename)) ? 1 : 0;
			mPhoto = new Photo();
			mPhoto.mFilename = filename;
			mPhoto.mFile = filename;
			mPhoto.mUrl = null;
			mPhoto.mNewFlag = true;
			mPhoto.mState = "0";
			mPhoto.mRating = 0;
			aFh = new File (fh, filename);
			mPhoto.mFilesize = (int)aFh.length();

			mPhotoVector.add(mPhoto);
		}
		//{@NOTE} How do we enforce uniqueness . . . 

		return ret;
	}

	private File getDirectoryFileHandle(String dir) {
		File ret;

		ret = new File(dir);
		/// Check for the directory existing
		if(!ret.exists() || !ret.isDirectory()) {
			Log.e(TAG, "["+dir+"] is not a directory");
			ret = null;
		}

		return ret;
	}

	/**
	 * Matching is case-sensitive and by suffix only: "a.jpg" and "b.jpeg" count, while "c.JPG" and
	 * a null name don't.
	 */
	public static boolean isImage(String fname) {
		boolean ret = (fname!=null && (fname.endsWith(".jpg") || fname.endsWith(".png") || fname.endsWith(".gif") || fname.endsWith(".jpeg"))) ? true : false;;
		return ret;
	}

	/*****************************************************************************************************************************************
	* 
	* Setup stuff for writing and saving the default images . . .
	 *****************************************************************************************************************************************/

	static public boolean setupDefaultImages() {
		boolean ret = false;

		// Copies each bundled raw resource into the photo directory in 1 KB chunks, naming the
		// copy after the resource id, which is how removeDefaultImages finds it. A write error
		// stops at that resource and returns false, leaving earlier copies in place.
		int[] resList = new int[]{
				R.raw._def_photo_00,
				R.raw._def_photo_01,
				R.raw._def_photo_02,
				R.raw._def_photo_03,
				R.raw._def_photo_04
		}; 

		for(int i:resList) {
			InputStream in = mContext.getResources().openRawResource(i);
			byte[] buff = new byte[1024];
			int read;
			// The directory must already exist; FileOutputStream does not create it, so a missing
			// directory surfaces as FileNotFoundException.
			String fname = CacheFilePath.localDir()+PhotoBucket.PHOTO_SUB_DIRECTORY+"/_def_photo_"+i+".jpg";
			try { 
				FileOutputStream out = new FileOutputStream(fname);
				while((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);

				} 
				in.close();
				out.close(); 
			}
			catch(FileNotFoundException fnfe) {
				Log.e("DEBUG--PhotoBucket", "File does not exist ["+fnfe+"]");
				return ret;
			}
			catch(IOException ioe) {
				Log.e("DEBUG--PhotoBucket", "IO Exception writing file ["+ioe+"]");
				return ret;
			}
		}

		ret = true;
		return ret;
	}


	/**
	 * Rebuilds the staged names from the same resource ids and deletes those that exist; it
	 * returns true in every case, even when a delete fails.
	 */
	public boolean removeDefaultImages() {

		int[] resList = new int[]{
				R.raw._def_photo_00,
				R.raw._def_photo_01, 
				R.raw._def_photo_02,
				R.raw._def_photo_03,
				R.raw._def_photo_04
		}; 

		for(int i:resList) {
			File fh = new File(CacheFilePath.localDir()+PHOTO_SUB_DIRECTORY+"/_def_photo_"+i+".jpg");
			if(fh.exists()) fh.delete();
		}
		return true;
	}

	/********************************************************************************************************** 
	 * 											JSON Functions
	 **********************************************************************************************************/

	public boolean saveJson(String id, String aJson) {
		boolean ret = true;
		// A null or empty id or content returns false before the disk is touched.
		if(id==null || id.length()<1 || aJson==null || aJson.length()<1) {
			Log.e(TAG,"Cannot save null");
			ret = false;
			return ret;
		}

		File fh;
		File file;
		String fname = CacheFilePath.localFilenameForFeedJson(id);
		if(fname==null || fname.length()<1) {
			Log.e(TAG, "Cannot convert to local filename, null");
			ret = false;
			return ret;
		}

		// The feed folder is created first so a first save finds it; the mkdirs result is not
		// checked.
		fh = new File(CacheFilePath.localPathForFeedJson());
		fh.mkdirs();

		file = new File(fname);

		try {
			 // Writes the whole text as UTF-8, replacing any feed saved earlier under the same id.
			 FileUtils.writeStringToFile(file, aJson, "utf-8");
		} catch (java.io.IOException ioe) {
			Log.e(TAG,"Trouble saving the json file ["+fname+"] ["+ioe+"]");
			return false;
		}

		return ret;

	}

	/**
	 * Reads back the text saveJson stored for id using the default charset. Returns null when no
	 * file name can be derived or reading fails; an unreadable file is only logged before the read
	 * is tried.
	 */
	public String loadJson(String id) {
		String data = null;

		String fname = CacheFilePath.localFilenameForFeedJson(id);
		if(fname==null || fname.length()<1) {
			Log.e(TAG, "Cannot convert to local filename, null");
			return data;
		}

		File fh = new File(fname);
		if(!fh.exists() || !fh.canRead()) {
			Log.e(TAG, "File ["+fname +"] [cannot read]");
		}

		try {
			data = FileUtils.readFileToString(fh);
		}
		catch(IOException ioe) {
			Log.e(TAG, "Error reading from file ["+fname +"]  ["+ioe+"]");
			return data;
		}

		if (data==null || data.length()<1) {
			Log.e(TAG, "Got back no data from the file ["+fname+"]");
			return data;
		}

		return data;
	}
}

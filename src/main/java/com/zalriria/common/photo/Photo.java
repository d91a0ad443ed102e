/*
 * Holds one media item's metadata, filled either by a constructor or by parse from a JSON object
 * string. The two full constructors cover different field sets. The first sets folder and file.
 * The second sets media type, user id, MIME type, timestamps and mFbUid. Height, width and file
 * size are set only by parse.
 */
package com.zalriria.common.photo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONObject;

public class Photo {

	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());
	
	private static final boolean showAllPhotoDebug = false;
	
	Drawable mDrawable;
	Context mContext;
	PhotoDelegate mDelegate;
	
	// Json keys
	public static final String apiKeyMediaId = "media_item_id";
	/**
	 * Keys read by parse, one for each field from mMediaItemId through mUrl.
	 */
	public static final String apiKeyState = "state";
	public static final String apiKeyRating = "rating";
	public static final String apiKeyHeight = "height";
	public static final String apiKeyWidth = "width";
	public static final String apiKeyFilesize = "filesize";
	public static final String apiKeyRequiredMemory = "requiredMemory";
	public static final String apiKeyNewFlag = "new_flag";
	public static final String apiKeyFolder = "folder";
	public static final String apiKeyFile = "file";
	public static final String apiKeyFilename = "filename";
	public static final String apiKeyUrl = "url";
	
	public String mMediaItemId;
	public String mState;
	public Integer mRating;
	public Integer mHeight;
	public Integer mWidth;
	public Integer mFilesize;
	public Integer mRequiredMemory;
	public Boolean mNewFlag;
	public String mFolder; 
	public String mFile; 
	public String mFilename; 
	public String mUrl;
	
	/**
	 * Set only by the constructors; parse never changes it.
	 */
	public Integer mIntegrity;

	public String mMediaType;
	public String mUserId;
	public String mMimeType;
	public String mCreatedAt;
	public String mModifiedAt;
	public String mFbUid;
	
	public Photo(Context aContext, String aMediaItemId, String aState, String aRequiredMemory, String aFolder, String aFile, String aFilename, String aUrl, Integer aRating, Boolean aNewFlag, Integer aIntegrity) {
		mContext = aContext;
		mMediaItemId = aMediaItemId;
		mState = aState;
		// aRequiredMemory must be a decimal integer string; null or any other text throws
		// NumberFormatException out of the constructor.
		mRequiredMemory = new Integer(aRequiredMemory);
		mFolder = aFolder;
		mFile = aFile;
		mFilename = aFilename;
		mUrl = aUrl;
		this.mRating = aRating;
		this.mNewFlag = aNewFlag;
		this.mIntegrity = aIntegrity;
	}
	public Photo(Context aContext, String aMediaItemId, String aMediaType, String aUserId, String aUrl, String aFilename, String aMimeType, String aState, String aRequiredMemory, String aCreatedAt, String aModifiedAt, String aFbUid, Integer aRating, Boolean aNewFlag, Integer aIntegrity) {
		mContext = aContext;
		mMediaItemId = aMediaItemId;
		mMediaType = aMediaType;
		mUserId = aUserId;
		mUrl = aUrl;
		mFilename = aFilename;
		mMimeType = aMimeType;
		mState = aState;
		mRequiredMemory = new Integer(aRequiredMemory);
		mCreatedAt = aCreatedAt;
		mModifiedAt = aModifiedAt;
		mFbUid = aFbUid;
		this.mRating = aRating;
		this.mNewFlag = aNewFlag;
		this.mIntegrity = aIntegrity;
	}
	public Photo() {
	}
	
	/**
	 * Only keys present in the JSON overwrite fields, so parsing {"rating":"4"} changes mRating
	 * and leaves the rest as they were; a null string does nothing.
	 */
	public void parse(String aJson) {
		if (aJson != null ) {
        	try {
	    		JSONObject photoObj = new JSONObject(aJson);
	    		if (photoObj.has(apiKeyMediaId))
	    			mMediaItemId = photoObj.getString(apiKeyMediaId);
	    		if (photoObj.has(apiKeyState))
	    			mState = photoObj.getString(apiKeyState);
	    		// Numeric values are read with getString, which turns JSON numbers into text, so
	    		// both 4 and "4" give 4; a value such as "4.5" throws and stops the parse.
	    		if (photoObj.has(apiKeyRating))
	    			mRating = new Integer(photoObj.getString(apiKeyRating));
	    		if (photoObj.has(apiKeyHeight))
	    			mHeight = new Integer(photoObj.getString(apiKeyHeight));
	    		if (photoObj.has(apiKeyWidth))
	    			mWidth = new Integer(photoObj.getString(apiKeyWidth));
	    		if (photoObj.has(apiKeyFilesize))
	    			mFilesize = new Integer(photoObj.getString(apiKeyFilesize));
	    		if (photoObj.has(apiKeyRequiredMemory))
	    			mRequiredMemory = new Integer(photoObj.getString(apiKeyRequiredMemory));
	    		// new Boolean(String) is true only for "true" in any letter case; any other text,
	    		// including "1", gives false.
	    		if (photoObj.has(apiKeyNewFlag))
	    			mNewFlag = new Boolean(photoObj.getString(apiKeyNewFlag));
	    		if (photoObj.has(apiKeyFolder))
	    			mFolder = photoObj.getString(apiKeyFolder);
	    		if (photoObj.has(apiKeyFile))
	    			mFile = photoObj.getString(apiKeyFile); 
	    		if (photoObj.has(apiKeyFilename))
	    			mFilename = photoObj.getString(apiKeyFilename);
	    		if (photoObj.has(apiKeyUrl))
	    			mUrl = photoObj.getString(apiKeyUrl); 
    		
        	} catch (Exception e) {
        		// Any failure, including malformed JSON, is only logged, and fields assigned
        		// before the failing key keep their new values.
        		Log.e(TAG,"Trouble parsing the json");	
    		}
		}
	}
	
	public void dump() {
	}
	public void setDelegate(PhotoDelegate aDelegate) {
		mDelegate = aDelegate;
		
	}

}

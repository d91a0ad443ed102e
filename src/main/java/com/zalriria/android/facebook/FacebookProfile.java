/*
 * Downloads a user's large profile picture from the Facebook Graph API and caches it as a PNG on
 * local storage. Callers store the id with setFbid and derive the cache path with
 * setUpDrawableLocalPath. copyFileToLocalPath then fetches the picture for the stored id and
 * writes it to the stored path. Network and file failures surface as null or false plus debug
 * logging, never as exceptions.
 */
package com.zalriria.android.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalriria.android.cache.CacheFilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.lang.ClassUtils;

public class FacebookProfile {
    /**
     * Gates every message sent through debug; the tag below is built from the runtime class's
     * short name.
     */
    private static boolean DEBUG = true;
    private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

    // Local datastore for required fields
    public  String fbid = null;
    public  String fbPath = null;
    
    private Context mContext = null;
    
    public FacebookProfile(Context cContext) {
        mContext = cContext;
    }
    
    public void setFbid(String fbUid) {
        fbid = fbUid;
    }
    
    public String getFbid() {
        return fbid;
    }
    
    public void setFbidPath(String fbUidPath) {
        fbPath = fbUidPath;
    }
    
    public String getFbidPath() {
        return fbPath;
    }

    /**
     * The URL comes from the stored fbid, so setFbid must be called first; a null id is
     * concatenated as the text null. Any exception while opening or decoding yields null, and
     * decodeStream also returns null for data it cannot decode. The finally block releases the
     * stream and the HTTP connection on both paths.
     */
    public Bitmap fetch() {
        Bitmap bitmap;
        InputStream is = null;
        URLConnection conn = null;
        try {
        	URL fbUrl
            = new URL("https://graph.facebook.com/" + getFbid() + "/picture?type=large");
        	conn = fbUrl.openConnection();
        	is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            debug("[Could not create bitmap from the given URL][Inputstream is null]");
            bitmap = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        
        return bitmap;
    }
    
    /**
     * Asks CacheFilePath for the file name tied to the given id and stores it as fbPath for later
     * saves.
     */
    public void setUpDrawableLocalPath(String mFbid)
    {
    	CacheFilePath cfp = new CacheFilePath(mContext);
    	File fh = new File(cfp.localFbUidFilename(mFbid));
        debug("Local facebook profile file path is [" + fh.getPath() + "]");
        setFbidPath(fh.getPath());
    }
    
    /**
     * The existence check uses mPath, but the write goes to the stored fbPath, so the check only
     * covers the written file when the caller passes getFbidPath as mPath.
     */
    public boolean copyFileToLocalPath(String fbUid, String mPath) {
    	// If the file already exists, do not duplicate it.
    	File fh = new File(mPath);
    	if( fh != null && fh.exists()) {
    		debug("fbUid already in the system. Skipping it!");
    		return true;
    	}
    	
    	Bitmap mfbImg = fetch();
    	
        if( mfbImg == null )
            debug("Fetched bitmap is null!");
        
        // A null bitmap still reaches saveDrawable, which rejects it, so a failed download ends in
        // false.
        if( !saveDrawable(mfbImg, getFbidPath()) )
            return false;
        else
            return true;
    }
    
    /**
     * Writes PNG data to the given path and returns true only after flush and close succeed; a
     * null bitmap or any write exception returns false.
     */
    private boolean saveDrawable(Bitmap mfbImg, String mfbPath)
    {
        FileOutputStream out = null;
        boolean    mStatus = false;

        if( mfbImg == null ) {
            debug("Drawable is Null");
        } else {
            File mfbImgName = new File(mfbPath);
            
            try {
                out = new FileOutputStream(mfbPath);
                mfbImg.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                debug("Error saving file [" + e + "]");
                try {
                    out.close();
                }  catch (Throwable ignore) {
                    
                }
                return mStatus;
            }
            
            debug("Drawable is written out [" + mfbPath + "]");
            mStatus = true;
        }

        return mStatus;
    }
    
    private void  debug(String d_code) {
        if( DEBUG )
            Log.d(TAG, d_code);
    }
}

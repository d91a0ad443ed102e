package com.zalriria.android.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalriria.common.item.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.ClassUtils;

/**
 * Returns full path to local filecache for the given file and CacheDir() Also
 * takes a URL for provided filecache
 */
public class CacheFilePath {
    /**
     * Name markers; the _item, _app and _feed strings are public so other classes can build or
     * recognise the same names.
     */
    public static final String _item = "_item_";
    public static final String _app = "_app_";
    public static final String _feed = "_feed_";

    /**
     * Every cached movie name starts with this marker, and protect, unProtect and
     * checkForProtectedPath insert or remove _protect right after its first occurrence.
     */
    private final String _prefix = "_cache_";
    public static final String _protect = "_nodelete_";

    private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

    String mLocalFileName = null;

    public String mFullPath = null;
    URL mUrl = null;

    /**
     * Static and shared by all instances: every constructor overwrites it, and localDir returns
     * null until one instance has been constructed.
     */
    public static Context mContext = null;

    private boolean showAllDebugInfo = false;

    // ****************
    /**
     * @param aContext
     */
    public CacheFilePath(Context aContext) {
        mContext = aContext;
    }

    // ****************
    /**
     * Get the name of the file when it is finally cached on the local device.
     * Used by other classes to check for existence, shelter from the coming
     * storm, etc..
     * 
     * @return
     */
    public String getLocalMP4FileName() {
        return mLocalFileName;
    }

    // ****************
    /**
     * Returns the hidden (-pr) name of the local movie file for the URL.
     * 
     * @param aUrl
     * @return
     */
    public String getLocalMP4FileNameHidden(URL aUrl) {
        // The "-pr" suffix goes on the bare file name (for example "_cache_Q12345.mp4-pr"), not on
        // a full path.
        String realPath = getLocalMP4FileName(aUrl);
        if (realPath != null && realPath.length() > 1)
            return realPath + "-pr";
        else
            return null;
    }

    private String getLocalMP4FileName(URL aUrl) {
        if (aUrl == null)
            Log.e(TAG, "URL is NULL");
        else {
            String host = aUrl.getHost();
            // Only hosts containing "vimeo" are recognised; every other host gives a null name.
            if (host.contains("vimeo")) {
                String ret = parseVimeo(aUrl);
                if (ret != null)
                    return formatLocalMP4(ret);
                else
                    return null;
            } else {
                Log.e(TAG, "Uknown video provider [" + host + "]");
            }
        }
        return null;/*
                     * all errors return NULL filename
                     */
    }

    public static void checkDirectoryPermissions() {
        // Android's media scanner skips a directory holding a .nomedia file, so cached images and
        // movies stay out of the gallery. createNewFile throws if .data does not exist yet, and
        // then only a message is printed.
        String fname = localDir() + "/zalriria/.data/.nomedia";
        File fh = new File(fname);
        if (!fh.exists()) {
            try {
                fh.createNewFile();
            }
            catch (IOException e) {
                System.err.println("   --- Cannot touch .nomedia file to hide files");
            }
        }
    }

    public String localFbUidFilename(String fbUid) {
        String prefix = "Fb_Img_";
        return localDir() + "/zalriria/.data/" + prefix + fbUid + ".png";
    }

    public static String localItemFilename(Item item) {
        String prefix = "Item_";
        return localDir() + "/zalriria/.data/" + prefix + item.id() + ".json";
    }

    public static String localImgFilenameForApp(String pkg) {
        String prefix = "App_Img_";
        // Returns a bare file name, not a path, e.g. "com.foo.bar" gives
        // "App_Img_com_foo_bar.png"; localPreformattedFilenameForApp adds the directory and
        // "Fmt_".
        String ret = prefix + pkg.replace('.', '_') + ".png";
        return ret;
    }

    public static String localImgFilename(String url) {
        String prefix = "Img_";
        return localPrefixFilename(prefix, url);
    }

    public static String localPreformattedFilenameForApp(String pkg) {
        String prefix = "Fmt_";
        return localDir() + "/zalriria/.data/" + prefix + localImgFilenameForApp(pkg);
    }

    public static String localFilenameForFeedJson(String id) {
        // For example, id "42" gives "<localDir>/zalriria/.data/feeds/_feed_42.json".
        return localPathForFeedJson() + "/" + _feed + id + ".json";
    }

    public static String localPathForFeedJson() {
        return localDir() + "/zalriria/.data/feeds";
    }

    public static String localPreformattedFilename(String url) {
        String prefix = "Fmt_";
        return localPrefixFilename(prefix, url);
    }

    public static String localPrefixFilename(String prefix, String url) {
        String patt1 = "/images/media/"; // standard app store
        String patt2 = "/homev2/folders/"; // home screen
        String patt3 = "/images/folders/"; // fav collection / selected
        String patt4 = "/assets/homev2/"; // root folder banners
        String patt5 = "/photo/cache/";
        String patt6 = "/public/media/photo/";

        // The first matching pattern wins, so order matters: ".../assets/homev2/folders/x.png"
        // contains patt2 and lands in folders/, not hv2_.
        if (url.contains(patt1)) {
            int ndx = url.indexOf(patt1);
            // Everything after the pattern is kept, subdirectories included:
            // ".../images/media/a/b.png" with prefix "Img_" gives ".data/Img_a/b.png".
            String name = url.substring(ndx + patt1.length());
            return insideDataDir(localDir() + "/zalriria/.data/" + prefix + name);
        } else if (url.contains(patt2)) {
            int ndx = url.indexOf(patt2);
            String name = url.substring(ndx + patt2.length());
            return insideDataDir(localDir() + "/zalriria/.data/folders/" + prefix + name);
        } else if (url.contains(patt3)) {
            int ndx = url.indexOf(patt3);
            String name = url.substring(ndx + patt3.length());
            return insideDataDir(localDir() + "/zalriria/.data/folders/" + prefix + name);
        } else if (url.contains(patt4)) {
            int ndx2 = url.indexOf(patt4);
            String name = url.substring(ndx2 + patt4.length());
            Log.w("DEBUG -- FetchFileTask", "      Name [" + localDir() + "/zalriria/.data/hv2_" + prefix + name + "]");
            return insideDataDir(localDir() + "/zalriria/.data/hv2_" + prefix + name);
        } else if (url.contains(patt5)) {
            // keep only the last path segment
            int ndx2 = url.lastIndexOf("/");
            String name = url.substring(ndx2 + 1);
            // Only the last segment is kept here, so the result contains no further directories
            // and is returned without the insideDataDir check.
            return localDir() + "/zalriria/.data/photos/" + prefix + name;
        } else if (url.contains(patt6)) {
            // keep only the last path segment
            int ndx2 = url.lastIndexOf("/");
            String name = url.substring(ndx2 + 1);
            return localDir() + "/zalriria/.data/photos/" + prefix + name;
        } else
            try {
                // Encoding the whole URL turns '/' and ':' into %2F and %3A, so an unknown URL
                // maps to one flat file name. UTF-8 is always supported by Java, so the catch is
                // not expected to run.
                return localDir() + "/zalriria/.data/odd_" + URLEncoder.encode(url, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        return null;
    }

    /**
     * Returns the path unchanged if it resolves inside .data and null otherwise. Canonical paths
     * collapse "..", so "Img_../../x" is rejected. Adding the separator to base keeps a sibling
     * such as ".data2" from matching.
     */
    private static String insideDataDir(String path) {
        try {
            String base = new File(localDir() + "/zalriria/.data").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (target.startsWith(base + File.separator))
                return path;
            Log.e("DEBUG -- CacheFilePath", "Path outside data directory [" + path + "]");
        }
        catch (IOException e) {
            Log.e("DEBUG -- CacheFilePath", "Cannot resolve path [" + path + "]  [" + e + "]");
        }
        return null;
    }

    /*
     * Take a looksy at a full name path to see if it is using unprotected
     * filename nomenclature. If the _protect keyword is NOT in the filename
     * and a readable protected version of the file exists, mFullPath and
     * mLocalFileName are switched to that protected version.
     */
    public void checkForProtectedPath(String path) {
        if (path == null)
            return;
        if (!path.contains(_protect)) {
            // If _prefix is absent, indexOf gives -1, so the marker is inserted after the sixth
            // character. Example: ".data/_cache_Q1.mp4" is tried as
            // ".data/_cache__nodelete_Q1.mp4".
            int insertPoint = path.indexOf(_prefix) + _prefix.length();
            String meat = path.substring(insertPoint);
            String newPath = path.substring(0, insertPoint) + _protect + meat;
            // and now va look at that file...
            File ret = new File(newPath);
            if (ret.canRead()) {
                // it is protected and readable, we can use it
                mFullPath = newPath;
                // The name is rebuilt from the marker onward, so any directory part of the path is
                // dropped.
                mLocalFileName = _prefix + _protect + meat;
            }
        }
        return;
    }

    /**
     * Remove the -pr from a file path and make it not hidden
     * @param aUrl
     */
    public void unhide(URL aUrl) {
        Sweeper sweep = new Sweeper(mContext);
        sweep.unhideOneFile(localDir() + "/zalriria/.data/" + getLocalMP4FileNameHidden(aUrl));
    }

    public boolean hiddenVersionExists(URL aUrl) {
        String hiddenName = getLocalMP4FileNameHidden(aUrl);
        if (hiddenName == null || hiddenName.length() <= 1)
            return false;
        File fh = new File(localDir() + "/zalriria/.data/" + hiddenName);
        return fh.exists();
    }

    /**
     * Remove the -pr from a file path and make it not hidden
     * @param path to locate
     */
    public void unhide(String path) {
        Sweeper sweep = new Sweeper(mContext);
        sweep.unhideOneFile(path);
    }

    public boolean hiddenVersionExistsAbs(String path) {
        // The appended suffix means hiddenName is never null; the guard cannot trigger.
        String hiddenName = path + "-pr";
        if (hiddenName == null || hiddenName.length() <= 1)
            return false;
        File fh = new File(hiddenName);
        return fh.exists();
    }

    private String getLocalMP4FileName(String path) {
        if (path == null) {
            Log.e(TAG, "Path is NULL");
        } else {
            // Wistia videos play through the same player and cache as Vimeo's
            if (path.contains("vimeo") || path.contains("wistia")) {
                String ret = parseV(path);
                if (ret != null)
                    return formatLocalMP4(ret);
                else
                    return null;
            }
        }
        return null;/*
                     * all errors return NULL filename
                     */
    }

    /**
     * Take the ID number that the local file will be named after and bolt on
     * the postfix and extension.
     * 
     * @param id
     * @return
     */
    private String formatLocalMP4(String id) {
        // Side effect: also stores the name in mLocalFileName. Example: id "12345" gives
        // "_cache_Q12345.mp4".
        mLocalFileName = _prefix + "Q" + id + ".mp4";
        return mLocalFileName;
    }

    // ****************
    /**
     * Parse and get the remote video ID for vimeo files
     * 
     * @param aUrl
     * @return
     */
    private String parseVimeo(URL aUrl) {
        return parseV(aUrl.getPath());
    }

    // ****************
    /**
     * Parse and get the remote video ID (last path segment) for vimeo files
     * 
     * @param name
     * @return
     */
    private String parseV(String name) {
        String ret = null;
        // Needs at least two segments and returns the last one: "/video/12345" gives "12345", and
        // "/12345" gives null.
        StringTokenizer st = new StringTokenizer(name, "/");
        if (st.countTokens() < 2) {
            Log.e(TAG, "Do not recognize path format [" + name + "]");
            ret = null;
        } else {
            while (st.hasMoreTokens()) {
                ret = st.nextToken();
            }
        }
        return ret;
    }

    // **************** FILE UTILITY ************************
    public String getFullPath() {
        return mFullPath;
    }

    /**
     * Returns the full local path for the URL and remembers the URL
     * @param aUrl
     * @return
     */
    public String getFullPath(URL aUrl) {
        // mUrl is updated only when a name could be derived; the String overload never touches it.
        mLocalFileName = getLocalMP4FileName(aUrl);
        if (mLocalFileName == null)
            return null;

        mUrl = aUrl;
        return findStorage(mLocalFileName); // sets mFullPath
    }

    /**
     * Returns the full local path for the given path
     * @param path
     * @return
     */
    public String getFullPath(String path) {
        mLocalFileName = getLocalMP4FileName(path);
        if (mLocalFileName == null)
            return null;

        return findStorage(mLocalFileName); // sets mFullPath
    }

    public static String localDir() {
        File path = Environment.getExternalStorageDirectory();
        if(mContext == null)
        {
        	Log.e("DEBUG--CacheFilePAth","Cannot get local directory. Context is null");
        	return null;
        }
        
        // Fallback order: external storage, then app files dir, then app cache dir. The cache dir
        // is used even if it is not writable.
        if (path == null || !path.canWrite()) {
            path = mContext.getFilesDir();
        }
        if (path == null || !path.canWrite()) {
            path = mContext.getCacheDir();
        }

        return path.getAbsolutePath();
    }

    // ****************
    // Builds the full local path for the file name, creating the data
    // directory if needed, and sets mFullPath
    private String findStorage(String path) {
        try {
            File sdCard = null;
            sdCard = Environment.getExternalStorageDirectory();
            // The branch tests external storage, but the path comes from localDir(), which may
            // have fallen back to internal storage. The mkdirs result is ignored.
            if (sdCard != null) {
                String tPath = localDir() + "/zalriria/.data/";
                mFullPath = tPath + path;
                File aDir = new File(tPath);
                if (!aDir.exists()) {
                    aDir.mkdirs(); // mkdir not guaranted to work --env specific
                }
            } else {
                mFullPath = mContext.getFilesDir() + "/" + path;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception " + e + "]");
            return null;
        }
        // Must run after mFullPath is set, because it may swap mFullPath to an existing protected
        // copy.
        checkForProtectedPath(mFullPath);

        return mFullPath;
    }

    public static String basePath(Context aContext) {
        String ret = null;
        try {
            File sdCard = null;
            sdCard = Environment.getExternalStorageDirectory();
            if (sdCard != null) {
                // Uses external storage directly rather than localDir(), so this can differ from
                // the paths built elsewhere. Any exception leaves null.
                ret = sdCard.getAbsolutePath() + "/zalriria/.data";
            } else {
                ret = ((Context) aContext).getFilesDir().toString();
            }
        }
        catch (Exception e) {
            // deal with it
        }
        return ret;
    }

    // ****************
    // accessors
    public URL getUrl() {
        return mUrl;
    }

    public boolean exists(URL aUrl) {
        if (getFullPath(aUrl) == null)
            return false;

        return existsP();
    }

    public boolean exists(String path) {
        if (getFullPath(path) == null)
            return false;

        return existsP();
    }

    public boolean exists(String path, boolean check) {
        if (getFullPath(path) == null)
            return false;

        return existsP(check);
    }

    // ****************
    /**
     * 	Check to see if a file exists and is readable. Can be shortcut with mFullPath
	 *  -- note this version checks for the existence of the hidden version only to assist in movie play
     * @return
     */
    private boolean existsP(boolean check) {
        File fh = new File(getFullPath());
        File fhn = new File(fh.getPath() + "-pr");
        if (showAllDebugInfo)
            Log.v(TAG, "  Checking existence of [" + getFullPath() + "]  exists [" + fh.exists() + "]  canRead ["
                    + fh.canRead() + "]");

        // The result depends only on the hidden "-pr" file; the plain file is merely logged.
        return (fhn.exists() && fhn.canRead());
    }

    /**
     * Check to see if a file exists and is readable. Can be shortcut with mFullPath
     * @return
     */
    private boolean existsP() {
        File fh = new File(getFullPath());
        if (showAllDebugInfo)
            Log.v(TAG, "  Checking existence of [" + getFullPath() + "]  exists [" + fh.exists() + "]  canRead ["
                    + fh.canRead() + "]");

        return (fh.exists() && fh.canRead());
    }

    // ****************
    /**
     * Return size file path and name
     * 
     */
    public String getSizeFullPath() {
        if (mFullPath == null) {
            return null;
        }
        return convertToSizeFilePath(mFullPath);
    }

    // ****************
    /**
     * Return size file path and name
     * @param mFullPath mp4 video file path
     * 
     */
    public static String convertToSizeFilePath(String mFullPath) {
        String retPath = null;
        if (mFullPath != null) {
            // Visible and hidden movies share one size file: both "x.mp4" and "x.mp4-pr" map to
            // "x.size". Any other ending gives null.
            if(mFullPath.endsWith(".mp4"))
                retPath = mFullPath.replace(".mp4", ".size");
            else if(mFullPath.endsWith(".mp4-pr"))
                retPath = mFullPath.replace(".mp4-pr", ".size");
        }
        return retPath;
    }

    /**
     * Check that the file at the path is the same size on the server
     * 
     * @return
     */
    public boolean correctSize(URL aUrl) {
        if (showAllDebugInfo)
            Log.w(TAG, "Checking on file SIZE for URL [" + ((aUrl == null) ? null : aUrl.getFile()) + "]");

        if (aUrl == null || getFullPath(aUrl) == null)
            return false;

        String absPath = getFullPath(aUrl); // sets url and paths inside here
        if (showAllDebugInfo)
            Log.d(TAG, "~~~ Absolute Path for [" + aUrl + "]  is [" + absPath + "]");
        return correctSizeAbsPath(absPath);
    }

    /**
     * Check that the file at the path is the same size on the server YOU MUST
     * CALL THIS FIRST *** otherwise your pathName and mURL will not be
     * adjusted!!
     * 
     * @return true if the local file is at least as big as the recorded server
     *         size, false otherwise --like no read access
     */
    public boolean correctSize(String path) {
        if (showAllDebugInfo)
            Log.i(TAG, "Checking on file SIZE for PATH [" + path + "]");

        if (path == null || getFullPath(path) == null)
            return false;

        String absPath = getFullPath(path); // sets url and paths inside here
        if (showAllDebugInfo)
            Log.d(TAG, "~~~ Absolute Path for [" + path + "]  is [" + absPath + "]");
        return correctSizeAbsPath(absPath);
    }

    public boolean correctSizeAbsPath(String absPath) {
        if (showAllDebugInfo)
            Log.i(TAG, "Checking on file SIZE for Abs PATH [" + absPath + "]");

        if (absPath != null) {// we have a valid local filename
            File fh = new File(absPath);
            if (fh.canRead()) {
                // correctSizeP reads mFullPath through getSizeFullPath and getFullPath, so the
                // field must be set first.
                mFullPath = absPath;
                return correctSizeP(); // p is for private --figure it out
            } else {
                // did you forget to hide the file ?
                if (showAllDebugInfo)
                    Log.i(TAG, "Checking for hidden version of the file [" + absPath + "] which is [" + absPath
                            + "-pr]");
                if (absPath.endsWith(".mp4") && hiddenVersionExistsAbs(absPath)) {
                    // Appends "-pr" to absPath and stores it in the mFullPath field.
                    mFullPath = absPath + "-pr";
                    return correctSizeP(); // p is for private --figure it out
                }
            }
        }
        return false;
    }

    private boolean correctSizeP() {

        boolean ret = false;
        String szfile = getSizeFullPath();
        if (szfile == null) {
            Log.e(TAG, "Could not find size file name for [" + mFullPath + "]");
            return ret;
        } // no file found
        FileInputStream in = null;
        try {
            in = new FileInputStream(szfile);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "Could not open size file [" + szfile + "]  [" + e + "]");
            return ret;
        }
        // Read the 4 byte big-endian size
        int ret_status_bytes = 0;
        if (showAllDebugInfo)
            Log.i(TAG, "Reading from size file [" + szfile + "]");

        if (in != null) {
            // The buffer starts as four zero bytes, so a short or empty read leaves the missing
            // bytes zero.
            byte[] bytes = ByteBuffer.allocate(4).putInt(0).array();
            try {
                in.read(bytes);
            }
            catch (IOException e) {
                Log.e(TAG, "Could not read from size file [" + szfile + "]  [" + e + "]");
                return ret;
            }
            finally {
                try {
                    in.close();
                }
                catch (IOException e) {
                }
            }
            // Big-endian decode, e.g. bytes 00 10 00 00 give 1048576. A stored value with the top
            // bit set reads back negative, which any local length satisfies.
            for (int i = 0; i < 4; i++) {
                int shift = (3 - i) * 8;
                ret_status_bytes += (bytes[i] & 0xFF) << shift;
            }
            if (showAllDebugInfo)
                Log.w(TAG, " =======>  Size of content on server is [" + ret_status_bytes + "]");
        }
        // compare with existing file, if it exists

        File fh = new File(getFullPath());// already checked hidden file logic
        if (!fh.exists() && getFullPath().endsWith(".mp4") && hiddenVersionExistsAbs(getFullPath())) {
            Log.i(TAG, "Checking for hidden version of the file [" + getFullPath() + "-pr]");
            fh = new File(getFullPath() + "-pr"); // call to some hidden file
        }
        if (showAllDebugInfo)
            Log.w(TAG, " =======>  Local file size is           [" + fh.length() + "]");

        // use the server file size if your call returned one
        // otherwise return the default size for downloads
        if (ret_status_bytes == 0) {
            // Zero means no size was recorded, so the file must be at least 2 MiB (2097152 bytes).
            // A missing file has length 0 and fails.
            ret = (fh.length() >= (2 * 1024 * 1024));
        } else {
            ret = (fh.length() >= ret_status_bytes);
        }
        return ret;
    } // correctSizeP

    /**
     * This routine is directly callable so that we can put a content length
     * number on a file based on a video content loader. Also for when a file is
     * running and could run out at any moment :-(
     * 
     * @param i
     *            size of file
     */
    public static void storeContentSize(int i, String pathName) {
        final String TAG = "DEBUG -- CacheFilePath";
        // take the int and store it in a file in 4 bytes
        // prep for readers... prepare to write
        byte[] bytes = new byte[4];
        FileOutputStream out = null;
        CacheFilePath cf = new CacheFilePath(mContext);
        // Only .mp4 or .mp4-pr paths get a size file; other paths write nothing.
        String fname = cf.convertToSizeFilePath(pathName);

        if (fname != null) {
            try {
                out = new FileOutputStream(fname, false);
                // Big-endian, mirroring correctSizeP: 1048576 is written as 00 10 00 00. The file
                // is overwritten, not appended.
                bytes[3] = (byte) (i & 0xFF);
                bytes[2] = (byte) ((i >> 8) & 0xFF);
                bytes[1] = (byte) ((i >> 16) & 0xFF);
                bytes[0] = (byte) ((i >> 24) & 0xFF);
                out.write(bytes);
                out.flush();
                out.close();
            }
            catch (Exception e) {
                Log.e(TAG, "Cannot create size file for [" + pathName + "]  [" + e + "]");
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * This method takes an existing filehandle and renames it to match the
     * cached protected filename format
     * 
     * @param fh
     * @return
     */
    public boolean protect(File fh) {
        if (fh == null)
            return false;
        boolean ret = true;
        // rename this file to prevent sweep by sweeper task
        String name = fh.getPath();
        // A name that already carries the marker is left alone and counts as success.
        if (!name.contains(_protect)) {
            int insertPoint = name.indexOf(_prefix) + _prefix.length();
            String meat = name.substring(insertPoint);
            String newPath = name.substring(0, insertPoint) + _protect + meat;
            // refresh values
            mFullPath = newPath;
            mLocalFileName = _prefix + _protect + meat;
            File ret_p = new File(newPath);
            // An existing target is removed first so the rename does not collide with it.
            if (ret_p.exists())
                ret_p.delete();
            // blast away. rename this puppy
            fh.renameTo(ret_p);
            // did the rename succeed (new name present, old name gone)?
            File chk_p = new File(name);
            if (!ret_p.exists() || chk_p.exists())
                ret = false;
        }
        return ret;
    }

    /**
     * This method takes an existing filehandle and renames it to NOT match the
     * cached protected filename format
     * 
     * @param fh
     * @return
     */
    public boolean unProtect(File fh) {
        if (fh == null)
            return false;
        boolean ret = true;
        // rename this file to allow sweep by sweeper task
        String name = fh.getPath();
        if (name.contains(_protect)) {
            // # build filename to be replaced
            int deletePoint = name.indexOf(_protect) + _protect.length();
            String meat = name.substring(deletePoint);
            // # build new filename with our part lopped off
            String newPath = name.substring(0, name.indexOf(_protect)) + meat;
            // refresh values
            mFullPath = newPath;
            mLocalFileName = _prefix + meat;
            // now construct the new filehandle
            File ret_fh = new File(newPath);
            if (ret_fh.exists())
                ret_fh.delete();
            // blast away. rename this puppy
            fh.renameTo(ret_fh);
            ret_fh = new File(newPath);
            // did the rename succeed (old name gone, new name present)?
            File chk_fh = new File(name);
            if (chk_fh.exists() || !ret_fh.exists())
                ret = false;
        }
        return ret;
    }

    public static List<String> getVideoFilenames() {
        // Selects the "Item_" files that localItemFilename writes, as full paths.
        String prefix = "Item_";

        List<String> mList = new ArrayList();

        File file = new File(localDir() + "/zalriria/.data/");
        File[] files = file.listFiles();
        if (files == null) {
            // directory missing or unreadable
            return mList;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().startsWith(prefix)) {
                mList.add(files[i].getPath());
            }
        }

        return mList;
    }

}

/*
 * Item keeps a media entry's attributes in its own map, filled from a JSON object by parse or from
 * constructor arguments, and read back through getters keyed by the KEY_ITEM_ constants. Nearly
 * every value is stored as text. The poster image comes from a PlaygroundPosterImage, and image
 * fetch results reach the registered ItemDelegate through the FetchFileTaskDelegate callbacks.
 * Once the main button has a bitmap background, each button passed to requestBackgroundImageCopy
 * gets its own copy of that bitmap, and releaseBitmaps hands all of these to BitmapManager.
 * writeLocal saves the map as UTF-8 JSON, and readLocal loads it back through parse.
 */
package com.zalriria.common.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.zalriria.api.ApiRequestDelegate;
import android.zalriria.api.ApiRequestTask;
import android.zalriria.file.FetchFileTaskDelegate;
import android.zalriria.file.FetchImageTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.playground.PlaygroundPosterImage;
import com.zalriria.android.monsters.playground.PlaygroundPosterImageProgressDelegate;
import com.zalriria.common.misc.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The getters cast stored values to String, so values put directly into the map must be text,
 * except under the iconDrawable key, which holds a Drawable.
 */
public class Item extends HashMap<String,Object> implements FetchFileTaskDelegate, ApiRequestDelegate, Serializable {

	/**
	 * Values of the type key, compared case-sensitively by isFolder, isApplication, isGallery and
	 * isPhotoFeed.
	 */
	public static final String itemTypeFolder  			= "folder";
	public static final String itemTypeMedia 		 	= "media";
	public static final String itemTypePhotoFeed		= "feed";
	public static final String itemTypeApplication      = "application";
	public static final String itemTypeGallery 			= "gallery";

	/**
	 * Map keys; parse stores every JSON field under its own name, so these must match the JSON
	 * field names for the getters to find them.
	 */
	public static final String KEY_ITEM_ID              = "itemId";
	public static final String KEY_ITEM_TYPE            = "type"; 
	public static final String KEY_ITEM_NAME            = "name"; 
	public static final String KEY_ITEM_COLOR           = "color"; 
	public static final String KEY_ITEM_ICONFILENAME    = "iconFilename"; 
	public static final String KEY_ITEM_ICONFILENAMEFULL= "iconFilenameFull"; 
	public static final String KEY_ITEM_ICON_DRAWABLE   = "iconDrawable"; 
	public static final String KEY_ITEM_MEDIAURL        = "mediaUrl"; 
	public static final String KEY_ITEM_MEDIATYPEID     = "mediaTypeId";
	public static final String KEY_ITEM_MEDIACATEGORY   = "mediaCategoryIconName";
	public static final String KEY_ITEM_PKG             = "pkg";
	public static final String KEY_ITEM_PKG_NAME        = "pkgName";
	public static final String KEY_ITEM_EXTRA_STRING	= "extraString";
	public static final String KEY_ITEM_PINNED        	= "pinned";
	public static final String KEY_ITEM_CACHED        	= "mediaCached";
	public static final String KEY_ITEM_PLAYPACK_MEDIA_ID 	= "playpack_media_id";
	public static final String KEY_ITEM_POSITION		= "position";	// Position in Array of Items 

	/**
	 * Media type codes; constructors store them as decimal text under mediaTypeId, so TYPE_VIMEO
	 * becomes "10" and TYPE_VIDEO becomes "-1".
	 */
	public static final int TYPE_VIDEO                  = -1;
	public static final int TYPE_YOUTUBE                = 1;
	public static final int TYPE_WISTIA					= 9;
	public static final int TYPE_VIMEO                  = 10;
	public static final int TYPE_WEB                    = 8;
	public static final int TYPE_SWF                    = 5;
	public static final int TYPE_GALLERY				= 100;
	public static final int TYPE_APPLICATION			= 99;

	/**
	 * Turns on the extra log line in fetchPoster.
	 */
	public static boolean DEBUG = false;

	private static final long serialVersionUID = 1L;
	/**____________________________________________________________ member vars */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
	Context mContext; // Context within which we're loading
	/**
	 * Last object given to parse; getJson serializes it and relies on parse having run.
	 */
	JSONObject mMediaJson;
	/**
	 * Cleared when either API callback arrives.
	 */
	ApiRequestTask mMediaTask;
	FetchImageTask mImageTask;
    private View mCacheMarker = null; // UI elements that mark the view as cached 
    private Button mButton; // The button representing the item
    PlaygroundPosterImage mPoster = null; // The poster which owns the item's treatment
	ItemDelegate mDelegate; // So we can notify the poster consumer of the poster's results
	Drawable mDrawable; // Drawable of the item's poster, ideally
	Bitmap mTempLoadingBitmap = null; // bitmap shown while the actual bitmap is loading
	/**
	 * Buttons that mirror mButton's background, each with its own bitmap copy; duplicates are
	 * allowed.
	 */
	Vector<Button> mAdditionalBackgroundCopies = new Vector<Button>();
 
	/** _____________________________________________________________ Constructor */
	public Item() 
	{ 
		mContext = null; 
		// The poster here is built without an activity, so setContext is needed before any work
		// that depends on a context.
		mPoster = new PlaygroundPosterImage();
	} // Empty item constructor for creating new dummy, usually just to call parse().

	/****************************************************************
	 * Constructor from a JSON string
	 ***************************************************************/
	public Item( Context aContext, String aJson ) 
	{
		mContext = aContext;
		// The cast requires the context to be a PlaygroundActivity, otherwise a ClassCastException
		// is thrown.
		mPoster = new PlaygroundPosterImage((PlaygroundActivity)aContext);
        // Parse errors are printed and swallowed, so the item may end up holding no attributes at
        // all.
        try { parse( aJson ); }
        catch ( Exception e ) { e.printStackTrace(); }
	}
	
	public Item( Context aContext, int aMediaType, String aMediaUri, String aImageUri )
	{
		mContext = aContext;
		mPoster = new PlaygroundPosterImage((PlaygroundActivity)aContext);
		
		// The image URI is stored as the full icon filename, and the media type is stored as text,
		// so 1 becomes "1".
		iconFilenameFull(aImageUri);
        put( KEY_ITEM_MEDIATYPEID, new Integer(aMediaType).toString() );
        put( KEY_ITEM_MEDIAURL, aMediaUri );
	}

	/****************************************************************
	 * Constructor
	 ***************************************************************/
	public Item( Context aContext, JSONObject aInfoJson ) 
	{
		mContext = aContext;
		// Unlike the other context constructors, this one builds its poster without an activity.
		mPoster = new PlaygroundPosterImage();
        try { parse( aInfoJson ); }
        catch ( Exception e ) { e.printStackTrace(); }
	}

	/****************************************************************
	 *  Constructor with custom drawable
	 ***************************************************************/
	public Item( Context aContext, int aMediaType, String aMediaUri, Drawable imgDrawable )
	{
		mContext = aContext;
		mPoster = new PlaygroundPosterImage((PlaygroundActivity)aContext);
		// The supplied image is rounded with radius 20. Its bitmap is then registered under the
		// media URI, which assumes the rounded result is a BitmapDrawable. Setting mDrawable means
		// fetchPoster later returns this image directly.
		mDrawable = ImageHelper.getRoundedCornerDrawable(mContext, imgDrawable, 20 /*roundness*/ );
		BitmapManager.registerBitmap(aMediaUri, ((BitmapDrawable)mDrawable).getBitmap());
        put( KEY_ITEM_MEDIATYPEID, new Integer(aMediaType).toString() );
        put( KEY_ITEM_MEDIAURL, aMediaUri );
        // Leaves the key present with a null value, since the image was given directly rather than
        // as a file.
        iconFilenameFull(null);
	}

	/** ___________________________________________________ getters and setters */
	public String id() 				 { return (String)get(KEY_ITEM_ID);              }
	public String type() 			 { return (String)get(KEY_ITEM_TYPE);             }
	public String name() 			 { return (String)get(KEY_ITEM_NAME);             }
	public String color() 			 { return (String)get(KEY_ITEM_COLOR);            }
	public String iconFilename() 	 { return (String)get(KEY_ITEM_ICONFILENAME);     }
	public String iconFilenameFull() { return (String)get(KEY_ITEM_ICONFILENAMEFULL); }
	public String mediaUrl() 		 { return (String)get(KEY_ITEM_MEDIAURL);         }
	public String mediaTypeId() 	 { return (String)get(KEY_ITEM_MEDIATYPEID);      }
	public String mediaCategory()	 { return (String)get(KEY_ITEM_MEDIACATEGORY);    }
	public String pkg() 			 { return (String)get(KEY_ITEM_PKG);              }
	public String pkgName() 		 { return (String)get(KEY_ITEM_PKG_NAME);         }
	public Drawable iconDrawable() 	 { return (Drawable)get(KEY_ITEM_ICON_DRAWABLE);  }
	public String extraString() 	 { return (String)get(KEY_ITEM_EXTRA_STRING);  }
	/**
	 * A missing value, or any text other than "true" in any letter case, gives false.
	 */
	public boolean pinned() 	 	 { String val = (String)get(KEY_ITEM_PINNED); return Boolean.parseBoolean(val); }
	public String playpack() 		 { return (String)get(KEY_ITEM_PLAYPACK_MEDIA_ID);	}
	public void playpack(String val) { set( val, KEY_ITEM_PLAYPACK_MEDIA_ID ); }
	/**
	 * Returns -1 when no position is stored; stored text that is not a whole number makes parseInt
	 * throw NumberFormatException.
	 */
	public int position() 			 { 
		String val = (String)get(KEY_ITEM_POSITION);
		if(val == null) { return -1; }
		return Integer.parseInt(val);
	}
	public void position(String val) { set( val, KEY_ITEM_POSITION ); }
	private String cached() {return (String)get(KEY_ITEM_CACHED);
	}

	public void id(String val) 		 { set( val, KEY_ITEM_ID ); }
	public void type(String val) 	 { set( val, KEY_ITEM_TYPE ); }
	public void name(String val) 	 { set( val, KEY_ITEM_NAME ); }
	public void color(String val) 	 { set( val, KEY_ITEM_COLOR ); }
	public void iconFilename(String val) { set( val, KEY_ITEM_ICONFILENAME ); }
	public void iconFilenameFull(String val) { set( val, KEY_ITEM_ICONFILENAMEFULL ); }
	public void mediaUrl(String val) { set( val, KEY_ITEM_MEDIAURL ); }
	public void mediaTypeId(String val) { set( val, KEY_ITEM_MEDIATYPEID ); }
	public void mediaCategory(String val) { set( val, KEY_ITEM_MEDIACATEGORY ); }
	public void pkg(String val) { set( val, KEY_ITEM_PKG ); }
	public void pkgName(String val) { set( val, KEY_ITEM_PKG_NAME ); }
	public void iconDrawable(Drawable val) { set( val, KEY_ITEM_ICON_DRAWABLE ); }
	public void extraString(String val) { set( val, KEY_ITEM_EXTRA_STRING ); }
	public void pinned(boolean val)		{ Log.d(TAG,"~~~~~~~~~~~~~~Setting the pinning variable~~~~~~~~~~~~~~~~"); set( Boolean.toString(val), KEY_ITEM_PINNED); }
	private void cached(String val) {set(val, KEY_ITEM_CACHED);}

	/**
	 * The argument order is value first, key second, the reverse of put.
	 */
	private void set( Object val, String key ) { remove(key); put(key,val); }

	/**
	 * Updates the item and its poster together, so both use the same context.
	 */
	public void setContext(Context aContext, String aClass) { mContext = aContext; mPoster.setContext( aContext, aClass ); }
	
	public void setButton(Button aButton) { mButton = aButton; }
	public Button getButton() { return mButton; }
    public void setCacheMarker(View aCacheMarker) { mCacheMarker = aCacheMarker; }
    public View getCacheMarker() { return mCacheMarker; }
    /**
     * Runs detectCached, which rewrites the cached key. It only makes the marker visible; a false
     * result leaves the marker as it was.
     */
    public void updateCacheStatus(){
        if(this.detectCached() && mCacheMarker != null)
        	{ mCacheMarker.setVisibility(View.VISIBLE); }
    }
    public void setTempLoadingBitmap(Bitmap bm) { mTempLoadingBitmap = bm; }
    /**
     * Drops the reference only; the bitmap itself is not handed to BitmapManager here.
     */
    public void clearTempLoadingBitmap() {
    	if(mTempLoadingBitmap != null)
    	{
    		mTempLoadingBitmap = null;    		
    	}
    }

	/**
	 * The poster reports back to this item, and progress goes to the context. A non-null context
	 * that does not implement PlaygroundPosterImageProgressDelegate throws ClassCastException
	 * here.
	 */
	public void setDelegate(ItemDelegate aDelegate) 
	{
		mDelegate = aDelegate;
		mPoster.setDelegate(this);
		mPoster.setProgDelegate((PlaygroundPosterImageProgressDelegate) mContext);
	}
	
	public void setProgDelegate(PlaygroundPosterImageProgressDelegate aDelegate)
	{ 
		mPoster.setProgDelegate(aDelegate); 
	}
	
    /****************************************************************
     * Parse a JSON object to populate the object's member variables
     ***************************************************************/
    public void parse( String aJson ) throws Exception
    {
    	JSONObject jo = new JSONObject( aJson );
    	parse(jo);
    }

    /**
     * Merges into the map rather than replacing it, so keys absent from jo keep their earlier
     * values.
     */
    public void parse( JSONObject jo ) throws Exception
    {
    	mMediaJson = jo;
        // getString turns numbers and booleans into text, so {"position":3} stores "3". A JSON
        // null comes back as "null", so it ends up as a Java null just like the literal string
        // "NULL".
        final Iterator<String> it = jo.keys();       
        while(it.hasNext())
        {
            final String aKey = it.next();
            if(jo.getString(aKey).equalsIgnoreCase("null"))
            { 
            	put(aKey, null);
            } else {
            	put(aKey, jo.getString(aKey)); 
            }
        }
    }

    /** ____________________________________________________ Error handling   */
    public void errHandler(Exception e)
    {
        // The class is matched exactly, so subclasses of FileNotFoundException are still logged.
        if(!e.getClass().equals(FileNotFoundException.class))
        {
            Log.e(TAG, "Exception is [" + e.getClass() + "]" );
            e.printStackTrace();
        }
    }

    /****************************************************************
     * Make sure poster's image is fetched, create bitmap
     ***************************************************************/
    public Drawable fetchPoster( Drawable aBusyBm )
    {
        // mDrawable is set only by the custom-drawable constructor; for every other item the
        // request goes on to the poster.
        if(mPoster == null) { Log.e(TAG, "Cannot fetch drawable without Poster object");  return null; }

        if(mDrawable != null) // If it already has a poster
        { 
        	Log.w(TAG,"  ITEM ALREADY HAS A DRAWABLE . . .  Heap Free [[[ " + (Debug.getNativeHeapFreeSize()/(1024L)) + "k ]]]");
        	return mDrawable;  // return same
        }
        
    	// The delegates are wired again on every call, so they follow the current context and
    	// delegate.
    	mPoster.setProgDelegate((PlaygroundPosterImageProgressDelegate) mContext);
    	mPoster.setItemDelegate(mDelegate);
    		
		// Register the busy bitmap with the BitmapManager
    	BitmapManager.registerOrUpdateByName("Item" + id() + "_Busy", ((BitmapDrawable)aBusyBm).getBitmap());
    	setTempLoadingBitmap(((BitmapDrawable)aBusyBm).getBitmap());
		
		if(DEBUG) { Log.w(TAG, "   -- Fetching drawable from poster [" + mPoster.preformattedFileName() + "]"); }
		// Returns whatever the poster gives back, which may be null or a placeholder while loading
		// continues.
		Drawable a = mPoster.fetchPoster(this);
		return a;
    }

	public PlaygroundPosterImage getPlaygroundPoster() { return mPoster; }
	public void setPlaygroundPoster(PlaygroundPosterImage aPoster) { mPoster = aPoster; }
    
    /****************************************************************
     * Test if item is one of the special types or just a media non-media
     ***************************************************************/
    public boolean isFolder() {return (type() != null && type().equals(itemTypeFolder));}
	public boolean isApplication() {return (type() != null && type().equals(itemTypeApplication));}
    public boolean isGallery() { return (type() != null && type().equals(itemTypeGallery)); }
    public boolean isPhotoFeed() {return (type() != null && type().equals(itemTypePhotoFeed));}
    /**
     * True only when the stored text equals "true", ignoring case; a missing key gives false.
     */
    public boolean isCached() {
    	if(cached() != null) 
    	{
    		return cached().equalsIgnoreCase(Boolean.TRUE.toString());
    	}
    	return false;
    }
    public void cached(boolean b) { 
    	if(b)
    	{
    		cached(Boolean.TRUE.toString());
    	} else {
    		cached(Boolean.FALSE.toString());
    	}
    	
    }
    
    /**
     * A media URL shorter than two characters counts as not cached. Otherwise CacheFilePath checks
     * whether the cached file for the URL has the correct size. The result is stored under the
     * cached key and then read back through isCached.
     */
    public boolean detectCached() {
    	if (mediaUrl() != null && mediaUrl().length() >= 2)
    	{
    		CacheFilePath cfp = new CacheFilePath(mContext);
	    	if(cfp.correctSize(mediaUrl())){
	    	cached(true);
	    		return isCached();
	    	}
	    	cached(false);
    	}
    	// Reached both when there is no usable URL and when the size check fails, so a failed
    	// check writes false twice.
    	cached(false);
    	return isCached();
    }
    
    /**
     * Items without a usable media URL (null or under two characters) hide both pin buttons;
     * otherwise exactly one is shown, chosen by pinned().
     */
    public void setPinMarker(ImageButton onPinButton, ImageButton offPinButton) 
    {
    	if (mediaUrl() != null && mediaUrl().length() >= 2)
    	{
    		if(pinned()){
    			onPinButton.setVisibility(View.VISIBLE);
    			offPinButton.setVisibility(View.INVISIBLE);
    		}else{
    			onPinButton.setVisibility(View.INVISIBLE);
    			offPinButton.setVisibility(View.VISIBLE);
    		}
    	}else{
    		onPinButton.setVisibility(View.INVISIBLE);
    		offPinButton.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * The child id and the size arguments are not used; the item is handed on only when both a
     * delegate and a media URL are set.
     */
    public void requestMedia(String aChildId,int aWidth,int aHeight) 
    {
    	if(mDelegate != null && mediaUrl() != null) 
    	{
    		mDelegate.showMediaItem(this);
    	}
    }

	/** ________________________________________________________ API Request */
	@Override
	public void onApiRequestResult(ApiRequestTask aTask, String aJson)
	{
	    // No end-user notification - complete silently
	    mMediaTask = null;
	}

	/**
	 * Shows the error message as a toast, which needs a non-null context.
	 */
	@Override
	public void onApiErrorResult(ApiRequestTask aTask, String msg)
	{
		Toast.makeText( mContext, msg, Toast.LENGTH_SHORT).show();
		mMediaTask = null;
	}

	/** ___________________________________________ Fetch File Task Delegation */
	@Override
	public void onFetchFileTaskSuccess(String path)
	{
		// createFromPath gives null for a file it cannot decode; the delegate is then skipped, but
		// the copies are still refreshed from mButton.
		Drawable aDrawable = Drawable.createFromPath(path);
		if(mDelegate != null && aDrawable != null)
		{
			mDelegate.onDrawableRequest(Item.this,aDrawable);
		}
		updateBackgroundImageCopies();
	}

	/**
	 * Without a delegate, only the log line runs and no fallback image is shown.
	 */
	@Override
	public void onFetchFileTaskError(String errorMsg)
	{
		Log.e(TAG, "Error -- " + errorMsg );
		if(mDelegate != null)
		{
			// Load the "load error" graphic as temporary image
			BitmapDrawable bmd = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.load_error));
			BitmapManager.registerBitmap("Item_" + id() + "ERROR", bmd.getBitmap());
			mDelegate.onDrawableRequest(Item.this, bmd);
			updateBackgroundImageCopies();
		}
	}

	/****************************************************************
	 * Release the bitmaps associated with this item from the BitmapManager 
	 ***************************************************************/
	public void releaseBitmaps(){
		 // Assumes the poster's busy and error drawables are BitmapDrawables. After those, the
		 // main button and each copy button are released.
		 if(mPoster != null) {
			 BitmapManager.recycleBitmap(( (BitmapDrawable)mPoster.mBusyDrawable).getBitmap());
			 BitmapManager.recycleBitmap(( (BitmapDrawable)mPoster.mErrorDrawable).getBitmap());
		 }
		 if(mButton != null){ 
			 releaseButtonBackground(mButton);
		 }
		 if(mAdditionalBackgroundCopies != null && mAdditionalBackgroundCopies.size() > 0) {
			 for(int i = 0; i < mAdditionalBackgroundCopies.size(); i++ ){
				 releaseButtonBackground(mAdditionalBackgroundCopies.elementAt(i));
			 }
		 }
	}
	
	/**
	 * Only BitmapDrawable backgrounds that hold a bitmap are passed to BitmapManager; any other
	 * background is ignored.
	 */
	private synchronized void releaseButtonBackground(Button aButton){
	     if(aButton == null) { return; }
		 Drawable aDrawable = aButton.getBackground();
		 if(aDrawable != null && aDrawable instanceof BitmapDrawable) {
			 Bitmap bm = ((BitmapDrawable)aDrawable).getBitmap();
			 if(bm != null){
				 BitmapManager.recycleBitmap(bm);
			 }
		 }
	}
	
	/**
	 * The button is added and updated at once, so it shows the current image without waiting for
	 * the next fetch callback.
	 */
	public synchronized void requestBackgroundImageCopy(Button copyToButton){
		if(mAdditionalBackgroundCopies == null) { mAdditionalBackgroundCopies = new Vector<Button>(); }
		mAdditionalBackgroundCopies.add(copyToButton);
		updateSingleBackgroundImageCopy(copyToButton);
	}
	
	public synchronized void updateBackgroundImageCopies(){
		if(mAdditionalBackgroundCopies == null) { return; }
		for(Button copyToButton: mAdditionalBackgroundCopies) { updateSingleBackgroundImageCopy(copyToButton); }
	}
	
	/**
	 * The copy always comes from mButton's current background. If that background is not a
	 * BitmapDrawable, nothing is copied and nothing is logged.
	 */
	private synchronized void updateSingleBackgroundImageCopy(Button copyToButton){
		if(copyToButton == null) 
		{ 
			Log.e(TAG, "Trying to copy item [" + id() + "]  [" + name() + "] background, but new button is null");
			return; 
		}
		if(mButton == null)
		{
			Log.e(TAG, "Original Button is null for item [" + id() + "]  [" + name() + "] is null, cannot update additional backgrounds" );
			return;
		}
		
		Drawable bmd = mButton.getBackground();
		if(bmd == null || !(bmd instanceof BitmapDrawable))
		{
			 return;
		}
		
		Bitmap originalBitmap = ((BitmapDrawable)bmd).getBitmap();
		if(originalBitmap == null)
		{
			Log.e(TAG, "Background Drawable for item [" + id() + "]  [" + name() + "] contains no bitmap, cannot update background copies" );
			return;
		}
		
		Bitmap newBitmap = null;
		// A recycled source cannot be copied, so the load_error image is used instead. It is
		// registered and copied into a mutable ARGB_8888 bitmap if still usable, then its source
		// is handed to recycleBitmap. newBitmap stays null if that bitmap was already recycled.
		if(originalBitmap.isRecycled()){
			System.gc();
			BitmapDrawable errorDrawable = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.load_error));
			BitmapManager.registerBitmap("Item_" + id() + "_" + name() + "_ERROR", errorDrawable.getBitmap());
			if(!errorDrawable.getBitmap().isRecycled()){
				newBitmap = errorDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
			} else {
				Log.e(TAG, "LOAD ERROR BITMAP FOR [" + name() + "] IS RECYCLED TOO EARLY");
			}
			BitmapManager.recycleBitmap(errorDrawable.getBitmap());
		} else {
			// Each copy is a new mutable bitmap. Its toString is part of the registered name, so
			// copies of the same item get distinct names.
			newBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
			BitmapManager.registerBitmap("Copy of Item_" + id() + "_" + name() + "_" + newBitmap.toString(), newBitmap);
			
			// The target's previous bitmap is handed to BitmapManager before it is replaced, but
			// only in this branch.
			if(copyToButton.getBackground() instanceof BitmapDrawable){
				BitmapDrawable oldDrawable = (BitmapDrawable)copyToButton.getBackground();
				if(oldDrawable != null){
					Bitmap oldBitmap = oldDrawable.getBitmap();
					if(oldBitmap != null){
						BitmapManager.recycleBitmap(oldBitmap);
					}
				}
			}
			
		}
		
		copyToButton.setBackgroundDrawable(new BitmapDrawable( mContext.getResources(),newBitmap));
		
		BitmapManager.recycleBitmap(newBitmap);
	}

	/****************************************************************
	 * Write this item to the specified file, return true if successful 
	 ***************************************************************/
	public boolean writeLocal(String fName){
    	FileOutputStream out = null;
		
    	// Without an id the method returns false before touching the file system.
    	if(this.id() == null)
    	{
    		Log.e(TAG, "ID is null, cannot write to storage");
    		return false;
    	}
    	
    	File fh = new File(fName);
        // An existing file is deleted first, and a failed delete aborts the write.
        if(fh.exists() && !fh.delete())  // File already exists, so delete it first to avoid error
        { 
            Log.e(TAG, "Unable to delete file from storage [" + fName + "] cannot write out new file");
            return false;
        }
        
        // A bare file name has no parent and skips this step; otherwise any missing directories
        // are created, and a failure returns false.
        String parent = fh.getParent();
        if(parent != null) {
        	File fhParent = new File(parent);
        	if(fhParent != null && !fhParent.exists()) {
        		// Create the directory for the file
        		if(!fhParent.mkdirs()) {
        			Log.e(TAG, "Could not create directory or directories for file [" + parent + "]");
        			return false;
        		}
        	}
        }
        
    	JSONObject jo = new JSONObject();
    	try
    	{
        	// Every map key is copied into a fresh JSON object, so text values written here come
        	// back as the same text through readLocal and parse.
        	Iterator<String> iKeys = keySet().iterator();
    		while( iKeys.hasNext() )
    		{
    			String key = iKeys.next();
    			jo.accumulate( key, get(key) );
    		}
    	} catch (JSONException e)
    	{
    		Log.e(TAG, "Unable to convert item to JSON [" + id() + "] [" + name() + "] [" + e + "]" );
    		e.printStackTrace();
    		return false;
    	}
    	
    	String sbuf = jo.toString();
    	// Written as UTF-8, which readLocal decodes, so every character comes back unchanged.
    	byte[] buf = sbuf.getBytes(Charset.forName("UTF-8"));
        try
        {
            out = new FileOutputStream(fName);
            out.write(buf);
            // The finally block still closes the stream after this return, and errors on close are
            // ignored.
            return true;
        }
        catch(FileNotFoundException e)
        {
            Log.e(TAG, "Cannot open file [" + fName + "] for writing [" + e + "]");
            e.printStackTrace();
        }
        catch(IOException e)
        {
            Log.e(TAG, "Cannot write to file [" + fName + "] [" + e + "]" );
            e.printStackTrace();
        }
        finally
        {
        	if(out != null) 
        	{ 
        		try { out.close(); }
        		catch(IOException ioe) { /* Ignore exception here */ }
        	}
		}
        // Reached only after one of the caught exceptions.
        return false;
	}
	
	/**
	 * Returns true only when the file exists, is readable, and its contents parse as JSON; every
	 * failure is logged and gives false.
	 */
	public boolean readLocal(String fName){
		FileInputStream in = null;
		if(fName == null) { 
			Log.e(TAG, "Filename is null, cannot read from storage");
			return false; 
		}
		

    	File fh = new File(fName);
        if(fh.exists())
        {
            if(!fh.canRead())
            { 
            	Log.e(TAG, "Unable to read file from storage [" + fName + "]");
                return false;
            } else {
                try
                {
                	in = new FileInputStream(fName);
                	// The buffer is sized to the file length, cast to int.
                	byte[] buf = new byte[(int)(fh.length())];
                	in.read(buf);
                	// parse merges the file's keys into the existing map and also keeps the parsed
                	// object for getJson.
                	parse(new String(buf, "UTF-8"));
                	return true;
                }
                catch(FileNotFoundException e)
                {
                    Log.e(TAG, "File [" + fName + "] not found [" + e + "]" );
                    e.printStackTrace();
                }
                catch(IOException e)
                {
                    Log.e(TAG, "Cannot read from file [" + fName + "] [" + e + "]" );
                    e.printStackTrace();
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Malformed JSON in file [" + fName + "] [" + e + "]" );
                    e.printStackTrace();
                }
                finally
                {
                	if(in != null) 
                	{ 
                		try { in.close(); }
                		catch(IOException ioe) { /* Ignore exception here */ }
                	}
				}
            }
        } else {
        	Log.e(TAG, "File [" + fName + "] not found" );
        }
        return false;
	}
	
	/**
	 * Points the poster at this item before asking, so the check is made for this item's file.
	 */
	public boolean preformattedFileExists() {
		PlaygroundPosterImage poster = mPoster;
		if(poster == null) {
			return false;
		} else {
			poster.mItem = this;
			return poster.preformattedFileExists();
		}
	}
	/**
	 * Returns the last parsed JSON, not the current map, so setter changes made after parse do not
	 * appear.
	 */
	public String getJson() {
		return mMediaJson.toString();
	}
}

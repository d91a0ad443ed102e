package com.zalriria.android.monsters.playground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.zalriria.ResourceFetcher;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.bitmaps.BitmapSizer;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.screens.WelcomeScreen;
import com.zalriria.common.item.Item;
import com.zalriria.common.misc.MyGestureDetector;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.playground.Playground;

import java.util.Vector;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A single page of the playground, holding up to six item buttons laid out in two rows.
 * Instances are created by PlaygroundActivity for its pager; this class inflates the page
 * layout, binds the items of its page to the buttons, and loads and unloads the button
 * and page background bitmaps.
 *  
 * @see PlaygroundActivity
 *
 */
public class PlaygroundPage {
	/**
	 * Tag is "DEBUG -- " plus the short class name, so every log line from this class reads "DEBUG
	 * -- PlaygroundPage".
	 */
	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());

	// pinning of media.
	public static final int 	UNPIN_MEDIA = 0;
	public static final int		PIN_MEDIA = 1;
	public static final int 	PIN_POSITION_0 = 0;
	public static final int 	PIN_POSITION_1 = 1;
	public static final int 	PIN_POSITION_2 = 2;
	public static final int 	PIN_POSITION_3 = 3;
	public static final int 	PIN_POSITION_4 = 4;
	public static final int 	PIN_POSITION_5 = 5;

	public static final int 	MAX_NAME_CHARS = 25;
	
	public static boolean DEBUG = false;
	
	// Screen Dimensions
	public ScreenDimensions mScreenDimensions;
		
	public String 				mCurrentChildId = null;
	public LinearLayout			mBackgroundLayout = null;
	public Vector<Button> 		mButtonVector = new Vector<Button>();
	public Vector<View>			mCacheMarkerVector = new Vector<View>();

	public Vector<ImageButton> 	mPinOn = new Vector<ImageButton>();
	public Vector<ImageButton> 	mPinOff = new Vector<ImageButton>();
	public Vector<RelativeLayout> mButtonBoxVector = new Vector<RelativeLayout>();
	public Vector<Item>			mItemVector = new Vector<Item>();
	public Playground 			mCurrentPlayground = null;
	public ResourceFetcher 		mFetcher = null;
	int							mMaxRowHeight = 0;
	public	boolean				mSendOnResume = false;
	public  View 				mView = null;
	public 	PagerAdapter		mPagerAdapter = null;
	int							mPageIndex = -1;
	
	
	
	/**
	 * Static, so every page shares one activity and one preferences object; each call to
	 * setContext replaces them for all pages, and showToast uses whichever was set last.
	 */
	static PlaygroundActivity 	mContext = null;
	static Preferences 		   	mPrefs = null;
	WelcomeScreen 				mWelcomeScreen;
	private PlaygroundActionDelegate		mActionDelegate = null;
	
	
	public boolean  			mBitmapsLoaded = false;
	private boolean				showAllDebugInformation = false;

	/**
	 * Constructor for PlaygroundPage class.
	 * 
	 * @param aContext - This should be set to the context of the PlaygroundActivity class.
	 */
	public PlaygroundPage(PlaygroundActivity aContext) {
		this.setContext(aContext);
	}

	/**
	 * Constructor for PlaygroundPage class.
	 * 
	 * @param aContext - This should be set to the context of the PlaygroundActivity class.
	 * @param aPageIndex - This should be set to the page index of this page.
	 */
	public PlaygroundPage(PlaygroundActivity aContext, int aPageIndex) {
		this.setContext(aContext);
		mPageIndex = aPageIndex;
		mView = this.loadView(true, false);
	}

	
	
	/**
	 * This method sets the context of the PlaygroundActivity along with several other 
	 * initialization methods.   This method must be called and set its parameters 
	 * correctly in order to utilize this class correctly.
	 * 
	 * (Called from Constructor)
	 * 
	 * @param aContext - This should be set to the context of the PlaygroundActivity class.
	 */
	public void setContext(PlaygroundActivity aContext) {
		mContext = aContext;
		mPrefs = PlaygroundActivity.mPrefs;
		mScreenDimensions = mContext.mScreenDimensions;
		mCurrentPlayground = PlaygroundActivity.mCurrentPlayground;
		mSendOnResume = mContext.mSendOnResume;
		mCurrentChildId = mContext.mCurrentChildId;
		mPagerAdapter = mContext.mPagerAdapter;
		// Each of the two button rows gets half the screen height, for example 400 pixels on an
		// 800-pixel screen, so both rows together fill the screen.
		mMaxRowHeight  = (int) ((ScreenDimensions.mScreenHeight) * 0.5);
		mActionDelegate = mContext; 
		mFetcher = new ResourceFetcher(aContext);
	}
	
	/**
	 * Set the page index here
	 * 
	 * (Called from Constructor)
	 * 
	 * @param aPageIndex - This parameter sets the page index.  If the calling class
	 * does not maintain page index, this method can be used prior to calling loadView()
	 * in order to rectify the omission
	 */
	public void setPageIndex(int aPageIndex) {
		mPageIndex = aPageIndex;
		mView = this.loadView(true, false);
	}
	
	/**
	 * Returns the current page index of the current instantiation of the PlaygroundPage 
	 * @return Integer
	 */
	public int getPageIndex() {
		return mPageIndex;
	}
	
	
	/**
	 * This method returns a reference to the view this object is responsible for
	 * @return View
	 */
	public View getView() {
		return mView;
	}
	
	
	/** 
	 * This method loads the view for this object and returns reference to that view.
	 * This method must be called and have its parameters set correctly in order to utilize
	 * this class correctly.
	 * 		
	 * If loadBackgroundToo is set to false, this method does *not* load the poster images
	 * of the buttons on this page.
	 * 
	 * @param loadBackgroundToo - Load the background for this page too?  Or just the view?
	 * @param preLoadEvenIfWeHaveFormattedPoster - forcibly reload a poster from the original image even
	 * if a formatted poster is available.   Normal usage is to avoid reloading 100's of posters if it
	 * is unnecessary.
	 * 
	 * @return View - a reference to the buttons laid out in a grid in this view.
	 */
	public View loadView(boolean loadBackgroundToo, boolean preLoadEvenIfWeHaveFormattedPoster) {
	
		// A page index of -1 means it was never set; callers such as copy treat the null result as
		// a failed load.
		if (mPageIndex == -1) {
			Log.e(TAG,"Page Index is not set!  Call setPageIndex() first.");
			return null;
		}

			// Inflate the page layout named after the chosen playground background.
	        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        int background_resource_int = 0;
	        
	        mPrefs.playgroundBackground();
	        try {
				// The layout is looked up by name through reflection, so a background preference
				// of "rainbow" resolves to R.layout.page_rainbow. A missing field, or any other
				// exception here, falls back to page_rainbow.
				background_resource_int = R.layout.class.getField("page_"+mPrefs.playgroundBackground()).getInt(null);
				if (showAllDebugInformation)  Log.v(TAG,"  Loading background ["+mPrefs.playgroundBackground()+"] Resource Int = ["+background_resource_int+"]");
	
				mBackgroundLayout = (LinearLayout) inflater.inflate(background_resource_int, null);
			} catch (Exception e) {
				Log.e(TAG,"Unable to locate the layout class for [page_"+mPrefs.playgroundBackground()+"]");
				mBackgroundLayout = (LinearLayout) inflater.inflate(R.layout.page_rainbow, null);
			}
	        
	        LinearLayout topRow    = (LinearLayout) mBackgroundLayout.findViewById(R.id.topRow);
	        LinearLayout botRow    = (LinearLayout) mBackgroundLayout.findViewById(R.id.bottomRow);
	        // Both rows are forced to mMaxRowHeight, whatever height the inflated layout declares.
	        topRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,mMaxRowHeight));
	        botRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,mMaxRowHeight));

	        // page wallpaper
	        BitmapDrawable bmd = fetchBackground();
	        	// A recycled bitmap cannot be drawn, so the page keeps its layout background
	        	// instead.
	        	if (bmd != null && !bmd.getBitmap().isRecycled()) {
	        	mBackgroundLayout.setBackgroundDrawable(bmd);
	        }
	        
	        // populate buttons into a vector
	        mButtonVector.clear();
	        mItemVector.clear();
	        // Vector positions 0 to 5 must match slots 0 to 5, because slot x shows item baseIndex
	        // + x and the other vectors are indexed the same way.
	        mButtonVector.add( (Button) mBackgroundLayout.findViewById(R.id.button1));
	        mButtonVector.add( (Button) mBackgroundLayout.findViewById(R.id.button2));
	        mButtonVector.add( (Button) mBackgroundLayout.findViewById(R.id.button3));
	        mButtonVector.add( (Button) mBackgroundLayout.findViewById(R.id.button4));
	        mButtonVector.add( (Button) mBackgroundLayout.findViewById(R.id.button5));
	        mButtonVector.add( (Button) mBackgroundLayout.findViewById(R.id.button6));

	        // populate button boxes
	        mButtonBoxVector.clear();
	        mButtonBoxVector.add( (RelativeLayout) mBackgroundLayout.findViewById(R.id.buttonBox1));
	        mButtonBoxVector.add( (RelativeLayout) mBackgroundLayout.findViewById(R.id.buttonBox2));
	        mButtonBoxVector.add( (RelativeLayout) mBackgroundLayout.findViewById(R.id.buttonBox3));
	        mButtonBoxVector.add( (RelativeLayout) mBackgroundLayout.findViewById(R.id.buttonBox4));
	        mButtonBoxVector.add( (RelativeLayout) mBackgroundLayout.findViewById(R.id.buttonBox5));
	        mButtonBoxVector.add( (RelativeLayout) mBackgroundLayout.findViewById(R.id.buttonBox6));
	        
	        // cache markers.
	        mCacheMarkerVector.clear();
	        mCacheMarkerVector.add( mBackgroundLayout.findViewById(R.id.cacheMarker1));
	        mCacheMarkerVector.add( mBackgroundLayout.findViewById(R.id.cacheMarker2));
	        mCacheMarkerVector.add( mBackgroundLayout.findViewById(R.id.cacheMarker3));
	        mCacheMarkerVector.add( mBackgroundLayout.findViewById(R.id.cacheMarker4));
	        mCacheMarkerVector.add( mBackgroundLayout.findViewById(R.id.cacheMarker5));
	        mCacheMarkerVector.add( mBackgroundLayout.findViewById(R.id.cacheMarker6));

	        if (mPrefs.networkSpeed()  != null  &&  mPrefs.networkSpeed().equalsIgnoreCase("none")) {
	        }
	        
	        
	        // Six items per page: page 2 shows playground items 12 to 17.
	        int baseIndex = this.mPageIndex*6;
	        for (int x=0; x<6; x++) {
	        	Item item = getItem(baseIndex+x);

			
				// special workaround for item type "11"   -- this is the items from a photo and/or screen capture screen.
				// this check forces a hard refresh of the background imagery when a user returns to the child home screen
	        	if (item != null && StringUtils.equalsIgnoreCase(item.mediaTypeId(), "11")) {
					// Items of media type "11" are rewritten as feeds with the photo icon before
					// their button is bound.
					item.setDelegate(mContext);
					item.type("feed");
					item.mediaCategory("icon_photos.png");
				}
	        	
				Button button = mButtonVector.elementAt(x);

				
				// Reset on every load, so allPostersFinalized only reports true once this load has
				// finished.
				if (item != null  &&  item.getPlaygroundPoster() != null) {
					// make sure that the Loaded Status is updated
					// this needs to be set regardless if whether we believe the image is already loaded or not.
					item.getPlaygroundPoster().loadIsFinal(false);
				}
				
				if (item != null) {
				  mItemVector.add(item);
				  item.setContext(mContext, PlaygroundActivity.class.toString());
				  item.setDelegate(mContext);
				  item.setButton(button);
				
				  View cacheMarker = mCacheMarkerVector.elementAt(x);
				  button.setTag(item);
				  button.setOnClickListener(new ButtonOnClickListener());
				  
				  // The gesture listener is attached only when the release string starts with
				  // "4.".
				  if (Build.VERSION.RELEASE.startsWith("4.")) {
					  button.setOnTouchListener(new View.OnTouchListener() {
						  MyGestureDetector aGestureDetector = new MyGestureDetector(mContext);
						  GestureDetector aGesture = new GestureDetector(mContext, aGestureDetector);

						  @Override
						  public synchronized boolean onTouch(View v, MotionEvent e) {
							  // The detector's result is returned, so a consumed gesture keeps the
							  // click listener from firing.
							  if (aGesture != null && e != null) {
								  // swallow ACTION_CANCEL coming from device 0
								  if (e.getAction() == 3  &&  e.getDeviceId() == 0) return true;
								  else return aGesture.onTouchEvent(e);
							  } 
							  return false;
						  }
					  });		
				  }
				 

					// labor relating to making the texts show up better on different hardware.
					Button paddingButton;
					// Bottom padding grows with screen width: 26 from 1280 pixels, 22 from 1024,
					// otherwise 19 with 4 on the other sides.
					if (ScreenDimensions.mScreenWidth >= 1280) {
						paddingButton = mButtonVector.get(x);
						paddingButton.setPadding(8, 0, 8, 26);
					} else if (ScreenDimensions.mScreenWidth >= 1024) {
						paddingButton = mButtonVector.get(x);
						paddingButton.setPadding(8, 0, 8, 22);
					} else {
						paddingButton = mButtonVector.get(x);
						paddingButton.setPadding(4, 4, 4, 19);
					}

					if (item != null) {
						item.setCacheMarker(cacheMarker);
						item.updateCacheStatus();
						
						button.setVisibility(View.VISIBLE);
						String buttonTitle = item.name();
						if (buttonTitle != null  && buttonTitle.length() > 0) {
							// Titles longer than 25 characters keep their first 24; with the added
							// spaces a long title becomes 26 characters.
							if (buttonTitle.length() > MAX_NAME_CHARS) buttonTitle = buttonTitle.substring(0,MAX_NAME_CHARS-1);
							buttonTitle = " "+buttonTitle+" ";

							
							
							SpannableString bt = new SpannableString(buttonTitle);
							// The gray background covers the whole padded title, including both
							// spaces.
							bt.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0,buttonTitle.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							
							LayoutInflater systemService = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							RelativeLayout sizer = (RelativeLayout) inflater.inflate(R.layout.page_size, null);
							if (showAllDebugInformation) Log.v(TAG,"Screen Size is ["+sizer.getTag().toString()+"]");
							// The page_size layout's tag tells which screen-size resources were
							// chosen; only "xlarge-land" screens get 20-unit text.
							if (sizer != null  &&  sizer.getTag() != null  &&  sizer.getTag().toString().contains("xlarge-land")) button.setTextSize(20.0f);
							button.setText(bt);
						
						}
						item.setProgDelegate(mContext);
						if (loadBackgroundToo) {	
							// check to see if a preformatted file exists for this item.   If so, skip the poster load.
							if (item.preformattedFileExists()) {
								if (preLoadEvenIfWeHaveFormattedPoster == true) loadThePoster(button, item, cacheMarker);
								else item.getPlaygroundPoster().incrementProgress();
							} else loadThePoster(button, item, cacheMarker);
						}
						
					} else {
						// there's no item defined for this particular button so don't display the button
						button.setVisibility(View.GONE);
					}
				} else {
					button.setVisibility(View.GONE);
				}
			}
			
			// The loaded flag is set only when posters were forced to load from their originals.
			if (preLoadEvenIfWeHaveFormattedPoster == true) {
				// Posters were loaded even where preformatted ones exist.
				isLoaded(true);
			} else {
				isLoaded(false);
			}
	        
	        return mBackgroundLayout;
		}

	

	/**
	 * Shows the loading drawable until the poster arrives. When fetchPoster returns null, the
	 * error drawable is shown, the "Item<id>_Busy" bitmaps are recycled and the load is marked
	 * final. An OutOfMemoryError is only logged, and the button keeps whatever background it had.
	 */
	private void loadThePoster(Button button, Item item, View cacheMarker) {
		try {
			Drawable retDrawable = item.fetchPoster(mContext.getResources().getDrawable(R.drawable.loading));
			if (retDrawable != null) {
				button.setBackgroundDrawable(retDrawable);
			} else {
				button.setBackgroundDrawable(mFetcher.getResourceDrawable(R.drawable.load_error));
				BitmapManager.recycleByNameAllCopies("Item"+item.id()+"_Busy");
				
				// Mark the poster's loading as final, and count it.
				item.getPlaygroundPoster().loadIsFinal(true);
				item.getPlaygroundPoster().incrementProgress();
			}
			
			if (cacheMarker != null) {
				// The cache marker follows the item's cache state each time a poster is loaded.
				if (item.detectCached()) {
					cacheMarker.setVisibility(View.VISIBLE);
				} else {
					cacheMarker.setVisibility(View.GONE);
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG,"OUT OF MEMORY IN VIEW ["+e+"]");		        				
		}
	}


	/**
	 * This method returns reference to Item (from database) from the provided 
	 * index.  Boundary checks are done with mCurrentPlayground.
	 * 
	 * @param aIndex - index of the item to get.  Similar to mButtonVector
	 * @return Item reference to the particular Item
	 * 
	 */
	Item getItem(int aIndex) {
		// Indexes past the end give null, so the trailing slots of the last page are hidden.
		if (aIndex >= 0  &&  aIndex < this.mCurrentPlayground.items().size()) {
			return mCurrentPlayground.itemAt(aIndex);
		} else return null;
	}

	
	/**
	 * The pages of folders in monster playground must ALWAYS have 6 buttons/items/slots on them.
	 * This method adds a null item for every slot on this page that has no item, so the ordering
	 * of the items isn't reorganized.
	 */
	public void padEnding() {
		
		Log.i(TAG,"Padding the end");
		// Appends null both to the playground's items and to this page until the page holds six
		// entries; with four items, two nulls are added, and nothing is added once six or more are
		// held.
		for (int x=mItemVector.size(); x<6; x++) {
			
			mCurrentPlayground.items().add(null);
			mItemVector.add(null);
		}
		Log.i(TAG,"Done Padding end");
	}

	/**
	 * This page is the destination. Only non-null items of orig are cloned and appended to the
	 * playground, the page is padded to six, the view is built without posters, and the posters
	 * are then copied from orig's buttons.
	 */
	public boolean copy(PlaygroundPage orig, int index) {
		mPageIndex = index;
		// myself is DESTINATION
		if (mPageIndex == -1) {
			Log.e(TAG,"Must set the page index for original first, use setPageIndex()");
			return false;
		}
		
		for (int x = 0; x < 6  && x < orig.mItemVector.size(); x++) {
			if (orig.mItemVector != null  &&  orig.mItemVector.get(x) != null) {
				Item item = (Item) orig.mItemVector.get(x).clone();
				mItemVector.add(item);
				mCurrentPlayground.items().add(item);
			}
		}
		
		padEnding();
		
		mView = this.loadView(false, false);		// loadBackgroundToo=false
		if (mView == null) {
			Log.e(TAG,"Cannot load the view for duplicate page ["+mPageIndex+"]");
			return false;
		}
			
		// Checked after this page's view is built, so a false result here still leaves the cloned
		// items and padding in place.
		if (orig.mView == null) {
			Log.e(TAG,"Must set the view for original first, use loadView() or setPageIndex()");
			return false;
		}

		Log.v(TAG,"    ---> Done with Page Copy");

		return duplicateBackgrounds(orig);
	}

	
	public boolean duplicateBackgrounds(PlaygroundPage orig) {
		int baseIndex = orig.mPageIndex*6;
		// Slot x of orig is copied onto slot x of this page, so both button vectors must be in the
		// same order.
		for (int x=0; x<6  &&  x < orig.mItemVector.size(); x++) {
			Button button = orig.mButtonVector.get(x);
			Item item = (Item) button.getTag();
			
			// copy the existing backgrounds here.
			if (item != null) item.requestBackgroundImageCopy(this.mButtonVector.elementAt(x));
		}
		return true;
	}

	/**
	 * isLoaded boolean setter method.
	 * @param val
	 */
	public void isLoaded(boolean val) { 
			mBitmapsLoaded = val;
	}

	/**
	 * isLoaded getter method.
	 * @return
	 */
	public boolean isLoaded() { return mBitmapsLoaded; }
	

	/**
	 * Recycles the bitmaps on this page, used as the page is being moved out of view.
	 *  
	 * The page background is recycled, and for each Item/Button on the page the button
	 * background is saved through the item's poster and then recycled.
	 * 
	 * @return true if the button bitmaps were unloaded
	 */
	public boolean unloadBitmaps() 
	{
		// The page background is recycled and the layout reference dropped even when the buttons
		// are already unloaded.
		if (showAllDebugInformation) Log.w(TAG,"Unloading Bitmaps for page ["+mPageIndex+"]");
		if (this.mBackgroundLayout != null) {
			BitmapDrawable bmd = (BitmapDrawable) this.mBackgroundLayout.getBackground();
			if (bmd != null) {
				Bitmap bm = bmd.getBitmap();
				if (bm != null) {
					BitmapManager.recycleBitmap(bm);
				}
			}
			this.mBackgroundLayout = null;
		}
		
		int x;
		if (this.isLoaded() == false) {
			if (showAllDebugInformation) Log.w(TAG,"    === Already unloaded, cannot unload again page ["+mPageIndex+"]");
		} else {
			
			
			// Only a page that is marked loaded reaches this point.
			if (mItemVector == null || mItemVector.size() < 1) {
				Log.e(TAG,"Item vector is null or zero-length");
				return false;
			}
			
			for (x=0; x<mItemVector.size(); x++) {
				Item   	 item = mItemVector.get(x);
				// An empty slot, such as one added by padEnding, stops the loop and returns false
				// with the page still marked loaded; buttons before it are already recycled.
				if (item == null) {
					Log.e(TAG,"(Unloading) No item found at position ["+x+"]");
					return false;
				}
				Button   button = item.getButton();
				if (button == null) {
					Log.e(TAG,"No button found for item ["+item.name()+"]  position ["+x+"]");
					return false;
				}
				 
						BitmapDrawable bmd = null;
						
						// A StateListDrawable is the layout's own button background, which means
						// no poster was set, so there is nothing to save.
						if ( ! (button.getBackground() instanceof StateListDrawable) )
							bmd = (BitmapDrawable) button.getBackground();
						
						if (bmd == null) {
							if (DEBUG) Log.e(TAG,"No background found on button for item ["+item.name()+"]  position ["+x+"] NOT Saving it before recycle."); 
						} else {
							if (item.iconFilenameFull() != null) {
								if (showAllDebugInformation) Log.v(TAG,"Saving background image to ["+item.iconFilenameFull()+"]");
								
								// The poster must be saved before its bitmap is recycled, because
								// a recycled bitmap can no longer be written out.
								item.getPlaygroundPoster().checkAndSaveDrawable(bmd);
	
								if (showAllDebugInformation) System.gc();
								
								BitmapManager.recycleBitmap(bmd.getBitmap());
								// Clearing the background keeps the button from drawing the
								// recycled bitmap.
								button.setBackgroundDrawable(null);
							} else {
								Log.e(TAG,"Unable to snapshot the background prior to unloading bitmap, iconFilenameFull() is NULL");
								return false;
							}
						}
						
						if (showAllDebugInformation)  {
						   Log.i(TAG,"Unloaded bitmap for item ["+item.name()+"]");
						   System.gc();
					   } 
			}
			
			this.isLoaded(false);
			// Lets the pager rebuild its pages; an IllegalStateException from the adapter is
			// logged and the unload still returns true.
			if ( mPagerAdapter != null ) {
				try {
					mPagerAdapter.notifyDataSetChanged();
				} catch (IllegalStateException e) {
					Log.e(TAG,"Woops, cannot notify DataSetChanged ["+e+"]");
				}
			}
			return true;			
		}
		
		return false;
	}
	
	
	
	public boolean preformattedFilesAvailable() {
		int x;
		
		if (mItemVector == null || mItemVector.size() < 1) {
			return false;
		}
		
		// All six buttons must hold an item with a preformatted file; any empty slot gives false.
		for (x=0; x<mButtonVector.size(); x++) {
			Button button = mButtonVector.get(x);
			Item   item   = (Item) button.getTag();
					
			if (button == null) {
				Log.e(TAG,"(Loading) No button found at position ["+x+"]");
				return false;
			}

			if (item == null) {
				Log.e(TAG,"No item found for position ["+x+"]");
				return false;
			}
			
			// If any one of these preFormattedFiles don't exist, there's no use in continuing to check -- we need to reload all 6 eventually anyway
			if (item.preformattedFileExists() == false) return false;
		}
		
		return true;
	}
	
	public boolean reLoadBitmaps() {
		
		int x;
		if (showAllDebugInformation)  {  Log.i(TAG,"Reloading Bitmaps for page ["+mPageIndex+"]"); }
		if (this.isLoaded() == true) {
			if (showAllDebugInformation)  {Log.v(TAG,"Already loaded, cannot load again page ["+mPageIndex+"]"); }
		} else {
			
			if (mItemVector == null || mItemVector.size() < 1) {
				Log.e(TAG,"Item vector is null or zero-length");
				return false;
			}
			
			// Offline, with no item at position 1, only the first button gets the built-in gallery
			// icon and the page is marked loaded.
			if (mPrefs.networkSpeed().equalsIgnoreCase("none") == true  &&  getItem(1) == null)
			{ 
				Log.v(TAG,"  Using the gallery icon from resources");
				mButtonVector.elementAt(0).setBackgroundResource(R.drawable.gallery_icon_img);
			}
			else {
						
				for (x=0; x<mButtonVector.size(); x++) {
					Button button = mButtonVector.get(x);
					
					if (button == null) {
						Log.e(TAG,"(Loading) No button found at position ["+x+"]");
						return false;
					}
				
					Item   item   = (Item) button.getTag();
					// Offline, an empty slot ends the reload early and marks the page loaded;
					// online it is an error.
					if (item == null) {
						if (mPrefs.networkSpeed() != null  &&  mPrefs.networkSpeed().equalsIgnoreCase("none") == false ) {
							Log.e(TAG,"No item found for position ["+x+"]");
							return false;
						} else {
							this.isLoaded(true);
							return true;
						}
					}
					
					try {
						// The load happens on the calling thread, so reloading a page blocks until
						// all of its posters are read.
						Drawable d = item.getPlaygroundPoster().checkAndLoadDrawableSynchronous();
					
						if (d != null)
							button.setBackgroundDrawable(d);
						else {
							Log.e(TAG,"Could not load playground poster image for ["+item.name()+"] returning ["+mFetcher.getResourceDrawable(R.drawable.load_error)+"]");
							button.setBackgroundDrawable(mFetcher.getResourceDrawable(R.drawable.load_error));			
						}
					} catch (OutOfMemoryError e) {
						Log.e(TAG,"OUT OF MEMORY IN VIEW ["+e+"]");
					}
				}				
			}
			this.isLoaded(true);
			return true;			
		}
		
		return false;
	}
	
	public void dumpItemVector() {
		Log.v(TAG,"=====================  Dumping ItemVector");
		for (int x=0; x<mItemVector.size(); x++) {
			Bitmap buttonBitmap = null;
			
			if (mItemVector.get(x) == null) continue;
			if (mItemVector.get(x).getButton().getBackground() instanceof StateListDrawable) {
				if (showAllDebugInformation) { Log.v(TAG,"  ["+x+"]  [Button is not initialized, still has StateListDrawable as background]"); }
				continue;
			}
			
			if (mItemVector.get(x).getButton().getBackground() == null) {
				if (showAllDebugInformation) { Log.v(TAG,"  ["+x+"]  [Button is not set up -- has a NULL background]"); }
				continue;
			}
			
			buttonBitmap = ((BitmapDrawable) mItemVector.get(x).getButton().getBackground()).getBitmap();
			Bitmap preformattedBitmap = null;
			Drawable preformatted = mItemVector.get(x).getPlaygroundPoster().getPreformattedFile();
			if (preformatted != null  &&  preformatted instanceof BitmapDrawable) {
				BitmapDrawable bmd = (BitmapDrawable) preformatted;
				preformattedBitmap = bmd.getBitmap();
			}
			if (showAllDebugInformation) Log.v(TAG,"  ["+x+"]  ["+buttonBitmap+"]  ["+((buttonBitmap==null)?"NULL":((buttonBitmap.isRecycled()==true)?"RECYCLED":"VALID BITMAP"))+"]  ["+ mItemVector.get(x).name() +"]  Preformatted ["+preformattedBitmap+"]  ["+((preformattedBitmap==null)?"NULL":((preformattedBitmap.isRecycled()==true)?"RECYCLED":"VALID BITMAP"))+"]");
		}
		Log.v(TAG,"=====================  Dumping ItemVector COMPLETE");		
	}

	public void dumpButtonVector() {
		Log.v(TAG,"===================  Dumping ButtonVector");
		for (int x=0; x<mButtonVector.size(); x++) {
			Item item = (Item) mButtonVector.get(x).getTag();
			if (item == null) {
				if (showAllDebugInformation) Log.w(TAG,"  BUTTON -- ["+x+"] ITEM IS NULL");
				continue;
			}
			
			// The error drawable is kept when the background is not a BitmapDrawable, so the size
			// and state can still be logged.
			BitmapDrawable buttonDrawable =  (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.load_error);
			try {
				if (mButtonVector.get(x).getBackground() != null) buttonDrawable =  (BitmapDrawable) mButtonVector.get(x).getBackground();
			} catch (ClassCastException ce) { }
			
			Bitmap buttonBitmap = buttonDrawable.getBitmap();
			String recycled = (buttonBitmap==null)?"NULL":((buttonBitmap.isRecycled()==true)?"RECYCLED":"VALID BITMAP");
			
			if (recycled.equalsIgnoreCase("VALID BITMAP") == false) {
				 Log.e(TAG,"  BUTTON -- ["+x+"]  ["+buttonBitmap+"] ["+recycled+"]  Size ["+(BitmapSizer.getSizeInBytes(buttonBitmap)/1024L)+"KB]  ["+item.name()+"]");
			} else {
				if (showAllDebugInformation) Log.i(TAG,"  BUTTON -- ["+x+"]  ["+buttonBitmap+"] ["+recycled+"]  Size ["+(BitmapSizer.getSizeInBytes(buttonBitmap)/1024L)+"KB]  ["+item.name()+"]");				
			}
		}
		Log.v(TAG,"===================  Dumping ButtonVector COMPLETE");
	}

	public boolean reloadPageBackground() {
		// The page background is replaced only when its bitmap has been recycled; a live bitmap is
		// left as it is.
		BitmapDrawable backgroundBmd = (BitmapDrawable) this.mView.getBackground();
		Bitmap backgroundBM = backgroundBmd.getBitmap();
		
		if (backgroundBM == null) {
			if (showAllDebugInformation) Log.v(TAG,"Background for Playground Page ["+this.mPageIndex+"] is NULL");
			return false;
		} else {
			if (backgroundBM.isRecycled() == true) {
				BitmapDrawable bmd = fetchBackground();
					if (bmd == null  ||  bmd.getBitmap().isRecycled()) {
						Log.e(TAG,"Cannot load Background for Page ["+mPageIndex+"] won't un-recycle");
						return false;
					}
			
					this.mView.setBackgroundDrawable(bmd);
			}
		}

		return true;
	}
	
	/**
	 * Loads up and registers the "background" wallpaper for each page.
	 * 
	 * The wallpaper depends on the app version code.
	 * 
	 * @return BitmapDrawable - reference to the bitmap drawable of the background
	 */
	private BitmapDrawable fetchBackground() {
		ResourceFetcher mFetcher = new ResourceFetcher(mContext);
		BitmapDrawable bmd = null;
		PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mContext, mPrefs);
		// The wallpaper is chosen by the value of versionCodeHelper; any value other than 344 or
		// 345 gets the rainbow wallpaper.
		if (mPIW.versionCodeHelper() == 344){
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_dr,4);
		}else if(mPIW.versionCodeHelper() == 345) {
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_mowgli,4);
		}else{
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_rainbow,4);

		}

		// Registered under a name built from page and playground, for example
		// "Page_2_Background_ID_7" for page 2 of playground 7.
		if (bmd != null) BitmapManager.registerBitmap("Page_"+mPageIndex+"_Background_ID_"+mCurrentPlayground.id(), bmd.getBitmap());
		return bmd;
	}

	
	/**
	 * True only when all six slots hold an item whose poster load is final; one empty slot gives
	 * false.
	 */
	public boolean allPostersFinalized() {
		Item item; 
		for (int x=0; x<mButtonVector.size(); x++) { 
			item = (Item) mButtonVector.get(x).getTag();
			
			if (item == null  || item.getPlaygroundPoster() == null  ||  item.getPlaygroundPoster().loadIsFinal() == false) return false;
		}
	
		return true;
	}
	
	private String extractPhotoFeedId(String url) {
		String ret = null;
		if (showAllDebugInformation) Log.v(TAG,"URL is ["+url+"]");
		if (url == null  ||  url.length() < 1) {
			Log.e(TAG,"URL is null");
		} else {
			if (url.startsWith("photo basket:")) {
				// Returns the text after the prefix, so "photo basket:abc" gives "abc"; any other
				// value, or an empty one, gives null.
				ret = url.substring(url.indexOf("photo basket:")+"photo basket:".length());
			} else {
				Log.e(TAG,"unrecognized prefix in the url field ["+url+"]");
			}
		}
		return ret;
	}

    private class ButtonOnClickListener implements View.OnClickListener {
    	Item mSelectedItem = null;
		public void onClick(View v) {
			Log.d(TAG, " ----- Click ["+mContext.mLaunchingActivity+"]");
			// The flag is set before dispatching, so further taps are ignored while an activity is
			// being launched.
			if (mContext.mLaunchingActivity) return;
			mContext.mLaunchingActivity = true;
		    if (v instanceof Button  &&  v.getTag() instanceof Item) {
				mSelectedItem = (Item) v.getTag();

				if (mSelectedItem.isFolder()) {
					if (mActionDelegate != null) mActionDelegate.showFolder(mSelectedItem.id());
				}
				else if (mSelectedItem.isGallery()) {
					if (mActionDelegate != null) mActionDelegate.showGallery();
					// Sets this page's own mSendOnResume, which was copied from the activity in
					// setContext.
					mSendOnResume = true;
				}
				else if (mSelectedItem.isPhotoFeed()) {
					if (mActionDelegate != null) mActionDelegate.showPhotoFeed(mSelectedItem.id(), extractPhotoFeedId(mSelectedItem.mediaUrl()));
					mSendOnResume = true;
				}
				 else if (mSelectedItem.isApplication()) {
				  	 if (mActionDelegate != null) mActionDelegate.launchApplication(mSelectedItem.pkg(), mSelectedItem.mediaUrl());
				}
				else {
					// Anything that is not a folder, gallery, photo feed or application is
					// requested as media at full screen size; without a media URL nothing launches.
					if (mSelectedItem.mediaUrl() == null) mContext.mLaunchingActivity = false;
					mSelectedItem.requestMedia(mCurrentChildId, ScreenDimensions.mScreenWidth, ScreenDimensions.mScreenHeight);
				}
		    }
		}
	}

	public static void showToast() {
		Toast.makeText(mContext, mContext.getString(R.string.registration_trigger), Toast.LENGTH_LONG).show();		
	}






}

/*
 * Lets the user pick a media item from two horizontal galleries: playpacks on top and the media of
 * the selected playpack below, both fetched through the static Singleton server session. onCreate
 * checks the network, sizes the tiles from the screen width and asks for the collections. Replies
 * come back to onSuccess by function code: 14 builds the playpack gallery and requests the first
 * playpack's contents, and 15 builds the media gallery. Drawables for an Item arrive at
 * onDrawableRequest and are matched to tiles by index in parallel lists. When a scroller stops,
 * off-screen tiles are recycled, and a pick or back press finishes with result code 1008.
 */
package com.zalriria.android.monsters.search;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.zalriria.file.FetchFileTask;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.server.ServerSessionSingletonDelegate;
import com.zalriria.android.monsters.server.Singleton;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.item.Item;
import com.zalriria.common.item.ItemDelegate;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisualSearchActivity extends FragmentActivity implements ViewSwitcher.ViewFactory, ServerSessionSingletonDelegate, ScrollViewListener, ItemDelegate {

	/**
	 * Static/Singleton
	 */
	public static Singleton mSingleton = null;

	/**
	 * Member Variables
	 */
	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());
	public Preferences mPrefs = null;
	private boolean collectionStatus = false;
	private boolean currentCollectionStatus = false;
	private JSONArray collectionData;
	private JSONArray currentCollectionData;
	/**
	 * Set in onDestroy; onSuccess and onError check it so late server replies do not touch a
	 * destroyed activity.
	 */
	private boolean mDestroyed = false;

	public ExecutorService mImagePipelineTask = null;
	
	public FetchFileTask mFetchFileTask = null;
	/**
	 * Created in onCreate on the UI thread, so work posted from onDrawableRequest runs on that
	 * thread.
	 */
	public Handler mHandler = null;

	public int mButtonWidth = 400;
	public int mButtonHeight = 300;

	/**
	 * Tiles per screen width for playpacks; setupListView also loads posters at once only for this
	 * many leading items.
	 */
	public int GALLERY_IMAGE_COUNT = 6;
	/**
	 * Tiles per screen width for media; setupPlaypackContents loads only this many posters at
	 * once.
	 */
	public int MEDIA_IMAGE_COUNT = 3;

	/**
	 * Screen width in pixels, used as the visible width of both scrollers in the scroll-stopped
	 * checks.
	 */
	public int GALLERY_WIDTH;

	/**
	 * The three GALLERY_IMAGE values and the three MEDIA_IMAGE values are derived in
	 * setupListeners and stay 0 until it runs.
	 */
	public int GALLERY_IMAGE_MARGIN;
	public int GALLERY_IMAGE_WIDTH;
	public int GALLERY_IMAGE_HEIGHT;

	public int MEDIA_IMAGE_MARGIN;

	public int MEDIA_IMAGE_WIDTH;

	public int MEDIA_IMAGE_HEIGHT;

	/**
	 * Item lists and ImageView lists are parallel: index i of an Item list is shown by index i of
	 * its ImageView list, which onDrawableRequest and the scroll handlers rely on.
	 */
	private ArrayList<Item> playpackArray;
	private ArrayList<Item> mediaArray;
	private ArrayList<ImageView> playpackImageViews;
	private ArrayList<ImageView> mediaImageViews;


	ObservableScrollView playpackScroller;
	LinearLayout playpackGallery;
	ObservableScrollView mediaScroller;
	LinearLayout mediaGallery;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // mPrefs must exist before checkConnectivity, which reads the network speed from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_visual);
        mPrefs = new Preferences(this);
		mPrefs.serverSessionState("stateSplash");
		// Without a network onBackPressed sets the result and finishes; nothing more is set up.
		checkConnectivity();
		if (isFinishing()) return;
		mImagePipelineTask = Executors.newSingleThreadExecutor();
		mFetchFileTask = new FetchFileTask(this);
		mHandler = new Handler();
		// Registers this activity as the Singleton delegate before any request, so the collections
		// reply reaches onSuccess.
		recheckSingleton();
		// Tile sizes and gallery views must be ready before the reply arrives, since setupListView
		// uses them.
		setupListeners();
		mSingleton.getPlaypackCollections();
    }
    
    private void setupListeners() {
    	// Finds both scrollers and routes their scroll events here, creates the image view lists,
    	// and computes tile sizes.
    	playpackScroller = (ObservableScrollView) findViewById(R.id.playpack_gallery_scroller);
		playpackScroller.setScrollViewListener(this);

		mediaScroller = (ObservableScrollView) findViewById(R.id.media_gallery_scroller);
		mediaScroller.setScrollViewListener(this);

		playpackGallery = (LinearLayout) findViewById(R.id.playpack_gallery);
		playpackImageViews = new ArrayList<ImageView>();
		mediaImageViews = new ArrayList<ImageView>();

		//Build dimensions for gallery
		int screen_width = 0;
		// Display.getSize exists only from API level 13; older devices read the width from
		// DisplayMetrics.
		if( Build.VERSION.SDK_INT >= 13 ) {
		    Display display = getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize( size );
		    screen_width = size.x;
		}
		else{
		    DisplayMetrics displaymetrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    screen_width = displaymetrics.widthPixels;
		}
		GALLERY_WIDTH = screen_width;

		// With six tiles there are five gaps. For a 1280 px screen the margin is round(15.36)=15,
		// the width is (1280-75)/6=200 and the height is 150.
		GALLERY_IMAGE_MARGIN = (int) Math.round(screen_width * 0.012);
		GALLERY_IMAGE_WIDTH = ((screen_width ) - (GALLERY_IMAGE_MARGIN * 5)) / GALLERY_IMAGE_COUNT;
		GALLERY_IMAGE_HEIGHT = (int) Math.round(GALLERY_IMAGE_WIDTH * 0.75);

		// Three tiles leave two gaps. For 1280 px the margin is 31, the width is (1280-62)/3=406
		// and the height is round(304.5)=305.
		MEDIA_IMAGE_MARGIN = (int) Math.round(screen_width * 0.024);
		MEDIA_IMAGE_WIDTH = ((screen_width ) - (MEDIA_IMAGE_MARGIN * 2)) / MEDIA_IMAGE_COUNT;
		MEDIA_IMAGE_HEIGHT = (int) Math.round(MEDIA_IMAGE_WIDTH * 0.75);
    }
    
    private void checkConnectivity() {
    	
    	// A null speed counts as no network, and so does "none" in any letter case.
    	if(mPrefs.networkSpeed()==null||mPrefs.networkSpeed().equalsIgnoreCase("none")) {
			onBackPressed();
		}
    	
    }
    
	/** ^ ***********************************************************************************************
	 * Sets up the playpack gallery and loads the contents of the first playpack
	 */
	private void setupListView() {
		// Only the first GALLERY_IMAGE_COUNT playpacks fetch their poster now. The rest show the
		// loading bitmap until a scroll stop brings them into view.
		for(int i = 0;i<playpackArray.size();i++) {
			
			final Item clickItem = playpackArray.get(i);
			boolean marginRight = true;
			// The last tile gets no trailing margin, so the row ends flush.
			if(i == playpackArray.size()-1) marginRight = false;
			View newView = insertItem(clickItem, marginRight, (i< GALLERY_IMAGE_COUNT), true);
			playpackGallery.addView(newView);
			
			int[] location = new int[2];
			newView.getLocationOnScreen(location);
			newView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					Log.v(TAG, "Browsing Playpack [" + clickItem.name() + "]");
					browsePlaypackContents(clickItem);
				}
			});
		}
		// Opens the first playpack automatically. Its media gallery fills when reply 15 arrives.
		if(!playpackArray.isEmpty()) browsePlaypackContents(playpackArray.get(0));
	}

	 /**
	  * Builds one tile: a LinearLayout sized to the gallery's tile, widened by one margin when
	  * marginRight is set. The spacing comes from that wider wrapper, not from view margins.
	  */
	 private View insertItem(Item item, boolean marginRight, boolean loadImage, boolean gallery) {
		LinearLayout layout = new LinearLayout(getApplicationContext());
		if(gallery) {
			if(marginRight) layout.setLayoutParams(new ActionBar.LayoutParams(GALLERY_IMAGE_WIDTH + GALLERY_IMAGE_MARGIN, GALLERY_IMAGE_HEIGHT));
			else layout.setLayoutParams(new ActionBar.LayoutParams(GALLERY_IMAGE_WIDTH, GALLERY_IMAGE_HEIGHT));
		} else {
			if(marginRight) layout.setLayoutParams(new ActionBar.LayoutParams(MEDIA_IMAGE_WIDTH + MEDIA_IMAGE_MARGIN, MEDIA_IMAGE_HEIGHT));
			else layout.setLayoutParams(new ActionBar.LayoutParams(MEDIA_IMAGE_WIDTH, MEDIA_IMAGE_HEIGHT));
		}

		layout.setGravity(Gravity.LEFT);
		ImageView imageView = new ImageView(getApplicationContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		ActionBar.LayoutParams lp = null;
		if(gallery) lp = new ActionBar.LayoutParams(GALLERY_IMAGE_WIDTH, GALLERY_IMAGE_HEIGHT);
		else lp = new ActionBar.LayoutParams(MEDIA_IMAGE_WIDTH, MEDIA_IMAGE_HEIGHT);
		imageView.setLayoutParams(lp);
		imageView.setImageBitmap(null);
		layout.addView(imageView);
		
		// Appending here in the same order the caller walks its Item list keeps the two lists
		// parallel.
		if(gallery) playpackImageViews.add(imageView);
		else mediaImageViews.add(imageView);
		// A tile that loads now starts with no bitmap and is filled when onDrawableRequest
		// delivers the poster. If the fetch throws, the exception is printed and the tile stays
		// blank.
		if(loadImage) {
			try {
				item.getPlaygroundPoster().getPreformattedFileAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Bitmap loading = getLoadingImage();
			imageView.setImageBitmap(loading);
		}
		return layout;
	}

	/**
	 * Decodes the loading drawable once and caches it in BitmapManager under "loading". It is
	 * protected, which the scroll handlers clear with unProtectBitmap only for item bitmaps before
	 * recycling them.
	 */
	public Bitmap getLoadingImage() {
		Bitmap loading = BitmapManager.findByName("loading");
		 if(loading==null) {
			loading = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
			BitmapManager.registerBitmap("loading", loading);
			BitmapManager.protectBitmap(loading);
		}
		 return loading;
	}

	/**
	 * Same caching as getLoadingImage, under the name "error" with the load_error drawable.
	 */
	public Bitmap getErrorImage() {
		Bitmap loading = BitmapManager.findByName("error");
		 if(loading==null) {
			loading = BitmapFactory.decodeResource(getResources(), R.drawable.load_error);
			BitmapManager.registerBitmap("error", loading);
			BitmapManager.protectBitmap(loading);
		}
		 return loading;
	}

	/** ^ ***********************************************************************************************
	 * Requests the demo contents of a playpack from the server
	 * @param item
	 */
	private void browsePlaypackContents(Item item) {
		// Rechecks the Singleton first because onDestroy of any instance clears the static field.
		// The contents reply comes back as function 15.
		Toast.makeText(this, "Loading playpack...", Toast.LENGTH_LONG).show();
		recheckSingleton();
		mSingleton.getPlaypackDemoContent(item.id());
	}

	/** ^ ***********************************************************************************************
	 * Sets up the media gallery with the items of the current playpack
	 */
	private void setupPlaypackContents() {
	
		// Builds a fresh row, then replaces everything in media_gallery and scrolls back to the
		// start. The previous playpack's tiles are therefore dropped on every switch.
		LinearLayout layout = new LinearLayout(getApplicationContext());
	    layout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	    layout.setGravity(Gravity.CENTER);
		for(int i = 0;i<mediaArray.size();i++) {
			final Item item = mediaArray.get(i);
			boolean marginRight = true;
			if(i == mediaArray.size()-1) marginRight = false;
			View newView = insertItem(item, marginRight, (i<MEDIA_IMAGE_COUNT), false);
			newView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					showMediaItem(item);
				}
			});
			layout.addView(newView);
		}
		
		mediaGallery = (LinearLayout) findViewById(R.id.media_gallery);
		mediaGallery.removeAllViews();
		mediaGallery.addView(layout);
		mediaScroller.scrollTo(0, 0);
	}

	
	/** ^ ***********************************************************************************************
	 * Returns an empty media result when the back button is pressed
	 */
	@Override
	public void onBackPressed() {
		// An empty mMediaJson extra under result code 1008 marks "nothing picked". showMediaItem
		// uses the same code with the item's JSON.
		Intent data = new Intent();
		data.putExtra("mMediaJson", "");
		setResult(1008,data);
		finish();
	}
	

	/** ^ ***********************************************************************************************
	 * Checks if singleton is still active
	 */
	private void recheckSingleton() {
    	// Creates a session only when none exists. It always re-registers this activity as
    	// delegate, because another instance may have taken it over.
    	if(mSingleton == null) {
    		mSingleton = new Singleton(this);
    		Log.v(TAG, "New Singleton ["+mSingleton+"]");
    	}
    	mSingleton.delegate(this);
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		// Cleared so the next instance builds a new Singleton instead of reusing one bound to this
		// activity.
		mSingleton = null;
		super.onDestroy();
	}

	@Override
	public void onError(String msg) {
		// Logs every error, but shows the toast only while the activity is alive.
		Log.e(TAG, "Error communicating with the server ["+msg+"]");
		if (mDestroyed || isFinishing()) return;
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSuccess(int function, Object extra) {
		if (mDestroyed || isFinishing()) return;
		// 14 is the playpack collection list and 15 is one playpack's demo content. Any other code
		// is only logged.
		switch(function)
		{
			// playpack collections
			case 14:
				onSuccess_getPlaypackCollections(extra);
			break;

			// playpack demo content
			case 15:
				onSuccess_setupPlaypackDemoContents(extra);
			break;
			
			default:
	    		Log.e(TAG,"Received an unrecognized response from server ["+extra+"]");
	    	break;		
		}
	}

	private void onSuccess_getPlaypackCollections(Object extra) {
		Log.v(TAG, "Loading Collections Images");
		JSONObject jsonObject = null;
		collectionData = new JSONArray();
		try {
			// extra is expected to be the raw JSON string. Status is true only for the exact
			// string "true".
			jsonObject = new JSONObject((String) extra);
			collectionStatus = jsonObject.getString("status").equals("true");
			// "data" is read before status is checked, so a reply without it throws JSONException
			// and is logged even when status is false.
			collectionData = jsonObject.getJSONArray("data");
			if (collectionStatus) {
				playpackArray = new ArrayList<Item>();
				for (int i = 0;i<collectionData.length();i++) { //We are calling the folders here
					JSONObject playpack = (JSONObject) collectionData.getJSONObject(i);
					Item newItem = new Item();
					newItem.type("folder");
					newItem.id(playpack.getString("id"));
					newItem.name(playpack.getString("name"));
					newItem.iconFilename(playpack.getString("image"));
					// The full icon path is the _website_url string resource plus "/" plus
					// image_full_path.
					newItem.iconFilenameFull(getResources().getString(R.string._website_url) + "/"
							+ playpack.getString("image_full_path"));
					newItem.setContext(this, VisualSearchActivity.class.toString());
					// Gives the poster a back-reference to its item and this activity as delegate,
					// so its drawable comes back through onDrawableRequest.
					newItem.getPlaygroundPoster().mItem = newItem;
					newItem.getPlaygroundPoster().setItemDelegate(this);
					playpackArray.add(newItem);
				}
				setupListView();
			}
		} catch (JSONException e) {
			Log.e(TAG,"Could not decode the json returned by the server ["+extra+"]");
		}
	}

	private void onSuccess_setupPlaypackDemoContents(Object extra) {
		Log.v(TAG, "Loading Media Images");
		JSONObject jsonObject = null;
		currentCollectionData = new JSONArray();
		try {
			jsonObject = new JSONObject((String) extra);
			currentCollectionStatus = jsonObject.getString("status").equals("true");
			if (currentCollectionStatus) {
				// Unlike the collections reply, data is read only when status is true.
				currentCollectionData = jsonObject.getJSONArray("data");
				mediaArray = new ArrayList<Item>();
				// Reset together with mediaArray so setupPlaypackContents appends from index 0 and
				// the lists stay parallel.
				mediaImageViews = new ArrayList<ImageView>();
				for (int i = 0;i<currentCollectionData.length();i++) {
					JSONObject objItem = (JSONObject) currentCollectionData.getJSONObject(i);
					// The Item is built straight from the server's JSON object, which later
					// becomes the picked result through getJson.
					Item item = new Item(this, objItem);
					item.setContext(this, VisualSearchActivity.class.toString());
					item.getPlaygroundPoster().mItem = item;
					item.getPlaygroundPoster().setItemDelegate(this);
					mediaArray.add(item);
				}
				setupPlaypackContents();
			}
		} catch (JSONException e) {
			Log.e(TAG,"Could not decode the json returned by the server ["+extra+"]");
		}
	}

	@Override
	public View makeView() {
	    ImageView iView = new ImageView(this);
	    iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    iView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	    iView.setBackgroundColor(0xff000000);
	    return iView;
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
	}

	@Override
	public void onScrollStopped(int scrollerId) {
		// Dispatches on the scroller's view id. Any other id is ignored.
		switch(scrollerId) {
			case R.id.media_gallery_scroller :
				onScrollStopped_media();
				break;
			case R.id.playpack_gallery_scroller :
				onScrollStopped_playpacks();
				break;
		}
	}

	public void onScrollStopped_media() {
		// Tile positions are taken relative to the visible left edge. With width 406, margin 31
		// and scroll 500, tile 0 ends at -94 and is recycled. Tile 1 spans -63..343 and tile 4
		// spans 1248..1654, so both load. Tile 5 starts at 1685 and is recycled.
		int gallery_left = mediaScroller.getScrollX();
		int gallery_right = GALLERY_WIDTH + mediaScroller.getScrollX();
		for (int index = 0; index < mediaArray.size(); index++) {
			int image_gallery_start = (MEDIA_IMAGE_WIDTH * index) + (MEDIA_IMAGE_MARGIN * index) - gallery_left ;
			int image_gallery_end = (MEDIA_IMAGE_WIDTH * (index + 1)) + (MEDIA_IMAGE_MARGIN * index) - gallery_left ;
			// Tile 0 has no leading margin, so its end is just its width minus the scroll.
			if(index==0) image_gallery_end = (MEDIA_IMAGE_WIDTH) - gallery_left;
			try {
				Item item = mediaArray.get(index);
				ImageView imageView = mediaImageViews.get(index);

				// load visible images, recycle the rest
				if(((index==0)&&(image_gallery_end>0))
						||((image_gallery_end>0)&&(image_gallery_start<GALLERY_WIDTH))
						||((image_gallery_start<GALLERY_WIDTH)&&(image_gallery_end>GALLERY_WIDTH)))
				{
					item.getPlaygroundPoster().getPreformattedFileAsync();
				} else {
					// Frees the off-screen item's bitmap cached under its name, then shows the
					// shared loading bitmap in its tile.
					Bitmap b = BitmapManager.findByName(item.name());
					if (b != null) {
						BitmapManager.unProtectBitmap(b);
						BitmapManager.recycleByNameAllCopies(item.name());
					}
					Bitmap loading = getLoadingImage();
					imageView.setImageBitmap(loading);

				}
			} catch (java.lang.OutOfMemoryError e) {
				Log.e(TAG, "OUT OF MEMORY IN VIEW ["+e+"]");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void onScrollStopped_playpacks() {
		// Same visibility test as the media handler with playpack sizes. With width 200, margin 15
		// and scroll 300, tile 1 spans -85..115 and loads, and tile 0 ends at -100 and is
		// recycled.
		int gallery_left = playpackScroller.getScrollX();
		int gallery_right = GALLERY_WIDTH + playpackScroller.getScrollX();
		for (int index = 0; index < playpackArray.size(); index++) {
			int image_gallery_start = (GALLERY_IMAGE_WIDTH * index) + (GALLERY_IMAGE_MARGIN * index) - gallery_left ;
			int image_gallery_end = (GALLERY_IMAGE_WIDTH * (index + 1)) + (GALLERY_IMAGE_MARGIN * index) - gallery_left ;
			if(index==0) image_gallery_end = (GALLERY_IMAGE_WIDTH) - gallery_left;
			try {
				Item item = playpackArray.get(index);
				ImageView imageView = playpackImageViews.get(index);

				// load visible images, recycle the rest
				if(((index==0)&&(image_gallery_end>0))
						||((image_gallery_end>0)&&(image_gallery_start<GALLERY_WIDTH))
						||((image_gallery_start<GALLERY_WIDTH)&&(image_gallery_end>GALLERY_WIDTH)))
				{
					item.getPlaygroundPoster().getPreformattedFileAsync();
				} else {
					Bitmap b = BitmapManager.findByName(item.name());
					if (b != null) {
						BitmapManager.unProtectBitmap(b);
						BitmapManager.recycleByNameAllCopies(item.name());
					}

					Bitmap loading = getLoadingImage();
					imageView.setImageBitmap(loading);


				}
			} catch (java.lang.OutOfMemoryError e) {
				Log.e(TAG, "OUT OF MEMORY IN VIEW ["+e+"]");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	@Override
	public void onDrawableRequest(final Item aItem, final Drawable aDrawable) {
		// The drawable may arrive from another thread, so the view update is posted to the UI
		// handler.
		mHandler.post(new Runnable() {
				  @Override 
				  public void run() {
					  // Skips a gallery whose lists are being rebuilt and differ in size, so index
					  // i is never read from the wrong or a short list. Every tile whose item
					  // equals aItem gets the drawable.
					  if (mediaArray != null && mediaImageViews != null && mediaImageViews.size() == mediaArray.size()) {
						  for (int i = 0; i < mediaArray.size(); i++) {
							  if (aItem.equals(mediaArray.get(i))) {
								  ImageView imageView = mediaImageViews.get(i);
								  imageView.setImageDrawable(aDrawable);
							  }
						  }
					  }
					  if (playpackArray != null && playpackImageViews != null && playpackImageViews.size() == playpackArray.size()) {
						  for (int i = 0; i < playpackArray.size(); i++) {
							  if (aItem.equals(playpackArray.get(i))) {
								  ImageView imageView = playpackImageViews.get(i);
								  imageView.setImageDrawable(aDrawable);
							  }
						  }
					  }
				  }
		});
	}
	
	@Override
	public void showMediaItem(Item aItem) {
		// Shows the item's name, then finishes with result code 1008 and the item's JSON in
		// mMediaJson.
		String str = aItem.name();
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
		Intent data = new Intent();
		data.putExtra("mMediaJson", aItem.getJson());
		setResult(1008,data);
		finish();
	}
}

package com.zalriria.android.searchbutton;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.zalriria.SDKConfig;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalriria.android.activities.PhotoActivity;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.dialogs.AlertDialogFragment;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.gallery.GalleryActivity;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.vimeo.VimeoActivity;
import com.zalriria.android.monsters.web.WebActivity;
import com.zalriria.android.monsters.youtube.YouTubeActivity;

import org.apache.commons.lang.ClassUtils;

/**
 * Wraps one Button that can be placed on a LinearLayout, FrameLayout or RelativeLayout. Clicks are
 * passed to a SearchButtonDelegate.
 */
public class SearchButton {

	private final String TAG = "DEBUG -- "
			+ ClassUtils.getShortClassName(getClass());

	int screenWidth;
	SearchButtonDelegate mDelegate = null;
	/**
	 * Static, so every SearchButton shares it. Each newButton() replaces the three entries, and
	 * release() recycles only the ones that this instance loaded.
	 */
	static Bitmap[] mBitmaps = new Bitmap[3];
	private final Bitmap[] mOwnBitmaps = new Bitmap[3];
	public ViewGroup mBase = null;
	View mViewBase = null;
	Drawable mArrowDrawable = null;
	Context mContext = null;
	public Button mButton = null;
	/**
	 * Static, so createBackButton() or setSize() on any instance changes the size of buttons
	 * applied later by every instance. It stays 50 only until the first constructor runs.
	 */
	public static int mWidth = 50;
	public static int mHeight = 50;
	Display display = null;

	/**
	 * The constructor for the search button class
	 * It will take the activty to which this button object 
	 * will be associated with
	 * 
	 * @param aContext
	 */
	public SearchButton(PhotoActivity aContext) {
		createBackButton(aContext);
	}

	public SearchButton(AlertDialogFragment aContext) {
		createBackButton(aContext.mContext);
	}

	public SearchButton(GalleryActivity aContext) {
		createBackButton(aContext);
	}

	public SearchButton(PlaygroundActivity aContext) {
		createBackButton(aContext);
	}

	public SearchButton(VimeoActivity aContext) {
		createBackButton(aContext);
	}

	public SearchButton(WebActivity aContext) {
		createBackButton(aContext);
	}

	public SearchButton(YouTubeActivity aContext) {
		createBackButton(aContext);
	}

	/**
	 * Stores the context and sizes the button from the longer screen side
	 * 
	 * @param aContext
	 */
	public void createBackButton(Context aContext) {

		mContext = aContext;
		// The context must be an Activity or this cast throws. For the dialog constructor, the
		// fragment's mContext must be one.
		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		new SDKConfig(mContext);

		Point size = new Point();
		// Display.getSize() exists only from API 13; older versions fall back to
		// getWidth()/getHeight().
		if (SDKConfig.sdkVersion() < 13) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		} else {
			display.getSize(size);
		}
		// Using the longer side keeps the button the same size in portrait and landscape.
		final int screenWidth = (size.x > size.y) ? size.x : size.y;
		// Example: a longer side of 1280 gives 1280 / 3 = 426 (integer division), then 426 * .22 =
		// 93.72, truncated to 93, plus 10 = 103 px square.
		mWidth = (int) (((screenWidth / 3) * .22)) + 10;
		mHeight = mWidth;
	}

	/**
	 * Changes the context used by later newButton() and release() calls only. The size is not
	 * recomputed.
	 */
	public void setContext(PlaygroundActivity aContext) {
		mContext = aContext;
	}


	/**
	 * Set the delegate that is notified when this button is pressed
	 * 
	 * @param aDelegate
	 */
	public void setDelegate(SearchButtonDelegate aDelegate) {
		mDelegate = aDelegate;
	}


	/**
	 * Set the size of the button, if needed
	 * 
	 * @param aWidth
	 * @param aHeight
	 */
	public void setSize(int aWidth, int aHeight) {
		mWidth = aWidth;
		mHeight = aHeight;
	}


	/**
	 * Release the search button
	 * 
	 */
	public void release() {

		//Release the button from the base
		if (mBase != null) {
			mBase.removeView(mButton);
			mBase = null;
		}

		// The button is removed from the content root only when mViewBase is one of its direct
		// children.
		if (mViewBase != null) {
			ViewGroup rootView = (ViewGroup) ((Activity) mContext).findViewById(
					android.R.id.content);
			for (int i = 0; i < rootView.getChildCount(); i++) {
				if (rootView.getChildAt(i) == mViewBase) {
					rootView.removeView(mButton);
					mButton = null;
					mBase = null;
				}
			}
		}

		//Recycle all bitmaps allocated
		for (int i = 0; i < mOwnBitmaps.length; i++) {
			if (mOwnBitmaps[i] != null) {
				BitmapManager.recycleBitmap(mOwnBitmaps[i]);
				mOwnBitmaps[i] = null;
			}
		}
		mButton = null;
	}


	/**
	 * Remove the button from the list but don't destroy the button object
	 */
	public void remove() {
		if (mBase != null) {
			mBase.removeView(mButton);
		}
	}


	/**
	 * Place the search button on the indicated LinearLayout based
	 * 
	 *  
	 * @param base
	 */
	public void apply(LinearLayout base) {
		// The button is created once and reused by every apply(), keeping its background and click
		// listener.
		if (mButton == null) {
			mButton = newButton();
		}
		// Recorded so remove() and release() know which layout to detach the button from.
		mBase = base;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		layoutParams.gravity = Gravity.BOTTOM;
		// The fixed square size overrides the WRAP_CONTENT passed to the constructor.
		layoutParams.height = mHeight;
		layoutParams.width = mWidth;
		layoutParams.setMargins(0, 0, 20, 5);
		mButton.setLayoutParams(layoutParams);

		// A view can have only one parent and addView() throws if it still has one, so the button
		// is detached first.
		if (mButton.getParent() != null) {
			((ViewGroup) mButton.getParent()).removeView(mButton);
		}

		base.addView(mButton);
	}

	/**
	 * Place the search button on the indicated FrameLayout based
	 * 
	 *  
	 * @param base
	 */
	public void apply(FrameLayout base) {
		if (mButton == null) {
			mButton = newButton();
		}
		mBase = base;

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
		layoutParams.height = mHeight;
		layoutParams.width = mWidth;
		layoutParams.setMargins(20, 5, 0, 0);
		mButton.setLayoutParams(layoutParams);

		if (mButton.getParent() != null) {
			((ViewGroup) mButton.getParent()).removeView(mButton);
		}

		base.addView(mButton);
	}

	/**
	 * Place the search button on the indicated relative layout with the
	 * default left and top margins
	 * 
	 * @param base
	 */
	public void apply(RelativeLayout base) {
		// Uses the same 20 px left and 5 px top margins as the FrameLayout version.
		apply(base, 20, 5);
	}

	/**
	 * Place the search button on the indicated relative layout based with
	 * the peremeters on the left and top
	 * 
	 * @param base
	 * @param paddingLeft
	 * @param paddingTop
	 */
	public void apply(RelativeLayout base, int paddingLeft, int paddingTop) {
		if (mButton == null) {
			mButton = newButton();
		}
		mBase = base;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.height = mHeight;
		layoutParams.width = mWidth;
		layoutParams.setMargins(paddingLeft, paddingTop, 0, 0);
		mButton.setLayoutParams(layoutParams);

		if (mButton.getParent() != null) {
			((ViewGroup) mButton.getParent()).removeView(mButton);
		}

		base.addView(mButton);
	}


	/**
	 * Based on the context, creat a new button with its state images
	 * and click listener.  we are using a button so as to get the default
	 * behavior for the button touch events built into the application.
	 * 
	 * @return Button
	 */
	private Button newButton() {
		// Assigns mButton as well as returning it.
		mButton = new Button(mContext);

		//Set the bitmaps that are to be used for the different states of the button
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = true;
			options.inSampleSize = 2;
			options.inPurgeable = true;

			//Load and register the "down" or "pushed" bitmap
			mOwnBitmaps[0] = mBitmaps[0] = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.symbol_search_down);
			// Registered under fixed names, so every instance uses the same three names.
			BitmapManager.registerBitmap("SearchButton - 0", mBitmaps[0],
					false);

			//Load the "off" image
			mOwnBitmaps[1] = mBitmaps[1] = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.symbol_search_off);
			BitmapManager.registerBitmap("SearchButton - 1", mBitmaps[1],
					false);

			//Load the "over" image
			mOwnBitmaps[2] = mBitmaps[2] = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.symbol_search_over);
			BitmapManager.registerBitmap("SearchButton - 2", mBitmaps[2],
					false);

			//Now, let's make it work as a state list buttons will
			StateListDrawable slb = new StateListDrawable();
			final int stateEnabled = android.R.attr.state_enabled;
			final int stateFocused = android.R.attr.state_focused;
			final int statePressed = android.R.attr.state_pressed;
			// A StateListDrawable uses the first entry whose states match, so the order of these
			// addState calls decides which image wins.
			slb.addState(new int[] { statePressed }, new BitmapDrawable(
					mContext.getResources(), mBitmaps[0]));
			slb.addState(new int[] { stateFocused }, new BitmapDrawable(
					mContext.getResources(), mBitmaps[2]));
			slb.addState(new int[] { stateEnabled, -statePressed },
					new BitmapDrawable(mContext.getResources(), 
							mBitmaps[1]));
			mButton.setBackgroundDrawable(slb);

		} catch (final Exception e) {
			Log.e(TAG,
					"OUT OF MEMORY EXCEPTION IN BACK BUTTON [" + e + "]");

		} catch (final OutOfMemoryError e) {
			Log.e(TAG,
					"OUT OF MEMORY ERROR IN BACK BUTTON!!! [" + e + "]");
		}

		//And finally add in the single onClick for a button press
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no delegate set, clicks are ignored.
				if (mDelegate != null) {
					mDelegate.onSearchButton();
				}
			}
		});
		return mButton;
	}

}

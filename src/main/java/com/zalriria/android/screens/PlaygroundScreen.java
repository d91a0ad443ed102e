/*
 * Builds the playground view for a PlaygroundActivity in its constructor. It inflates the
 * playground layout, finds the pager and progress bar, disables the status bar, and adds a logo
 * image pinned to the bottom-left corner. The logo bitmap is decoded at reduced size, registered
 * and protected with BitmapManager, and kept both in the shared static field and in this
 * instance's own field. unBind() undoes that work: it releases this instance's logo and empties
 * the pager, after which getViewPager returns null. Preferences come from the activity's static
 * field rather than from the passed context.
 */
package com.zalriria.android.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.zalriria.SDKConfig;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.playground.PlaygroundIdentityWrangler;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.misc.StatusBarManager;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public class PlaygroundScreen {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
	/**
	 * When true, logo registration is logged at info level.
	 */
	public static boolean DEBUG = false;
	
	// VARIABLES
	PlaygroundActivity mContext = null;
	Preferences mPrefs = null;
	/**
	 * Static, so every instance shares one logo. Each screen recycles in unBind() only the bitmap
	 * it decoded itself.
	 */
	public static Bitmap mLogoBitmap = null;
	/**
	 * The bitmap this instance decoded; unBind frees this one rather than the static field, which
	 * a later screen may have replaced.
	 */
	private Bitmap mOwnLogoBitmap = null;
	RelativeLayout mPlaygroundLayout = null;
	ScreenDimensions mScreenDimensions = null;
	ViewPager mViewPager = null;
	public ProgressBar mProgressBar = null;
	public boolean inMiddleOfAnimation = false;
	
	
	@SuppressWarnings("deprecation")
	public PlaygroundScreen(PlaygroundActivity aContext) {
		
		mContext = aContext;
		mPrefs = PlaygroundActivity.mPrefs;
		new SDKConfig(aContext);
		// With a null context nothing is built, so the layout, pager and progress bar stay null;
		// the accessors then return null and the spinner and invalidate methods do nothing.
		if (mContext != null) {
			mScreenDimensions = mContext.mScreenDimensions;
			try {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mPlaygroundLayout = (RelativeLayout) inflater.inflate(R.layout.playground, null);
				mProgressBar = (ProgressBar) mPlaygroundLayout.findViewById(R.id.playgroundSpinnerAnimation);
				StatusBarManager sbm = new StatusBarManager(mContext);
				sbm.disable();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = true;
				opts.inPurgeable = true;
				// A sample size of 2 decodes at half width and half height, a quarter of the
				// pixels, which lowers the memory the logo takes.
				opts.inSampleSize = 2;
				mViewPager = (ViewPager) mPlaygroundLayout.findViewById(R.id.pager);
				// ---MAKE THE LOGO AND ADD TO THE PLAYGROUND ---
				ImageView logo = new ImageView(mContext);
				PlaygroundIdentityWrangler identityWrangler = new PlaygroundIdentityWrangler(mContext, mPrefs);
				// The value from versionCodeHelper picks one of three logo drawables, with
				// logo_with_r used for any value other than the two tested.
				if(identityWrangler.versionCodeHelper()==344) {
					mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_dr, opts);
				} else if(identityWrangler.versionCodeHelper()==345) {
					mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_mowgli, opts);
				} else {
					mLogoBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_with_r, opts);
				}
				mOwnLogoBitmap = mLogoBitmap;
				BitmapManager.registerOrUpdateByName("PlaygroundBackground_Logo", mLogoBitmap);
				// This protection is lifted again in unBind just before the bitmap is recycled.
				BitmapManager.protectBitmap(mLogoBitmap);
				if(DEBUG) Log.i(TAG, "Registering LogoBitmap ["+mLogoBitmap+"]");
				logo.setImageBitmap(mLogoBitmap);
				// The width follows the bitmap, and the height comes from logoHeight, so the logo
				// scales with screen height.
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, logoHeight());
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// For device keys containing the given text, the page_size layout's tag identifies
				// the xlarge landscape case; only there is the logo shifted 25 pixels left, and
				// every other case shifts it 40.
				if(StringUtils.containsIgnoreCase(mPrefs.deviceKey(), "tabeo")) {
					RelativeLayout sizer = (RelativeLayout) inflater.inflate(R.layout.page_size, null);
					if(sizer != null&&sizer.getTag()!=null&&sizer.getTag().toString().contains("xlarge-land")) {
						param.setMargins(-25, 0, 0, 0);
					} else {
						param.setMargins(-40, 0, 0, 0);
					}		
				} else {
					param.setMargins(-40, 0, 0, 0);
				}
				logo.setPadding(0, 0, 0, 0);
				logo.setLayoutParams(param);
				mPlaygroundLayout.addView(logo);
				
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OUT OF MEMORY ADDING THE BACK ARROW! ["+e+"]");
			}
		} else {
			Log.e(TAG, "Context cannot be null!");
		}
	}
	
	public void setBackButtonDelegate(BackButtonDelegate delegate) {
	}
	
	/**
	 * Returns a pixel height from the static screen size; the density switch gives the same result
	 * in every case, so only the width band matters. At width 1024 or more the result is
	 * height/10, e.g. 800 gives 80; below that it is height/10.5 truncated, e.g. 480 gives 45.
	 * Without screen dimensions it stays 10.
	 */
	private int logoHeight() {
		int ret = 10;
		if(mScreenDimensions!=null) {
			if(ScreenDimensions.mScreenWidth >= 1280) {
				switch(mContext.mScreenDensity) {
				case 120:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				case 160:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				case 240:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				case 320:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				default:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				}
			} else if(ScreenDimensions.mScreenWidth >= 1024) {
				switch(mContext.mScreenDensity) {
				case 120:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				case 160:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				case 240:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				case 320:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				default:
					ret = ScreenDimensions.mScreenHeight / 10;
					break;
				}
			} else {
				switch(mContext.mScreenDensity) {
				case 120:
					ret = (int) ((float) ScreenDimensions.mScreenHeight / 10.5);
					break;
				case 160:
					ret = (int) ((float) ScreenDimensions.mScreenHeight / 10.5);
					break;
				case 240:
					ret = (int) ((float) ScreenDimensions.mScreenHeight / 10.5);
					break;
				case 320:
					ret = (int) ((float) ScreenDimensions.mScreenHeight / 10.5);
					break;
				default:
					ret = (int) ((float) ScreenDimensions.mScreenHeight / 10.5);
					break;
				}
			}
			
		}
		return ret;
	}
	
	public ViewPager getViewPager() {
		return mViewPager;
	}
	
	public void setViewPager(ViewPager vp) {
		mViewPager = vp;
	}
	
	/**
	 * Requests a redraw of the whole layout; has no effect when construction failed.
	 */
	public void invalidate() {
		if(mPlaygroundLayout!=null) {
			mPlaygroundLayout.invalidate();
		}
	}
	
	public RelativeLayout getPlaygroundLayout() {
		return mPlaygroundLayout;
	}
	
	public void setPlaygroundLayout(RelativeLayout rel) {
		mPlaygroundLayout = rel;
	}
	
	public void showSpinner() {
		if(mProgressBar!=null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSpinner() {
		if(mProgressBar!=null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	public void unBind() {
		Log.d(TAG, "Unbinding Playground Screen");
		// The protection from the constructor is removed first, then the bitmap is recycled.
		BitmapManager.unProtectBitmap(mOwnLogoBitmap);
		BitmapManager.recycleBitmap(mOwnLogoBitmap);
		Log.d(TAG, "Flushing the ViewPager");
		if(mViewPager!=null) {
			// The pager's children are removed and the reference is dropped, so getViewPager
			// returns null afterwards and a second unBind skips this block.
			mViewPager.destroyDrawingCache();
			mViewPager.removeAllViews();
			mViewPager = null;
		}
		Log.d(TAG, "Done UnBinding");
	}


}

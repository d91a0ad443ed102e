/*
 * Supplies the profile picture for one child to an ImageView. requestDrawable first looks for a
 * copy saved under the name that FetchImageTask.localFilename gives for the image path. If there
 * is none, it starts a FetchImageTask and returns the caller's busy drawable. The task's callbacks
 * then push either the scaled image or an error drawable into the view set by setImageView.
 * Scaling depends on the screen's larger dimension and on numberOfChildren.
 */
package com.zalriria.common.child;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.zalriria.SDKConfig;
import android.zalriria.api.ApiRequestTask;
import android.zalriria.file.FetchImageDelegate;
import android.zalriria.file.FetchImageTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ImageView;

import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.server.ServerSessionActivity;
import com.zalriria.android.preferences.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;

public class ChildImage extends HashMap<String, Object> implements FetchImageDelegate {
	
	
	//=========================================================
	// Variables 
	//=========================================================
			
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	
	ApiRequestTask mMediaTask;
	ImageView      mImage;
	FetchImageTask mImageTask;
	Drawable       mDrawable;
	/**
	 * Only the value 3 changes scaling, and only on screens whose larger side is 854 or less.
	 */
	int numChildren = 0;
	Context mContext;
	Child   mChild;
	Point screenSize = new Point();
	Preferences mPrefs;
	
	//=========================================================
	// Methods 
	//=========================================================
	
	public ChildImage(Context context, Child aChild) {
		super();
		mContext = context;
		mChild = aChild;
		mPrefs = new Preferences(mContext);
	}
	
	public void setImageView(ImageView aImage) {
		mImage = aImage;
	}
	
	public void numberOfChildren(int num) {
		numChildren = num;
	}
	
	/**
	 * Returns at once if a drawable was already loaded; otherwise it tries the local file, then
	 * falls back to a download. The busy drawable is returned while the download runs.
	 */
	public Drawable requestDrawable(Drawable aBusyName) {
		
		if(mDrawable != null) {
			return mDrawable;
		}
		
		// Lets check if we downloaded it already
		try 
		{            
		    String strName = FetchImageTask.localFilename(this.mChild.profile_image().full_image_path());
		    InputStream in = mContext.openFileInput(strName);
			mDrawable = Drawable.createFromStream(in, "");
		    in.close();
		    // A file that exists but cannot be decoded is treated like a missing file, so the code
		    // falls through to the download path.
		    if (mDrawable == null) throw new FileNotFoundException(strName);
		    return scaleThisDrawable(mDrawable);   
		} catch (FileNotFoundException e){
		  //Do nothing  
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// If we got here, then the drawable isn't present
		if ( mImageTask == null ) {
			// Start a task to get it
			String url = this.mChild.profile_image().full_image_path();
	    	mImageTask = new FetchImageTask(mContext, url);
	    	mImageTask.setDelegate(this);
	    	mImageTask.execute(url);
		}
		
		return aBusyName;
	}
	
	boolean completeDrawableRequest(Drawable aDrawable) {
				
		if ( mImage != null )
			mImage.setImageDrawable(aDrawable);
		
		// Always returns false.
		return(false);
	}
	
	@Override
	public void onFetchImageSuccess(FetchImageTask aTask, Drawable aDrawable) {
		completeDrawableRequest(scaleThisDrawable(aDrawable));
		// Clearing the task lets a later requestDrawable start a new fetch.
		mImageTask = null;
	}

	@Override
	public void onFetchImageError(FetchImageTask aTask, Drawable aDrawable) {
		Drawable aError;
		if ( (aError = mContext.getResources().getDrawable(R.drawable.load_error)) != null)
			completeDrawableRequest(aError);
		mImageTask = null;
	}
	
	public void findScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();  
		
		// Requires the context to be a ServerSessionActivity because of the cast.
		Display display = ((ServerSessionActivity)mContext).getWindowManager().getDefaultDisplay();  
		SDKConfig config = new SDKConfig(mContext);
		if (config.sdkVersion() < Build.VERSION_CODES.HONEYCOMB) {  
		  screenSize.x = display.getWidth();  
		  screenSize.y = display.getHeight();  
		} else {  
		  display.getMetrics(dm);  
		  screenSize.x = dm.widthPixels;  
		  screenSize.y = dm.heightPixels;  
		} 

	}
	
	/**
	 * Scales to a square set by the screen's larger side. For example, 1280 gives 1280/15 = 85
	 * pixels; 800 gives 800/9 = 88 with exactly three children and 800/7 = 114 otherwise. The
	 * input must be a BitmapDrawable because of the cast.
	 */
	public Drawable scaleThisDrawable(Drawable aImg) {
		findScreenSize();
		int largerDim = 0;
		Bitmap bg;

		if ( screenSize.x > screenSize.y ) 
			largerDim = screenSize.x;
		else 
			largerDim = screenSize.y;
		
		if ( largerDim > 854 ) {
			// Need to scale this up (or down as the case may be)
			bg = ((BitmapDrawable)aImg).getBitmap();
			bg = Bitmap.createScaledBitmap(bg, largerDim/15, largerDim/15, true);
		}
		else { 
			if ( numChildren == 3 ) {
				bg = ((BitmapDrawable)aImg).getBitmap();
				bg = Bitmap.createScaledBitmap(bg, largerDim/9, largerDim/9, true);
			}
			else {
				bg = ((BitmapDrawable)aImg).getBitmap();
				bg = Bitmap.createScaledBitmap(bg, largerDim/7, largerDim/7, true);
			}
		}
		return(new BitmapDrawable(mContext.getResources(), bg));		

	}
}

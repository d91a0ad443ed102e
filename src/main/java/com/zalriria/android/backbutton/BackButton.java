/*
 * Builds a square back button in the bottom-right corner whose face is a three-state bitmap
 * selector, and forwards its clicks to a BackButtonDelegate. Each constructor passes an activity
 * to createBackButton, which sizes the button from the screen. An apply overload then creates the
 * button once through newButton and attaches it either to a given layout (recorded in mBase) or
 * over the activity's content view (recorded in mViewBase). release later detaches it from
 * whichever holder was recorded and recycles the decoded bitmaps. The size fields and the bitmap
 * array are static, so all instances share them.
 */
package com.zalriria.android.backbutton;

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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalriria.android.activities.PhotoActivity;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.dialogs.AlertDialogFragment;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.gallery.GalleryActivity;
import com.zalriria.android.monsters.kidbook.KidbookActivity;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.search.SearchActivity;
import com.zalriria.android.monsters.video.VideoActivity;
import com.zalriria.android.monsters.vimeo.VimeoActivity;
import com.zalriria.android.monsters.web.WebActivity;
import com.zalriria.android.monsters.youtube.YouTubeActivity;

import org.apache.commons.lang.ClassUtils;

public class BackButton
{	
	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());

	/**
	 * Static, so it holds the down, off and over bitmaps from the most recent newButton call of
	 * any instance; release, protectBitmaps and unprotectBitmaps act on these entries, which stay
	 * null until a button is built.
	 */
	static Bitmap[] mBitmaps = new Bitmap[3];
	
	BackButtonDelegate mDelegate = null;
	public ViewGroup mBase = null;
	View mViewBase = null;
	
	/**
	 * Public static defaults; every constructor overwrites both through createBackButton, so the
	 * last instance created sets the size that later apply calls use.
	 */
	static public int mWidth  = 50;
	static public int mHeight = 50;
	
	Drawable  mArrowDrawable = null;
    Context	  mContext = null;
    public Button	mButton = null;
    Display	  display =null;
    int		  screenWidth;
    	
	public BackButton(PlaygroundActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public BackButton(AlertDialogFragment aContext)
	{
		// The fragment's context is later cast to Activity, so it must be one.
		createBackButton(aContext.mContext);
	}
	
	public BackButton(GalleryActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public BackButton(PhotoActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public BackButton(KidbookActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public BackButton(WebActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public BackButton(VideoActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public BackButton(YouTubeActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public BackButton(VimeoActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public BackButton(SearchActivity aContext)
	{
		createBackButton(aContext);
	}
	
	public void createBackButton(Context aContext)
	{
		mContext = aContext;
		// A context that is not an Activity fails this cast with ClassCastException.
		Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		new SDKConfig(mContext);
		
		Point size = new Point();
		// Display.getSize exists only from API 13, so older devices read width and height
		// separately.
		if (SDKConfig.sdkVersion() < android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		else
		{
			display.getSize(size);
		}
		
		// Button size follows the longer screen side
		int dimension = size.x>size.y?size.x:size.y;
		// Example: a 1280x800 screen gives 1280/3 = 426, then (int)(426*0.22) = 93, plus 10 makes
		// a 103-pixel square, and the result is the same in either orientation.
		mWidth = (dimension/3);
		mWidth = (int)(mWidth*.22)+10;
		mHeight = mWidth;
	}
	
	public void setContext(PlaygroundActivity aContext)
	{
		mContext = aContext;
	}
	
	public void setDelegate(BackButtonDelegate aDelegate)
	{
		mDelegate = aDelegate;
	}
	
	/**
	 * Overrides the shared static size, which takes effect on the next apply call rather than on a
	 * button already laid out.
	 */
	public void setSize(int aWidth, int aHeight)
	{
		mWidth = aWidth;
		mHeight= aHeight;
	}
	
	public void release()
	{
		// A button placed in a layout is removed from that layout, while one added through
		// addContentView is searched for among the children of android.R.id.content.
		if (mBase != null)
		{
			mBase.removeView(mButton);
			mBase = null;
		}
		if (mViewBase != null)
		{
			ViewGroup rootView = (ViewGroup)((Activity)mContext).findViewById(android.R.id.content);
	        for (int i = 0; i < rootView.getChildCount(); i++)
	        {
	            if (rootView.getChildAt(i) == mButton)
	            {
	                rootView.removeView(mButton);
	                mButton = null;
	                mBase = null;
	            }
	        }
		}
		
		// Recycles the shared static bitmaps through BitmapManager, whichever instance decoded
		// them.
		for (Bitmap b : mBitmaps)
		{
			if (b != null)
			{
				BitmapManager.recycleBitmap(b);
			}
		}
	}
	
	public void remove()
	{
		// Detaches without clearing mBase or mButton, so a later apply can reattach the same
		// button.
		if (mBase != null)
		{
			mBase.removeView(mButton);
		}
	}
	
    public void apply(LinearLayout base)
    {
    	// The button is built once and reused, so repeated apply calls move it instead of creating
    	// another.
    	if (mButton == null)
		{
    		mButton = newButton();
		}
		mBase = base;
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the button a share of the layout's spare space along its orientation; the
		// margins keep it 20 px from the right and 5 px from the bottom.
		layoutParams.weight=1;
		layoutParams.gravity=Gravity.BOTTOM;
		layoutParams.height = mHeight;
		layoutParams.width = mWidth;
		layoutParams.setMargins(0, 0, 20, 5);
		mButton.setLayoutParams(layoutParams);
		
		// A view can have only one parent and addView throws otherwise, so any previous parent
		// releases the button first.
		if (mButton.getParent() != null)
		{
			((ViewGroup)mButton.getParent()).removeView(mButton);
		}
		
		base.addView(mButton);
    }
    
    public void apply(FrameLayout base)
    {
    	if (mButton == null)
		{
    		mButton = newButton();
		}
		mBase = base;

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																			 FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity=Gravity.BOTTOM|Gravity.RIGHT;
		layoutParams.height = mHeight;
		layoutParams.width = mWidth;
		layoutParams.setMargins(0, 0, 20, 5);
		mButton.setLayoutParams(layoutParams);
		
		if (mButton.getParent() != null)
		{
			((ViewGroup)mButton.getParent()).removeView(mButton);
		}
		
		base.addView(mButton);
    }
    
    public void apply(RelativeLayout base)
    {
    	apply(base,20,5);
    }
    
    /**
     * paddingTop is passed as the bottom margin and spacerBottom as the top one, so with the
     * defaults the button sits 20 px from the right edge and 5 px above the bottom.
     */
    public void apply(RelativeLayout base, int paddingRight, int paddingTop)
    {
    	if (mButton == null)
    	{
    		mButton = newButton();
    	}
    	mBase = base;
    	int spacerBottom = 0;
        
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		layoutParams.height = mHeight;
		layoutParams.width = mWidth;
		layoutParams.setMargins(0, spacerBottom, paddingRight, paddingTop);
		mButton.setLayoutParams(layoutParams);
		
		if (mButton.getParent() != null)
		{
			((ViewGroup)mButton.getParent()).removeView(mButton);
		}
		
		base.addView(mButton);
    }
    
    /**
     * The button is not put inside the WebView but layered over the activity's content through
     * addContentView, and mViewBase tells release to search the content root.
     */
    public void apply(WebView base)
    {
    	base.getLayoutParams();
    	
    	if (mButton == null)
		{
    		mButton = newButton();
		}
		mViewBase = base;
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																			 FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity=Gravity.BOTTOM|Gravity.RIGHT;
		layoutParams.height = mHeight;
		layoutParams.width = mWidth;
		layoutParams.setMargins(0, 0, 20, 5);
		mButton.setLayoutParams(layoutParams);
		
		if (mButton.getParent() != null)
		{
			((ViewGroup)mButton.getParent()).removeView(mButton);
		}
		
		((Activity)mContext).addContentView(mButton, layoutParams);
    }
    
    /**
     * Uses the same overlay approach as the WebView overload, anchored to the bottom-right of the
     * content area.
     */
    public void apply(VideoView base)
    {
    	base.getLayoutParams();
    	
    	if (mButton == null)
		{
    		mButton = newButton();
		}
		mViewBase = base;
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																			 FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity=Gravity.BOTTOM|Gravity.RIGHT;
		layoutParams.height = mHeight;
		layoutParams.width = mWidth;
		layoutParams.setMargins(0, 0, 20, 5);
		mButton.setLayoutParams(layoutParams);
		
		if (mButton.getParent() != null)
		{
			((ViewGroup)mButton.getParent()).removeView(mButton);
		}
		
		((Activity)mContext).addContentView(mButton, layoutParams);
    }
    
    /**
     * These entries are null until newButton has run.
     */
    public void protectBitmaps()
    {
    	BitmapManager.protectBitmap( mBitmaps[0]);
    	BitmapManager.protectBitmap( mBitmaps[1]);
    	BitmapManager.protectBitmap( mBitmaps[2]);
    }
    
    public void unprotectBitmaps()
    {
    	BitmapManager.unProtectBitmap( mBitmaps[0]);
    	BitmapManager.unProtectBitmap( mBitmaps[1]);
    	BitmapManager.unProtectBitmap( mBitmaps[2]);
    }
    
    private Button newButton()
    {
    	// Assigns the field as well as returning it, and callers store the same reference again.
    	mButton = new Button(mContext);

    	try
    	{
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inScaled=true;
    		options.inSampleSize = 2;
    		options.inPurgeable=true;
    		mBitmaps[0] = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.symbol_back_down);
    		// Each decoded bitmap is registered with BitmapManager under a fixed label for its
    		// slot.
    		BitmapManager.registerBitmap("BackButton - 0", mBitmaps[0], false);
    		mBitmaps[1] = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.symbol_back_off);
    		BitmapManager.registerBitmap("BackButton - 1", mBitmaps[1], false);
    		mBitmaps[2] = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.symbol_back_over);
    		BitmapManager.registerBitmap("BackButton - 2", mBitmaps[2], false);

    		StateListDrawable slb = new StateListDrawable();

    		int not_pressed = android.R.attr.state_enabled;
    		int focused = android.R.attr.state_focused;
    		int pressed = android.R.attr.state_pressed;

    		// StateListDrawable uses the first entry whose states match, so pressed is checked
    		// before focused, and the last entry (enabled and, through the negative id, not
    		// pressed) is the resting look.
    		slb.addState(new int[] {pressed}, new BitmapDrawable(mContext.getResources(), mBitmaps[0]));
    		slb.addState(new int[] {focused}, new BitmapDrawable(mContext.getResources(), mBitmaps[2]));
    		slb.addState(new int[] {not_pressed, -pressed}, new BitmapDrawable(mContext.getResources(),mBitmaps[1]));

    		mButton.setBackgroundDrawable(slb);
    	}
		catch (Exception ex)
		{
			// After a failure the button is still returned, without a background but with its
			// click listener.
			Log.e(TAG, "OUT OF MEMORY EXCEPTION IN BACK BUTTON [" + ex + "]");
		}
		catch (OutOfMemoryError ex)
		{
			Log.e(TAG, "OUT OF MEMORY ERROR IN BACK BUTTON!!! [" + ex + "]");
		}
		
    	
    	mButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // The delegate is read at click time, so setDelegate
                                            // may be called after apply; with no delegate a click
                                            // does nothing.
                                            if (mDelegate != null)
                                            {
                                                mDelegate.onBackButton();
                                            }

                                        }
                                    });
    	
    	return mButton;
    }
}

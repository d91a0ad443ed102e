/*
 * Builds and drives a full-screen loading view for one of four activity types: a logo, two
 * horizontal progress bars, a version label, a details label, and a white rounded message box with
 * three optional status lines beneath its text. Each constructor records one activity and its
 * preferences, then calls init, which sizes everything from that activity's screen dimensions and
 * density and assembles the view tree under mLoadingLayout. Callers then update the screen through
 * message, setMessage, the extra setters and the second-bar methods. unBind releases the bitmaps
 * and drops the layout.
 */
package com.zalriria.android.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.zalriria.SDKConfig;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zalriria.android.activities.PhotoActivity;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.server.ServerSessionActivity;
import com.zalriria.android.monsters.vimeo.VimeoActivity;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.misc.StatusBarManager;

import org.apache.commons.lang.ClassUtils;

public class LoadingScreen {
	/**
	 * Log tag built from the runtime class's short name, so a subclass logs under its own name.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	//Loading Screen parts
	public final int barHeight = 10;
	public final int marginOnEachSideOfBar = 60;
	public final int marginOnBottomOfBar = 50;
	/**
	 * Filled by init as a third of the screen width and a quarter of its height, for example 426
	 * by 200 on a 1280 by 800 screen; zero until then.
	 */
	public int messageBoxWidth = 0;
	public int messageBoxHeight = 0;
	public int marginBetweenBarAndBox = 50;
	public int extraWidth = 100;
	public int extraHeight = 50;
	
	/**
	 * Only one of these four activity fields is set by the constructor that ran, and init and
	 * setMessage choose their branch by testing them in a fixed order.
	 */
	PlaygroundActivity mPlaygroundContext = null;
	ServerSessionActivity mServerContext = null;
	VimeoActivity mVimeoContext = null;
	PhotoActivity mPhotoContext = null;
	Preferences mPrefs = null;
	private RelativeLayout mLoadingLayout = null;
	private ProgressBar mProgBar1 = null;
	private ProgressBar mProgBar2 = null;
	private TextView mVersion = null;
	TextView mDetails = null;
	TextView mMessage = null;
	TextView mProgExtra = null;
	TextView mErrExtra = null;
	TextView mItemExtra = null;
	Message mMessageContainer = null;
	ScreenDimensions mScreenDimensions = null;
	/**
	 * Density in dpi, compared against the DisplayMetrics density constants in messageTextSize and
	 * logoTopMargin.
	 */
	int mScreenDensity = 0;
	Bitmap mBackgroundBitmap = null;
	Bitmap mLogoBitmap = null;
	/**
	 * Prefix that names the registered logo bitmap, for example Photo_LoadingBackgroundLogo; each
	 * constructor replaces the default.
	 */
	String pfx = "UNK";
	
	//Loading Bitmap Screen Creation
	public LoadingScreen(PhotoActivity aContext) {
		// Each constructor sets its context field and prefix before init, because init picks its
		// branch from which field is non-null and uses pfx.
		mPhotoContext = aContext;
		mPrefs = mPhotoContext.mPrefs;
		pfx = "Photo";
		init();
	}
	public LoadingScreen(PlaygroundActivity aContext) {
		mPlaygroundContext = aContext;
		mPrefs = mPlaygroundContext.mPrefs;
		pfx = "Playgrnd";
		init();
	}	
	public LoadingScreen(ServerSessionActivity aContext) {
		mServerContext = aContext;
		mPrefs = mServerContext.mPrefs;
		pfx = "Server";
		init();
	}
	public LoadingScreen(VimeoActivity aContext) {
		mVimeoContext = aContext;
		mPrefs = mVimeoContext.mPrefs;
		pfx = "Vimeo";
		init();
	}	
	
	/**
	 * If no activity field is set, it logs and returns early, leaving every view and the layout
	 * null.
	 */
	public void init(){
		Context mContext = null;

		if(mPlaygroundContext != null) {
			// The playground activity already holds its dimensions and density, so they are
			// reused; the other three branches build a ScreenDimensions and read densityDpi from
			// the default display.
			mScreenDimensions = mPlaygroundContext.mScreenDimensions;
			messageBoxWidth = (ScreenDimensions.mScreenWidth / 3);
			messageBoxHeight = (ScreenDimensions.mScreenHeight / 4);
			mContext = mPlaygroundContext;
			mScreenDensity = mPlaygroundContext.mScreenDensity;
		}
		else if(mServerContext != null) {
			mScreenDimensions = new ScreenDimensions(mServerContext);
			messageBoxWidth = (ScreenDimensions.mScreenWidth / 3);
			messageBoxHeight = (ScreenDimensions.mScreenHeight / 4);
			mContext = mServerContext;
			DisplayMetrics outMetrics = new DisplayMetrics();
			mServerContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			mScreenDensity = outMetrics.densityDpi;
		}
		else if(mVimeoContext != null) {
			mScreenDimensions = new ScreenDimensions(mVimeoContext);
			messageBoxWidth = (ScreenDimensions.mScreenWidth / 3);
			messageBoxHeight = (ScreenDimensions.mScreenHeight / 4);
			mContext = mVimeoContext;
			DisplayMetrics outMetrics = new DisplayMetrics();
			mVimeoContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			mScreenDensity = outMetrics.densityDpi;
		}	
		else if(mPhotoContext != null) {
			mScreenDimensions = new ScreenDimensions(mPhotoContext);
			messageBoxWidth = (ScreenDimensions.mScreenWidth / 3);
			messageBoxHeight = (ScreenDimensions.mScreenHeight / 4);
			mContext = mPhotoContext;
			DisplayMetrics outMetrics = new DisplayMetrics();
			mPhotoContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			mScreenDensity = outMetrics.densityDpi;
		}		
		else {
			Log.e(TAG, "Context cannot be null!");
			return;
		}		
		
		// The activity is cast to Activity for StatusBarManager, which holds for all four context
		// types since each one supplies getWindowManager.
		SDKConfig sdk = new SDKConfig(mContext);
		StatusBarManager sb = new StatusBarManager((Activity) mContext);
		sb.disable();
		
		//Create the Bitmap Options
		BitmapFactory.Options opts = new BitmapFactory.Options();
		//scale this on the ratio
		opts.inScaled = true;
		// A sample size of 2 decodes the logo at half its width and height, a quarter of the
		// pixels.
		opts.inPurgeable = true;
		opts.inSampleSize = 2;
		
		//Parent
		setLoadingLayout(new RelativeLayout(mContext));
		
		//Logo
		//Place a logo
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, mScreenDimensions.mScreenHeight / 2);
		// The logo's box is half the screen height tall, and that same height feeds logoTopMargin,
		// so a 600-pixel-tall screen gives a 300-pixel box and usually a 75-pixel top margin.
		ImageView logo = new ImageView(mContext);
		mLogoBitmap = BitmapFactory.decodeResource (
				mContext.getResources(), R.drawable.logo_with_r, opts);
		// The bitmap is registered and protected here so that unBind can call unProtectBitmap and
		// recycleBitmap for it.
		BitmapManager.registerBitmap(pfx + "_LoadingBackgroundLogo", mLogoBitmap);
		BitmapManager.protectBitmap(mLogoBitmap);
		logo.setImageBitmap(mLogoBitmap);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		param.topMargin = logoTopMargin(mScreenDimensions.mScreenHeight / 2);
		logo.setLayoutParams(param);		
		getLoadingLayout().addView(logo);			
		
 		// The bar leaves marginOnEachSideOfBar on both sides, for example 1280 - 120 = 1160
 		// pixels.
 		int barWidth = mScreenDimensions.mScreenWidth - (marginOnEachSideOfBar*2);
 		
		//Add a progress bar for ALL screens
 		LayoutParams param1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Bottom-aligned and 60 pixels high, with padding that keeps the drawn bar 60 pixels in
		// from each side and 50 above the bottom edge.
		param1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		param1.height = 60;
		mProgBar1 = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgBar1.setHorizontalScrollBarEnabled(true);
		mProgBar1.setMinimumHeight(barHeight);
		mProgBar1.setMinimumWidth(barWidth);
		mProgBar1.setProgress(0);
		mProgBar1.setPadding(marginOnEachSideOfBar, 0, marginOnEachSideOfBar, marginOnBottomOfBar);		
		mProgBar1.setLayoutParams(param1);
		getLoadingLayout().addView(mProgBar1);
		
		//Add a second progress bar to reflect a second stage rendering concept
 		mProgBar2 = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		// Both bars share param1, so they occupy the same spot and only the visibility switches
		// between them. setTop is only called above SDK 10, the first level that has it.
		mProgBar2.setHorizontalScrollBarEnabled(true);
		if(SDKConfig.sdkVersion() > 10) {
			mProgBar2.setTop(100);
		}
		mProgBar2.setMinimumHeight(barHeight);
		mProgBar2.setMinimumWidth(barWidth);
		mProgBar2.setProgress(0);
		mProgBar2.setPadding(marginOnEachSideOfBar, 0, marginOnEachSideOfBar, marginOnBottomOfBar);		
		mProgBar2.setLayoutParams(param1);
		getLoadingLayout().addView(mProgBar2);		

		// Both bars start hidden and appear only through resetProgressBar2 or
		// incrementSecondProgress.
		mProgBar1.setVisibility(View.INVISIBLE);
		mProgBar2.setVisibility(View.INVISIBLE);		
		
		if (mPlaygroundContext != null) {
			// Reports 20 to the owning activity's own progress; the Vimeo and photo activities get
			// no report.
			mPlaygroundContext.updateProgress(20);
		} else if (mServerContext != null) {
			mServerContext.updateProgress(20);
		}
		
		//Version
 		LayoutParams param2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The version label sits 10 pixels above the bottom edge and reads versionName followed by
		// versionCode in parentheses.
		param2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param2.addRule(RelativeLayout.CENTER_HORIZONTAL);		
		param2.setMargins(0, 0, 0, 10);
		mVersion = new TextView(mContext);
		mVersion.setTextSize(messageTextSize());
		mVersion.setBackgroundColor(Color.TRANSPARENT);
		mVersion.setTextColor(Color.BLACK);
		mVersion.setLayoutParams(param2);
		getLoadingLayout().addView(mVersion);
		mVersion.setText(mPrefs.versionName() + " (" + mPrefs.versionCode() + ")");
		
		//long details
 		LayoutParams param3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The details label sits at the bottom left, inset 65 and 63 pixels so that it lines up
		// with the padded progress bar; it holds the counters that the second-bar methods write.
		param3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);		
		param3.setMargins(65, 0, 0, 63);
		mDetails = new TextView(mContext);
		mDetails.setTextSize(messageTextSize());
		mDetails.setBackgroundColor(Color.TRANSPARENT);
		mDetails.setTextColor(Color.BLACK);
		mDetails.setLayoutParams(param3);
		getLoadingLayout().addView(mDetails);
		mDetails.setText("DET");

		//Rounded Corner
		RelativeLayout messageLayout = new RelativeLayout(mContext);
 		// The box is lifted marginBetweenBarAndBox + 60 = 110 pixels off the bottom so it clears
 		// the bars.
 		LayoutParams param4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		param4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);		
		param4.setMargins(0, 0, 0, marginBetweenBarAndBox + 60);
		messageLayout.setLayoutParams(param4);
		Rect rect = new Rect(0,0,messageBoxWidth, messageBoxHeight);
		RectF rectF = new RectF(rect);
		float outerRadii[] = new float[8];
	    // Radius 20 for each corner, given as x and y pairs for the four corners.
	    outerRadii[0] = 20;
	    outerRadii[1] = 20;
	    outerRadii[2] = 20;
	    outerRadii[3] = 20;
	    outerRadii[4] = 20;
	    outerRadii[5] = 20;
	    outerRadii[6] = 20;
	    outerRadii[7] = 20;		
		// The inset rectangle is as large as the box, so the shape is drawn as one white rounded
		// rectangle of messageBoxWidth by messageBoxHeight.
		RoundRectShape rs = new RoundRectShape(outerRadii, rectF, 
				new float[] { 20, 20, 20, 20, 20, 20, 20, 20 });	
		ShapeDrawable background = new ShapeDrawable(rs);	
		background.getPaint().setColor(Color.WHITE);
		messageLayout.setBackgroundDrawable(background);	
				
		//Message
 		mMessage = new TextView(mContext);
		// The drawable set on the next line is replaced by the transparent color after it, so the
		// white background comes from messageLayout.
		mMessage.setTextSize(messageTextSize());
		mMessage.setBackgroundDrawable(background);
		mMessage.setBackgroundColor(Color.TRANSPARENT);
		mMessage.setTextColor(Color.BLACK);
		mMessage.setPadding(20, 20, 20, 20);
		mMessage.setWidth(messageBoxWidth);
		mMessage.setHeight(messageBoxHeight);
		// Id 1 is the anchor that the BELOW and ALIGN rules of the three status lines refer to.
		mMessage.setId(1);		
		messageLayout.addView(mMessage);

		//Progress
 		LayoutParams param6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The progress and error lines share these params and sit in the same place under the
		// message's right edge; setProgExtra and setErrExtra each hide the other, so at most one
		// is shown.
		param6.addRule(RelativeLayout.BELOW, 1);		
		param6.addRule(RelativeLayout.ALIGN_RIGHT, 1);		
		param6.setMargins(0, 0, 10, 10);
		mProgExtra = new TextView(mContext);
		mProgExtra.setTextSize(messageTextSize());
		mProgExtra.setBackgroundColor(Color.TRANSPARENT);
		mProgExtra.setTextColor(Color.YELLOW);
		mProgExtra.setVisibility(View.GONE);		
		mProgExtra.setLayoutParams(param6);
		messageLayout.addView(mProgExtra);		

		//Error
		mErrExtra = new TextView(mContext);
		mErrExtra.setTextSize(messageTextSize());
		mErrExtra.setBackgroundColor(Color.TRANSPARENT);
		mErrExtra.setTextColor(Color.RED);
		mErrExtra.setVisibility(View.GONE);		
		mErrExtra.setLayoutParams(param6);
		messageLayout.addView(mErrExtra);			

		//Item Specific
 		LayoutParams param8 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The item line sits under the message's left edge, so it can be shown at the same time as
		// the progress or error line.
		param8.addRule(RelativeLayout.BELOW, 1);		
		param8.addRule(RelativeLayout.ALIGN_LEFT, 1);		
		param8.setMargins(10, 0, 0, 10);
		mItemExtra = new TextView(mContext);
		mItemExtra.setTextSize(messageTextSize());
		mItemExtra.setBackgroundColor(Color.TRANSPARENT);
		mItemExtra.setTextColor(Color.GREEN);
		mItemExtra.setVisibility(View.GONE);		
		mItemExtra.setLayoutParams(param8);
		messageLayout.addView(mItemExtra);		
		
		//add message to loading screen
		getLoadingLayout().addView(messageLayout);
	}

	//Display-Specific Logic
	public TextView details() {
		// Accessors return the live views, so callers can style them directly.
		return mDetails;
	}
	public TextView message() {
		return mMessage;
	}
	public void details(String det){
		if(mDetails!=null){
			mDetails.setText(det);
		}
	}	
	public void message(CharSequence msg){
		if(mMessage!=null){
			mMessage.setText(msg);
		}
	}	
	/**
	 * Looks up the string resource in the playground, server or Vimeo activity, in that order; if
	 * none of those is set, it logs and leaves the screen unchanged. The text is split by Message,
	 * and a status part, if present, goes to the matching extra line.
	 */
	public void setMessage(int messageId) {
		if(mPlaygroundContext != null) {
			mMessageContainer = new Message(mPlaygroundContext.getString(messageId));
		}
		else if(mServerContext != null) {
			mMessageContainer = new Message(mServerContext.getString(messageId));
		}
		else if(mVimeoContext != null) {
			mMessageContainer = new Message(mVimeoContext.getString(messageId));
		}
		else{
			Log.e(TAG, "Can't identify Context");
			return;
		}

		message(mMessageContainer.msg);
		if (mMessageContainer.progStat != null) {
			setProgExtra(mMessageContainer.progStat);
		}
		if (mMessageContainer.errStat != null) {
			setErrExtra(mMessageContainer.errStat);
		}
	}
	/**
	 * Checks only mProgExtra, since init creates mProgExtra and mErrExtra together.
	 */
	public void setProgExtra(String msg){
		if (mProgExtra != null) {
			mProgExtra.setText(msg);
			mProgExtra.setVisibility(View.VISIBLE);
			mErrExtra.setVisibility(View.GONE);
		}
	}
	public void setErrExtra(String msg){
		if (mErrExtra != null) {
			mErrExtra.setText(msg);
			mErrExtra.setVisibility(View.VISIBLE);
			mProgExtra.setVisibility(View.GONE);
		}
	}
	public void setItemExtra(String msg){
		if (mItemExtra != null) {
			mItemExtra.setText(msg);
			mItemExtra.setVisibility(View.VISIBLE);
		}
	}	
	
	/**
	 * Switches the display to the second bar, resets it to 0 of 100, and shows "[ 0/ ? ]" because
	 * the real total is not known yet. Since this sets the maximum to 100, setProgBar2Max must be
	 * called afterwards to take effect.
	 */
	public void resetProgressBar2(){
		mProgBar1.setVisibility(View.INVISIBLE);
		mProgBar2.setVisibility(View.VISIBLE);
		mProgBar2.setMax(100);
		mProgBar2.setProgress(0);		
		mDetails.setText("[ " + mProgBar2.getProgress() + "/ ? ]");
	}	
	
	/**
	 * Each call adds one step, shows the bar and refreshes the counter; after setProgBar2Max(40)
	 * and three calls the details read "[ 3/40 ]".
	 */
	public void incrementSecondProgress(){
		if (mProgBar2 != null) {
			mProgBar2.incrementProgressBy(1);
			mProgBar2.setVisibility(View.VISIBLE);
			details("[ " + mProgBar2.getProgress() + "/" + mProgBar2.getMax() + " ]");
			invalidate();		
			}
	}
	
	public void setProgBar2Max(int val){
		if (mProgBar2 != null) {
			mProgBar2.setMax(val);			
		}	
	}
	
	/**
	 * Does nothing once unBind has cleared the layout.
	 */
	public void invalidate(){
		if(getLoadingLayout() != null){
			getLoadingLayout().invalidate();		
		}
	}
	public RelativeLayout loadingLayout() {
		return getLoadingLayout();
	}
	public void loadingLayout(RelativeLayout rel) {
		setLoadingLayout(rel);
	}
	/**
	 * Clears the layout even if releasing the bitmaps throws, so a second call does nothing. Each
	 * bitmap is unprotected before it is recycled, mirroring the registration in init.
	 */
	public void unBind() {
		if (getLoadingLayout() != null) {
			try {
				Log.d(TAG, "  *** Layout is non-null, attemping to release");
				//Clean-up
				BitmapManager.unProtectBitmap(mBackgroundBitmap);
				BitmapManager.recycleBitmap(mBackgroundBitmap);
				BitmapManager.unProtectBitmap(mLogoBitmap);
				BitmapManager.recycleBitmap(mLogoBitmap);
				System.gc();
			} catch (Exception e) {
				Log.e(TAG, "Unable to unbind LoadingScreen [" + e + "]");
			}
			setLoadingLayout(null);
		}
	}
	public ProgressBar getProgBar1() {
		return mProgBar1;
	}
	public void setProgBar1(ProgressBar mProgBar1) {
		this.mProgBar1 = mProgBar1;
	}
	public ProgressBar getProgBar2() {
		return mProgBar2;
	}
	public void setProgBar2(ProgressBar mProgBar2) {
		this.mProgBar2 = mProgBar2;
	}
	public RelativeLayout getLoadingLayout() {
		return mLoadingLayout;
	}
	
	public void setLoadingLayout(RelativeLayout mLoadingLayout) {
		this.mLoadingLayout = mLoadingLayout;
	}

	/**
	 * Splits a resource string into display text and an optional status suffix, which begins at
	 * the first "(p:" for progress or "(e:" for errors; the progress marker is checked first.
	 */
	private class Message {
		String msg = null;
		String progStat = null;
		String errStat = null;
		
		/**
		 * For example "Loading maps (p: 3/5)" gives msg "Loading maps " and progStat "(p: 3/5)". A
		 * null string leaves all three fields null, and a string with no marker becomes msg
		 * unchanged.
		 */
		public Message(String raw) {
			if(raw != null) {
				if(raw.contains("(p:")) {
					msg = raw.substring(0,raw.indexOf("(p:"));
					progStat = raw.substring(raw.indexOf("(p:"));
				}
				else if(raw.contains("(e:")) {
					msg = raw.substring(0,raw.indexOf("(e:"));
					errStat = raw.substring(raw.indexOf("(e:"));			
				}
				else {
					msg = raw;
				}
			}
		}
	}
	
	/**
	 * Returns 25 when dimensions are unknown, 15 for widths below 1024, 20 for widths of 1280 and
	 * up at extra-high density, and 25 otherwise.
	 */
	private  int messageTextSize() {
		int ret =  25;
		if (mScreenDimensions != null) {
			if (mScreenDimensions.mScreenWidth >= 1280) {
				switch (mScreenDensity) {
				case DisplayMetrics.DENSITY_HIGH:
					ret = 25;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					ret = 25;
					break;
				case DisplayMetrics.DENSITY_LOW:
					ret = 25;
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					ret = 20;
					break;
				default:
					ret = 25;
					break;
				}
			} else if (mScreenDimensions.mScreenWidth >= 1024) {
				switch (mScreenDensity) {
				case DisplayMetrics.DENSITY_HIGH:
					ret = 25;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					ret = 25;
					break;
				case DisplayMetrics.DENSITY_LOW:
					ret = 25;
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					ret = 25;
					break;
				default:
					ret = 25;
					break;
				}
			} else {
				switch (mScreenDensity) {
				case DisplayMetrics.DENSITY_HIGH:
					ret = 15;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					ret = 15;
					break;
				case DisplayMetrics.DENSITY_LOW:
					ret = 15;
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					ret = 15;
					break;
				default:
					ret = 15;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Defaults to a quarter of the logo height; widths from 850 up to 1023 at low, medium or high
	 * density use an eighth instead, so a 300-pixel logo gets 37 rather than 75.
	 */
	private  int logoTopMargin(int logoHeight) {
		int ret =  logoHeight/4;
		if (mScreenDimensions != null) {
			if (mScreenDimensions.mScreenWidth < 1024 && mScreenDimensions.mScreenWidth >= 850) {
				switch (mScreenDensity) {
				case DisplayMetrics.DENSITY_HIGH:
					ret = logoHeight/8;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					ret = logoHeight/8;
					break;
				case DisplayMetrics.DENSITY_LOW:
					ret = logoHeight/8;
					break;
				default:
					break;
				}
			} 
		}
		return ret;
	}
	

	public TextView getVersion() {
		return mVersion;
	}
	public void setVersion(TextView mVersion) {
		this.mVersion = mVersion;
	}

}

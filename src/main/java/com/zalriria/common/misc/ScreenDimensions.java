/*
 * Reads the size of the given Activity's default display into two static fields, overwritten by
 * each new instance: the smaller side goes in mScreenHeight and the larger in mScreenWidth.
 */
package com.zalriria.common.misc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.zalriria.SDKConfig;
import android.view.Display;

import org.apache.commons.lang.ClassUtils;

public class ScreenDimensions {

	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());

	//  =======================================
	//  	Private
	//  =======================================
	private Context mContext;
	
	//  =======================================
	//  	Public
	//  =======================================
	public static int mScreenHeight;
	public static int mScreenWidth;

	public ScreenDimensions(Context aContext) {
		mContext = aContext;

		// The context must be an Activity, or this cast throws.
		Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay(); 
		new SDKConfig(mContext);
		Point size = new Point();
		  if(SDKConfig.sdkVersion()>12)
		  {
			  display.getSize(size);  
		  } 
		  else
		  {
		    	size.x = display.getWidth(); // deprecated
		    	size.y = display.getHeight(); // deprecated
		  }
		// Sorting the sides makes both values landscape-based whatever the rotation, so a
		// 1080x1920 portrait display gives height 1080 and width 1920.
		mScreenHeight = (size.x<size.y) ? size.x : size.y; 
		mScreenWidth = (size.x>size.y) ? size.x : size.y; 
	}    
}

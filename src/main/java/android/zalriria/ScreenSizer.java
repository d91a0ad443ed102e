/*
 * Measures the window manager's default display once, at construction, and exposes its width and
 * height in pixels. It first builds an SDKConfig, which resets the shared SDK level to the device
 * value. It then uses Display.getSize on level 13 and above, and the older getWidth/getHeight
 * below that. The context must be an Activity, because both branches cast it to reach the window
 * manager.
 */
package android.zalriria;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;

public class ScreenSizer {

	// --------------------------------------------------------------------
	// ----- Local Variables
	// --------------------------------------------------------------------
	Context mContext = null;
	
	// --------------------------------------------------------------------
	// ----- Objects
	// --------------------------------------------------------------------
	SDKConfig sdkConfig = null;
	
	// --------------------------------------------------------------------
	// ----- Variables
	// --------------------------------------------------------------------
	int windowWidth;
	int windowHeight;

	// --------------------------------------------------------------------
	// ----- Constructor
	// --------------------------------------------------------------------
	public ScreenSizer (Context aContext) {

		mContext = aContext;
		
		// Create the version object ...
		sdkConfig = new SDKConfig(mContext);
		
		// Check for the version of the SDK
		if (SDKConfig.sdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			
		    // Post-Honeycomb Sizing of the Window
			Point outSize = new Point();
			((Activity) (mContext)).getWindowManager().getDefaultDisplay().getSize(outSize);
			 
			// getSize reports the area available to the app, which can leave out system
			// decorations such as a navigation bar, so these values may be smaller than the
			// physical screen.
			windowWidth = outSize.x;
			windowHeight = outSize.y;
			
		} else {
			
			// Getting the Screen Width and Height pre-Honeycomb
			windowWidth = ((Activity) (mContext)).getWindowManager().getDefaultDisplay().getWidth();  // deprecated
			windowHeight = ((Activity) (mContext)).getWindowManager().getDefaultDisplay().getHeight();  // deprecated
		}
	}
	
	/**
	 * Width and height are fixed at construction and do not follow a later rotation or resize.
	 */
	public int width () {
		return windowWidth;
	}
	
	public int height () {
		return windowHeight;
	}

}

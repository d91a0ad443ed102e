package com.zalriria.android.bitmaps;

import android.graphics.Bitmap;
import android.zalriria.SDKConfig;

/*
 * BITMAPS     This class is used to size bitmaps in common ways
 */

public class BitmapSizer {
	
	public static long getSizeInBytes(Bitmap bitmap) {
		// On SDK 15 and later the platform reports the byte count directly.
		if (SDKConfig.sdkVersion() >= 15) {
			return bitmap.getByteCount();
		} 
		else {
			// Below that, row bytes times height: 400 bytes per row × 50 rows gives 20,000 bytes.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

}

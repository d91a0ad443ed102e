package com.zalriria.android.bitmaps;

import android.graphics.Bitmap;

/**
 * 
 * Object contains details about a single bitmap. 
 *
 */

public class BitmapVectorEntry {
	/**
	 * Bitmap object (reference) containing bitmap specific details
	 */
	public Bitmap bm = null;
	
	/**
	 * Name of bitmap for easy identification and access
	 */
	public String name = null;
	
};

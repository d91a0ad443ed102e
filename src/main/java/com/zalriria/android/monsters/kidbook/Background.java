/*
 * Holds one page background as a file path and decodes it into a Bitmap on request.
 */
package com.zalriria.android.monsters.kidbook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Background {
	private String background;
	
	/*
	 * Constructors
	 */
	public Background() {
		this.background = null;
	}
	public Background(String background) {
		this.background = background;
	}
	
	/*
	 * Getters & Setters
	 */
	public String getBackground() {
		return background;
	}
	public void setBackground(String background) {
		this.background = background;
	}
	public Bitmap getBackgroundBitmap() {
		Bitmap bm = null;
		// With no path set, returns null without touching the file system.
		if (background == null) {
			return bm;
		}
		File file = new File(background);
		// A missing file also yields null, and decodeFile returns null for data it cannot decode.
		if (file.exists()) {
			bm = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		return bm;
	}
}

package com.zalriria.android.monsters.gallery;

/**
 * this defines the methods we implement when the GalleryScreen calls us
 */

public interface GalleryScreenDelegate
{
	/**
	 * which is the 0-based button index; GalleryActivity stores which+1 as rating.
	 */
	public void onClick( int which );
}

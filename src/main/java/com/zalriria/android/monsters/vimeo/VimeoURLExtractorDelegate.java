/*
 * Callbacks through which the extractor reports cancellation, load progress and the extracted
 * video URL.
 */
package com.zalriria.android.monsters.vimeo;

public interface VimeoURLExtractorDelegate {
	public void onExtractorBackButton();

	/**
	 * The extractor sends progress scaled to at most UPDATE_PERCENT_LAUNCH_EXTRACTOR, not 0–100.
	 */
	public void updateBuffering(int progress);
	
	public void launchVideoPlayer( String newUrl );
	
}

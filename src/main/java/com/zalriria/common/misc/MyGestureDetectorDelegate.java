/*
 * Receives the four swipe directions detected by MyGestureDetector.
 */
package com.zalriria.common.misc;

import android.view.View;

public interface MyGestureDetectorDelegate {
	public void onShowPrevious(View view);
	public void onShowNext(View view);
	public void onShowUp(View view);
	public void onShowDown(View view);
}

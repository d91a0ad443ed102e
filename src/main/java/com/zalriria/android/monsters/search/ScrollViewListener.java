/*
 * Callback for scroll position changes and for scrolling that stops at a position.
 */
package com.zalriria.android.monsters.search;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);
	public void onScrollStopped(int pos); 
}

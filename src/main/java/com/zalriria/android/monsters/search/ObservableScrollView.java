/*
 * Each scroll change records the new x and pushes the stop check 100 ms further out. The check
 * then compares the current position with the recorded one. It either reports the stop or records
 * the position and polls again.
 */
package com.zalriria.android.monsters.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal strip that reports each scroll change to its ScrollViewListener, and reports
 * onScrollStopped with its own id once the scroll position has held still for a moment.
 */
public class ObservableScrollView extends HorizontalScrollView {
	private static final int STOP_CHECK_DELAY = 100;
	private ScrollViewListener scrollViewListener = null;
	/**
	 * Only read by the stop check, which runs after onScrollChanged has stored a real position.
	 */
	private int lastScrollX = -1;

	private final Runnable stopCheck = new Runnable() {
		@Override
		public void run() {
			if (getScrollX() == lastScrollX) {
				if (scrollViewListener != null) scrollViewListener.onScrollStopped(getId());
			} else {
				lastScrollX = getScrollX();
				postDelayed(this, STOP_CHECK_DELAY);
			}
		}
	};

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
		lastScrollX = x;
		// Dropping the pending check first keeps at most one queued, so a steady fling reports no
		// stop until it settles.
		removeCallbacks(stopCheck);
		postDelayed(stopCheck, STOP_CHECK_DELAY);
	}
}

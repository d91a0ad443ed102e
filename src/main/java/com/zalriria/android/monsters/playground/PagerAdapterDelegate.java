/*
 * Declares one no-argument callback telling implementers an update has finished.
 */
package com.zalriria.android.monsters.playground;

public interface PagerAdapterDelegate {
	public void onFinishUpdate();
}

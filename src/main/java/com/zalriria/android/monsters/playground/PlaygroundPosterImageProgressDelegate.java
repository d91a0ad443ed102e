/*
 * Declares one callback that receives an Item to count toward progress.
 */
package com.zalriria.android.monsters.playground;

import com.zalriria.common.item.Item;

public interface PlaygroundPosterImageProgressDelegate {
	public void incrementProgress(Item item);
}

package com.zalriria.common.item;

public interface ItemProgressDelegate  {

	/**
	 * Receives the item whose progress advanced; no count is passed.
	 */
	public void incrementProgress(Item job);

} // END CLASS DEFINITION ItemProgressDelegate

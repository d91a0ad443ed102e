package com.zalriria.common.item;

import android.graphics.drawable.Drawable;

public interface ItemDelegate  {

	/**
	 * Required Delegate Methods.  
	 */
	public void showMediaItem(Item job);

	/**
	 * Implementers must supply both callbacks; the interface gives no default.
	 */
	public void onDrawableRequest(Item item, Drawable entry);


} // END CLASS DEFINITION ItemDelegate

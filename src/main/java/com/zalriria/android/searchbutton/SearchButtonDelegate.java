/*
 * Callback that the search button's click listener calls when a delegate is set.
 */
package com.zalriria.android.searchbutton;

public interface SearchButtonDelegate {
	public void onSearchButton();
}

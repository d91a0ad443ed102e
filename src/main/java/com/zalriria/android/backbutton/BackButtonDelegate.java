/*
 * Callback that BackButton calls on each click of its button.
 */
package com.zalriria.android.backbutton;

public interface BackButtonDelegate
{
	public void onBackButton();
}

/*
 * Declares two no-argument callbacks, onCancel and onRegister, for implementers.
 */
package com.zalriria.android.welcome;

public interface WelcomeScreenDelegate {
	public void onCancel();
	public void onRegister();
}

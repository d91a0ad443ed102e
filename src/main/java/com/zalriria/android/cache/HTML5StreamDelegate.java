/*
 * Callbacks through which HTML5Stream reports fetch outcome, player start and buffering progress
 * to its owner.
 */
package com.zalriria.android.cache;

public interface HTML5StreamDelegate {
	public void onSuccess(String msg);
	public void onFailure(String msg);

	public void startPlayer();
	public void updateBuffering(int total);
	public void setTotalBytesExpected(int total);
}

/*
 * Listener for feed results and for bucket completion or failure.
 */
package com.zalriria.common.photo;

public interface PhotoBucketFetchDelegate {
	public void onSuccess(String aJson); 
	public void onFailure(String msg);
	
	public void onBucketComplete();
	public void onBucketFailed();
}

/*
 * Turns fling gestures into four directional callbacks on a delegate. onFling compares the start
 * and end points of a fling with a minimum distance and velocity, and then calls one of the show
 * methods. Each show method forwards to the matching delegate method when a delegate is set.
 */
package com.zalriria.common.misc;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.apache.commons.lang.ClassUtils;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MIN_DISTANCE = 30;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 50;

	private MyGestureDetectorDelegate mDelegate = null;
	private Context mContext = null;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
	private int count=0;

	private float[] x = new float[2];
	private float[] y = new float[2];


	/**
	 * The delegate must also be a Context, because of the cast below. Otherwise construction
	 * throws ClassCastException.
	 */
	public MyGestureDetector(MyGestureDetectorDelegate aDelegate)
	{
		mDelegate = aDelegate;
		mContext = (Context)aDelegate;
	}
	
	public void showNext(View v) {
		if(mDelegate != null) {
			mDelegate.onShowNext(v);
		}
	}
	public void showPrevious(View v) {
		if(mDelegate != null) {
			mDelegate.onShowPrevious(v);
		}
	}
	public void showUp(View v) {
		if(mDelegate != null) {
			mDelegate.onShowUp(v);
		}
	}
	public void showDown(View v) {
		if(mDelegate != null) {
			mDelegate.onShowDown(v);
		}
	}
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	// Horizontal checks run before vertical ones, and only the first match fires. For example,
    	// x moving from 300 to 250 at velocityX -120 gives a distance of 50 > 30 and a speed of
    	// 120 > 50, so showNext runs. Callbacks always receive a null View.
    	if(e1 != null && e2 != null) {
	    	try {
	             if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	showNext(null);
	            } else if (e2.getX()- e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	showPrevious(null);
	            } else if (e1.getY()- e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	                showUp(null);
	            } else if (e2.getY()- e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	                showDown(null);
	            }
	        } catch (Exception e) {
	        	Log.e(TAG, "Got an exception restoring playground", e);
	        }
    	}
        
        // The fling is reported as consumed even when no direction matched or an event was null.
        return true;
    }
    
}

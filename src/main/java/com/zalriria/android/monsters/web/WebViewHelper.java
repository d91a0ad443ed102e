/*
 * Static helpers that reach WebView's isPaused, onPause and onResume by name through reflection,
 * so the code still runs on platforms that lack those methods. Any failure to find or call a
 * method is logged and swallowed, never rethrown. The pause helper stops loading and pauses timers
 * directly before its reflective call, and the resume helper restarts timers before its own.
 */
package com.zalriria.android.monsters.web;

import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the WebView pause/resume methods through reflection, when the
 * running platform provides them.
 *
 */
public class WebViewHelper {

	final static String TAG = "DEBUG -- WebViewHelper";
	
	/**
	 * Returns false when the method is missing, when wv is null, or when the call throws, so a
	 * false result does not prove the view is running.
	 */
	public static boolean isPaused(final WebView wv) {
		try {
			Method meth = Class.forName("android.webkit.WebView").getMethod("isPaused", (Class<?>[])null);
			if (meth != null && wv != null) {
				meth.setAccessible(true);
				Boolean ret = (Boolean)meth.invoke(wv, (Object[])null);
				return ret.booleanValue();
			}
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Cannot pause WebView, NoSuchMethod");
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Cannot pause WebView, ClassNotFound");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Cannot pause WebView, Illegal Argument [" + e + "]");
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Cannot pause WebView, Illegal Access [" + e + "]");
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Cannot pause WebView, InvocationTargetException [" + e + "]");
		}
		// Reached only when no value was returned, either because a reflective step failed or
		// because wv was null.
		Log.e(TAG, "Did not get a response from WebView.isPaused");
		return false;
	}

	
	/**
	 * wv must not be null: stopLoading runs before the null check below, so a null view throws
	 * NullPointerException instead of being skipped.
	 */
	public static void pauseWebView(final WebView wv) {
		wv.stopLoading();
		// pauseTimers acts on timers for every WebView in the process, not only wv.
		wv.pauseTimers();
		try {
			Method meth = Class.forName("android.webkit.WebView").getMethod("onPause", (Class<?>[])null);
			if (meth != null && wv != null) {
				meth.setAccessible(true);
				meth.invoke(wv, (Object[])null);
			}
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Cannot pause WebView, NoSuchMethod");
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Cannot pause WebView, ClassNotFound");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Cannot pause WebView, Illegal Argument [" + e + "]");
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Cannot pause WebView, Illegal Access [" + e + "]");
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Cannot pause WebView, InvocationTargetException [" + e + "]");
		}
	}

	/**
	 * As with pausing, resumeTimers runs before the null check, so wv must not be null, and it
	 * restarts timers for all WebViews.
	 */
	public static void resumeWebView(WebView wv) {
		wv.resumeTimers();
		try {
			Method meth = Class.forName("android.webkit.WebView").getMethod("onResume", (Class<?>[])null);
			if (meth != null && wv != null) {
				meth.setAccessible(true);
				meth.invoke(wv, (Object[])null);
			}
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Cannot resume WebView, NoSuchMethod");
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Cannot resume WebView, ClassNotFound");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Cannot resume WebView, Illegal Argument [" + e + "]");
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Cannot resume WebView, Illegal Access [" + e + "]");
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Cannot resume WebView, InvocationTargetException [" + e + "]");
		}
	}
}

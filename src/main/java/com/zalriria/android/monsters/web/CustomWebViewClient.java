/*
 * Keeps link navigation inside the WebView, logging each requested URL when DEBUG is set.
 */
package com.zalriria.android.monsters.web;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang.ClassUtils;

class CustomWebViewClient extends WebViewClient {

	public static boolean DEBUG = false;
	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (DEBUG)
			Log.d(TAG, "WebClient loading [" + url + "]");
		// Loading here and returning true stops the WebView from handing the URL elsewhere.
		view.loadUrl(url);
		return true;
	}

}

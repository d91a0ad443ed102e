/*
 * Logs HTML passed from a page in 500-character chunks, but only when DEBUG is set and the text is
 * longer than 500 characters.
 */
package com.zalriria.android.monsters.web;

import android.util.Log;
import android.webkit.WebView;

/**
 * An example JavaScript interface class that logs page HTML in chunks.
 */
class MyJavaScriptInterface {
	
	public static boolean DEBUG = false;
	
    @SuppressWarnings("unused")
	WebView wView;

    public MyJavaScriptInterface(WebView web) {
        wView = web;
    }

    public void showHTML(String html) {
    	if (html.length() > 500) {
    		int i;
    		// For 1200 characters the loop logs 0–500 and 500–1000, and the tail 1000–1200 is
    		// logged after it.
    		for (i = 0; i+500 < html.length(); i += 500) {
    			if (DEBUG)
    				Log.d("DEBUG -- MJSInterface", html.substring(i, i+500));
    		}
    		if (DEBUG)
    			Log.d("DEBUG -- MJSInterface", html.substring(i));
    	} 
    }
}

package com.zalriria.android.monsters.web;

import java.util.Locale;

import android.net.Uri;

public class WebURLFilter {

	private static String[] mSafeDomainList = {"m.gamesgames.com", "flash-arcade.example", "kodogames.com", "web-app-one.example", "web-app-two.example", "starfall.com" };
	
	/**
	 * True when the URL's host is a listed name or a subdomain of one. Null is never safe.
	 */
	public static boolean isSafe(String url) {
		boolean test = false;
		String host = url == null ? null : Uri.parse(url).getHost();
		if (host != null) {
			host = host.toLowerCase(Locale.US);
			for(int i = 0; i < mSafeDomainList.length; i++) {
				if (host.equals(mSafeDomainList[i]) || host.endsWith("." + mSafeDomainList[i])) {
					test = true;
					break;
				}
			}
		}
		return test;
	}
}

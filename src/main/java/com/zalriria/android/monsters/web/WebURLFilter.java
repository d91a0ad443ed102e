package com.zalriria.android.monsters.web;

public class WebURLFilter {

	private static String[] mSafeDomainList = {"m.gamesgames.com", "flash-arcade.example", "kodogames.com", "web-app-one.example", "web-app-two.example", "starfall.com" };
	
	/**
	 * True when any listed name appears anywhere in the URL text. Null is never safe.
	 */
	public static boolean isSafe(String url) {
		boolean test = false;
		if (url != null) {
			for(int i = 0; i < mSafeDomainList.length; i++) {
				if (url.contains(mSafeDomainList[i])) {
					test = true;
					break;
				}
			}
		}
		return test;
	}
}

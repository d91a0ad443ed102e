/*
 * Sets status bar visibility for the Activity by platform level: hidden on API 11 to 13,
 * low-profile from 14 on, and left unchanged below 11.
 */
package com.zalriria.common.misc;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class StatusBarManager {
	Activity mActivity;

	public StatusBarManager(Activity aActivity) {
		mActivity = aActivity;
	}

	public void disable() {
		final int SDK_INT = Build.VERSION.SDK_INT;
		if(SDK_INT >= 11 && SDK_INT < 14) {
			mActivity.getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
		}
		else if(SDK_INT >= 14 ) {
			mActivity.getWindow().getDecorView().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
}

/*
 * Builds the login view for a LoginActivity. Once a context is supplied, init() inflates the login
 * layout, disables the status bar, records the screen dimensions and density, and writes the app's
 * version into the layout. The activity then takes the inflated layout through getLayout() and
 * drives the progress spinner and keyboard state through the remaining methods. The initialized
 * flag makes setup run at most once per instance.
 */
package com.zalriria.android.screens;

import android.graphics.Bitmap;
import android.zalriria.SDKConfig;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.login.LoginActivity;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.misc.StatusBarManager;

import org.apache.commons.lang.ClassUtils;

public class LoginScreen {
	/**
	 * The tag uses the runtime class's short name, so a subclass logs under its own name.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
	
	private LoginActivity mContext = null;
	private Preferences mPrefs = null;
	private BitmapManager bitmapManager = null;
	private boolean initialized = false;
	private SDKConfig sdk = null;
	
	// LAYOUT
	private RelativeLayout mLayout = null;
	
	// BITMAPS
	private Bitmap mBackgroundBitmap = null;
	private Bitmap mLogoBitmap = null;

	
	// OTHER
	private ProgressBar mProgressSpinner = null;

	
	// DISPLAYMETRICS
	ScreenDimensions mScreenDimensions = null;
	int mScreenDensity = 0;
	
	
	/**
	 * Leaves everything unset; setContext must be called before getLayout, showSpinner or setFocus
	 * have any effect.
	 */
	public LoginScreen() {
		
	}
	
	public LoginScreen(LoginActivity aContext) {
		setContext(aContext);
	}
	
	public void setContext(LoginActivity aContext) {
		mContext = aContext;
		mPrefs = mContext.mPrefs;
		// init runs only when preflight passes, so no view is built until a context is held.
		if(preflight()) {
			init();
		}
	}
	
	public void init() {
		if(!initialized) {
			// The flag is set before the work, so a second call to init or setContext returns
			// without inflating the layout again.
			initialized = true;
			
			sdk = new SDKConfig(mContext);
			StatusBarManager sbm = new StatusBarManager(mContext);
			sbm.disable();
			mScreenDimensions = new ScreenDimensions(mContext);
			DisplayMetrics outMetrics = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			mScreenDensity = outMetrics.densityDpi;
			
			// Inflated with no parent; the caller attaches the returned layout itself.
			mLayout = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.login, null);
			mProgressSpinner = (ProgressBar) mLayout.findViewById(R.id.loginSpinnerAnimation);
			if(mLayout != null) {
				TextView ver = (TextView) mLayout.findViewById(R.id.loginVersionDetails);
				if(ver != null) {
					// Shows the version name followed by the code in brackets; for example, name
					// 2.1 and code 57 give "2.1 (57)".
					ver.setText(mPrefs.versionName()+" ("+mPrefs.versionCode()+")");
				} else {
		            Log.e(TAG, "Cannot locate version on screen");
				}
			} else {
	            Log.e(TAG, "Cannot locate the login screen layout");
			}
			
		}
	}
	
	public void setFocus() {
        if (mLayout != null) {
                Log.i(TAG, "Setting focus");
                // Keeps the soft keyboard hidden for this window; nothing happens before the
                // layout exists.
                mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
	}
	
	public boolean preflight() {
		boolean ok = true;
		// Fails only when setup has not yet run and no context is held; once initialized, it
		// always passes.
		if(!initialized&&mContext==null) {
			Log.e(TAG, "Preflight failure");
			initialized = false;
			ok = false;
		}
		return ok;
	}
	
	public void release() {
		if(bitmapManager!=null) {
			BitmapManager.recycleBitmap(mBackgroundBitmap);
			BitmapManager.recycleBitmap(mLogoBitmap);
		}
	}
	
	public RelativeLayout getLayout() {
		return mLayout;
	}
	
	@SuppressWarnings("unused")
	private void setLayout(RelativeLayout aLayout) {
		mLayout = aLayout;
	}
	
	public void showSpinner() {
		if(mProgressSpinner!=null) {
			mProgressSpinner.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSpinner() {
		if(mProgressSpinner!=null) {
			// GONE, unlike INVISIBLE, also frees the spinner's space in the layout.
			mProgressSpinner.setVisibility(View.GONE);
		}
	}

}

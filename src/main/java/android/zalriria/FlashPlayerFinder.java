/*
 * Checks whether one fixed application package is installed on the device, and holds a private
 * helper that opens the store details page for that package. The context given to the constructor
 * is kept and used by both paths. The install check asks its package manager, while the store link
 * casts it to an Activity to launch a view intent, so that path needs an Activity context. The two
 * other public methods return true and do nothing else.
 */
package android.zalriria;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.apache.commons.lang.ClassUtils;

public class FlashPlayerFinder {

	// --------------------------------------------------------------------
	// ----- Local Variables
	// --------------------------------------------------------------------
	Context mContext = null;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	// --------------------------------------------------------------------
	// ----- Constructor
	// --------------------------------------------------------------------
	public FlashPlayerFinder(Context aContext) {
		
		mContext = aContext;
	}
	
	// --------------------------------------------------------------------
	// ---------- Set Override value
	// --------------------------------------------------------------------
	public boolean setValueOverride() {
		
		return true;
	}

	// --------------------------------------------------------------------
	// ---------- Is Flash Installed
	// --------------------------------------------------------------------
	public boolean isFlashInstalled() {
		
		boolean flashInstalled = false;
		
		try {

			// getApplicationInfo throws NameNotFoundException rather than returning null when the
			// package is absent, so the catch below is the actual not-installed path; flag 0
			// requests no extra metadata.
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo("com.adobe.flashplayer", 0);
			if (ai != null)
				flashInstalled = true;
				
		} catch (PackageManager.NameNotFoundException e) {
			flashInstalled = false;
		}
		
		return flashInstalled;
	}
		
	// --------------------------------------------------------------------
	// ---------- Install Flash
	// --------------------------------------------------------------------
	public boolean installFlash() {
		
		return true;
	}

	// --------------------------------------------------------------------
	// ---------- Google Play
	// --------------------------------------------------------------------
	private boolean linkToGooglePlay() {
		
		// Install the Application from Google Play	
		Uri uri = Uri.parse("market://details?id=com.adobe.flashplayer");
		// ACTION_VIEW on a market: URI is resolved by whichever installed app handles that scheme;
		// if none does, startActivityForResult throws ActivityNotFoundException, which is
		// swallowed.
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		
		try {
			
		    ((Activity) mContext).startActivityForResult(i, 0);
		    
		} catch (ActivityNotFoundException ex2) {
		    // Do nothing
		}
		
		// Returns false whether or not the launch succeeded, so the result says nothing about
		// installation.
		return false;
	}
}

/*
 * Holds one process-wide SDK level that other classes read through the static sdkVersion(). It
 * starts at the device's Build.VERSION.SDK_INT and can be overridden by setValue. Every new
 * instance resets it to the device value, so an override lasts only until the next construction.
 */
package android.zalriria;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.apache.commons.lang.ClassUtils;

public class SDKConfig {

	// --------------------------------------------------------------------
	// ----- Local Variables
	// --------------------------------------------------------------------
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public Context mContext = null;
	public static int SDK_INT = Build.VERSION.SDK_INT;
	
	// --------------------------------------------------------------------
	// -- Constructor
	// --------------------------------------------------------------------
	public SDKConfig(Context aContext) {
		
		mContext = aContext;
		SDK_INT = Build.VERSION.SDK_INT;
	}
	
	// --------------------------------------------------------------------
	// -- Set Value
	// --------------------------------------------------------------------
	public void setValue(int version) {
		
		Log.d(TAG, "Setting Override [" + version + "]");
        // The field is static, so every caller sees the override; for example, setValue(10) makes
        // sdkVersion() return 10 on any device until another SDKConfig is built.
        SDK_INT = version;
	}
	
	// --------------------------------------------------------------------
	// -- Report Version
	// --------------------------------------------------------------------
	public static int sdkVersion() {
		
        return SDK_INT;
	}

}

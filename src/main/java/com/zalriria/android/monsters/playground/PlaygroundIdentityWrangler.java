/*
 * Derives per-build login details from two preference values. The suffix of the stored version
 * name picks one of twelve suffixes, 334 through 345, and the stored device key picks a
 * device-specific variant within that suffix. setDeviceKey writes the key by scanning the platform
 * Build fields, and getPlaygroundUsername and getPlaygroundPassword read it. Calling those two
 * before setDeviceKey therefore uses whatever key the preferences already hold. Every lookup
 * resolves a string resource through the context, and an unmatched suffix gives false, null or -1
 * depending on the method.
 */
package com.zalriria.android.monsters.playground;

import android.content.Context;

import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;

import org.apache.commons.lang.StringUtils;

public class PlaygroundIdentityWrangler {
    private static final String TAG="DEBUG--PlaygroundIdentityWrangler";

    /**
     * Used only to resolve string resources.
     */
    Context   mContext;
    /**
     * Source of the version name and device key, and the store that setDeviceKey writes to.
     */
    Preferences mPrefs;

    public PlaygroundIdentityWrangler(Context c, Preferences p) {
        mContext = c;
        mPrefs   = p;
    }


    /**
     * True exactly when the version name ends with one of the twelve suffixes that the username,
     * password and version-code chains recognise. Callers can use it to know in advance that those
     * lookups will not return null or -1.
     */
    public boolean getPlaygroundIdentity() {
        return  (mPrefs.versionName().endsWith("334") ||
                 mPrefs.versionName().endsWith("335") ||
                 mPrefs.versionName().endsWith("336") ||
                 mPrefs.versionName().endsWith("337") ||
                 mPrefs.versionName().endsWith("338") ||
                 mPrefs.versionName().endsWith("339") ||
                 mPrefs.versionName().endsWith("340") ||
                 mPrefs.versionName().endsWith("341") ||
                 mPrefs.versionName().endsWith("342") ||
                 mPrefs.versionName().endsWith("343") ||
                 mPrefs.versionName().endsWith("344") ||
                 mPrefs.versionName().endsWith("345") ) ; 
    }

    /**
     * Each branch tests the version suffix first, then whether the device key contains the first
     * substring setDeviceKey can store. Only suffix 334 also tests the second substring, and
     * suffixes 344 and 345 ignore the key entirely. The third key setDeviceKey can write is never
     * tested, so those devices get the plain resource. Example: a version ending 339 with no
     * matching key returns the plain ponies email resource, and a version ending 346 returns null.
     */
    public String getPlaygroundUsername() {
		return (mPrefs.versionName().endsWith("334") )
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.baby_animals_user_email_kurio)  
		  : (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"tabeo"))
		    ? mContext.getString(R.string.baby_animals_user_email_tabeo)  
		    : mContext.getString(R.string.baby_animals_user_email)
		: (mPrefs.versionName().endsWith("335") )
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.funny_animals_user_email_kurio) 
		  : mContext.getString(R.string.funny_animals_user_email) 
		: (mPrefs.versionName().endsWith("336"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.pirates_user_email_kurio)
		  : mContext.getString(R.string.pirates_user_email)
	        : (mPrefs.versionName().endsWith("337"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.princesses_user_email_kurio)
		  : mContext.getString(R.string.princesses_user_email)
		: (mPrefs.versionName().endsWith("338"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.monsters_user_email_kurio)
		  : mContext.getString(R.string.monsters_user_email)
		: (mPrefs.versionName().endsWith("339"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.ponies_user_email_kurio)
		  : mContext.getString(R.string.ponies_user_email)
		: (mPrefs.versionName().endsWith("340"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.fairies_user_email_kurio)
		  : mContext.getString(R.string.fairies_user_email)
		: (mPrefs.versionName().endsWith("341"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.cars_user_email_kurio)
		  : mContext.getString(R.string.cars_user_email)
		: (mPrefs.versionName().endsWith("342"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.cats_user_email_kurio)
		  : mContext.getString(R.string.cats_user_email)
		: (mPrefs.versionName().endsWith("343"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.robots_user_email_kurio)
		  : mContext.getString(R.string.robots_user_email)
		: (mPrefs.versionName().endsWith("344"))
		  ? mContext.getString(R.string.dr_user_email)
		: (mPrefs.versionName().endsWith("345"))
		  ? mContext.getString(R.string.mowgli_user_email)
	      : null;
    }

    /**
     * Mirrors getPlaygroundUsername branch for branch, so a given suffix and device key select the
     * password resource paired with the username chosen there. Any change to one chain must be
     * repeated in the other to keep the pair matched. An unmatched suffix returns null.
     */
    public String getPlaygroundPassword() {
		return (mPrefs.versionName().endsWith("334") )
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.baby_animals_user_pw_kurio)
		  : (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"tabeo"))
		    ? mContext.getString(R.string.baby_animals_user_pw_tabeo)
		    : mContext.getString(R.string.baby_animals_user_pw)
		: (mPrefs.versionName().endsWith("335") )
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.funny_animals_user_pw_kurio)
		  : mContext.getString(R.string.funny_animals_user_pw) 
		: (mPrefs.versionName().endsWith("336"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.pirates_user_pw_kurio)
		  : mContext.getString(R.string.pirates_user_pw)
	        : (mPrefs.versionName().endsWith("337"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.princesses_user_pw_kurio)
		  : mContext.getString(R.string.princesses_user_pw)
		: (mPrefs.versionName().endsWith("338"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.monsters_user_pw_kurio)
		  : mContext.getString(R.string.monsters_user_pw)
		: (mPrefs.versionName().endsWith("339"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.ponies_user_pw_kurio)
		  : mContext.getString(R.string.ponies_user_pw)
		: (mPrefs.versionName().endsWith("340"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.fairies_user_pw_kurio)
		  : mContext.getString(R.string.fairies_user_pw)
		: (mPrefs.versionName().endsWith("341"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.cars_user_pw_kurio)
		  : mContext.getString(R.string.cars_user_pw)
		: (mPrefs.versionName().endsWith("342"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.cats_user_pw_kurio)
		  : mContext.getString(R.string.cats_user_pw)
		: (mPrefs.versionName().endsWith("343"))
		? (StringUtils.containsIgnoreCase(mPrefs.deviceKey(),"kurio"))
		  ? mContext.getString(R.string.robots_user_pw_kurio)
		  : mContext.getString(R.string.robots_user_pw)
		: (mPrefs.versionName().endsWith("344"))
		  ? mContext.getString(R.string.dr_user_pw)
		: (mPrefs.versionName().endsWith("345"))
		  ? mContext.getString(R.string.mowgli_user_pw)
	      : null ;
    }
    /**
     * Tests suffixes in ascending order and returns the matched one as an int. For example, a
     * version name ending in 341 yields 341, and one ending in 346 yields -1. endsWith compares
     * text, so only the trailing characters decide the match.
     */
    public int versionCodeHelper() {
      return (mPrefs.versionName().endsWith("334") )
	? 334
	: (mPrefs.versionName().endsWith("335")  )
	? 335
	: (mPrefs.versionName().endsWith("336")  )
	? 336
	: (mPrefs.versionName().endsWith("337")  )
	? 337
	: (mPrefs.versionName().endsWith("338")  )
	? 338
	: (mPrefs.versionName().endsWith("339")  )
	? 339
	: (mPrefs.versionName().endsWith("340")  )
	? 340
	: (mPrefs.versionName().endsWith("341")  )
	? 341
	: (mPrefs.versionName().endsWith("342")  )
	? 342
	: (mPrefs.versionName().endsWith("343")  )
	? 343
	: (mPrefs.versionName().endsWith("344")  )
	? 344
	: (mPrefs.versionName().endsWith("345")  )
	? 345
	: -1; 
    }

    /**
     * Checks model, product, manufacturer, device and brand case-insensitively for three
     * substrings in a fixed priority. A device matching both the first and the second substring
     * stores only the first key. When none match, the stored key is left as it was rather than
     * cleared.
     */
    public void setDeviceKey () {
		if ((StringUtils.containsIgnoreCase(android.os.Build.MODEL, "kurio"))  ||
		    (StringUtils.containsIgnoreCase(android.os.Build.PRODUCT, "kurio")) ||
		    (StringUtils.containsIgnoreCase(android.os.Build.MANUFACTURER, "kurio")) ||
		    (StringUtils.containsIgnoreCase(android.os.Build.DEVICE, "kurio")) ||
		    (StringUtils.containsIgnoreCase(android.os.Build.BRAND, "kurio"))){
			mPrefs.deviceKey("kurio");
		  }
		else if ((StringUtils.containsIgnoreCase(android.os.Build.MODEL, "tabeo"))  ||
			 (StringUtils.containsIgnoreCase(android.os.Build.PRODUCT, "tabeo")) ||
			 (StringUtils.containsIgnoreCase(android.os.Build.MANUFACTURER, "tabeo")) ||
			 (StringUtils.containsIgnoreCase(android.os.Build.DEVICE, "tabeo")) ||
			 (StringUtils.containsIgnoreCase(android.os.Build.BRAND, "tabeo"))){
		 	mPrefs.deviceKey("tabeo");  
		}       
		else if ((StringUtils.containsIgnoreCase(android.os.Build.MODEL, "kindle"))   ||
			 (StringUtils.containsIgnoreCase(android.os.Build.PRODUCT, "kindle")) ||
			 (StringUtils.containsIgnoreCase(android.os.Build.MANUFACTURER, "kindle")) ||
			 (StringUtils.containsIgnoreCase(android.os.Build.DEVICE, "kindle")) ||
			 (StringUtils.containsIgnoreCase(android.os.Build.BRAND, "kindle"))) {
		  	// Stores a key longer than the substring it matched, and neither the username chain
		  	// nor the password chain tests for it.
		  	mPrefs.deviceKey("kindle-fire");  
		}
    }
}

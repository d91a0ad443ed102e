/*
 * Represents one installed app as a HashMap keyed by the KEY_ constants, with typed getter and
 * setter pairs that cast values in and out of the map. A context, set by the second constructor or
 * by setContext, is needed before buttonBitmap can draw an icon. The package-name checks read the
 * stored packageName entry, and they log and return false when it is absent.
 */
package com.zalriria.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Button;

import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.playground.PlaygroundPosterImage;
import com.zalriria.common.misc.ImageHelper;

import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONObject;

public class LocalApp extends HashMap<String, Object> {
	/**
	 * The log tag is built from the runtime class, so subclasses log under their own short name.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	
	Context mContext = null;
	public static final String KEY_APP_PKG = "package";
	public static final String KEY_APP_PKG_NAME = "packageName";
	public static final String KEY_APP_SHORT_NAME = "shortName";
	public static final String KEY_APP_ICONFILENAMEFULL = "iconFilenameFull";
	public static final String KEY_APP_ICONDRAWABLE = "iconDrawable";
	public static final String KEY_APP_EXTRA_STRING = "extras";

	/** Holds our poster image */
	PlaygroundPosterImage mPoster = null;
	Drawable mDrawable;

	private Button mButton;

	JSONObject mInfoJson;
	JSONObject mMediaJson;

	/**
	 * Constructor that takes nothing. Only use this if the set* methods are
	 * used, since no context is available
	 */
	public LocalApp() {
		mPoster = new PlaygroundPosterImage();
	}

	/**
	 * aContext must be a PlaygroundActivity or the cast throws. Of the string arguments, only
	 * imgUrl is stored, under KEY_APP_ICONFILENAMEFULL.
	 */
	public LocalApp(Context aContext, String pkg, String pkgName, String shortName, String imgUrl) {
		mContext = aContext;
		mPoster = new PlaygroundPosterImage((PlaygroundActivity) aContext);
		iconFilenameFull(imgUrl);
	}

	/**
	 * Each getter returns null when its key was never set, and it throws ClassCastException if the
	 * map holds another type under that key.
	 */
	public String pkg() {
		return (String) get(KEY_APP_PKG);
	}

	public String pkgName() {
		return (String) get(KEY_APP_PKG_NAME);
	}

	public String shortName() {
		return (String) get(KEY_APP_SHORT_NAME);
	}
	
	public String iconFilenameFull() {
		return (String) get(KEY_APP_ICONFILENAMEFULL);
	}

	public Drawable iconDrawable() {
		return (Drawable) get(KEY_APP_ICONDRAWABLE);
	}

	public String extras() {
		return (String) get(KEY_APP_EXTRA_STRING);
	}

	public void pkg(String val) {
		set(val, KEY_APP_PKG);
	}

	public void pkgName(String val) {
		set(val, KEY_APP_PKG_NAME);
	}

	public void shortName(String val) {
		set(val, KEY_APP_SHORT_NAME);
	}

	public void iconDrawable(Drawable val) {
		set(val, KEY_APP_ICONDRAWABLE);
	}

	public void iconFilenameFull(String val) {
		set(val, KEY_APP_ICONFILENAMEFULL);
	}

	public void extras(String val) {
		set(val, KEY_APP_EXTRA_STRING);
	}

	/**
	 * Allows replacement if the key already exists
	 */
	private void set(Object val, String key) {
		remove(key);
		put(key, val);
	}
	
	/**
	 * Allows context to be set on the fly if needed
	 */
	public void setContext(Context aContext){
		mContext = aContext;
	}

	public boolean isBaseSystemApp() {
		boolean ret = false;

		if (pkgName() == null) {
			Log.e(TAG, "PackageName is NULL");
		} else {
			// This is a plain prefix match without a trailing dot, so "com.android.settings" and
			// also "com.androidx.demo" both return true.
			ret = pkgName().startsWith("com.android");
		}

		return ret;
	}
	
	public boolean isZalririaApp() {
		boolean ret = false;

		if (pkgName() == null) {
			Log.e(TAG, "PackageName is NULL");
		} else {
			ret = pkgName().startsWith("com.zalriria.android");
		}

		return ret;
	}

	/**
	 * Returns null unless both a context and an iconDrawable are present. The whole LocalApp, not
	 * just the drawable, is passed to ImageHelper.baseForAppIcon.
	 */
	public Bitmap buttonBitmap(int buttonWidth, int buttonHeight) {
		Bitmap ret = null;

		if (mContext == null) {
			Log.e(TAG, "Context is null");
		} else {
			Drawable d = iconDrawable();

			if (d == null) {
				Log.e(TAG, "Drawable is null");
			} else {
				ret = ImageHelper.baseForAppIcon(mContext, this, buttonWidth,
						buttonHeight);
			}
		}

		return ret;
	}

	public Button getButton() {
		return mButton;
	}

	public void setButton(Button mButton) {
		this.mButton = mButton;
	}
}

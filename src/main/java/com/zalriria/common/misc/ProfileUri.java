/*
 * Holds the three path strings for a profile image in a HashMap, under fixed keys. Typed getters
 * and setters wrap the map, and each setter replaces the previous value for its key. The
 * no-argument constructor stores only a placeholder filename. Getters cast to String, so a
 * non-String value put through the plain map methods makes them throw ClassCastException.
 */
package com.zalriria.common.misc;

import java.util.HashMap;

public class ProfileUri extends HashMap<String, Object> {
	public static final String KEY_URI_PROFILE_FILENAME = "filename";
	public static final String KEY_URI_PROFILE_FOLDERPATH = "folder_path";
	public static final String KEY_URI_PROFILE_FULL_IMAGE_PATH = "full_image_path";

	
	public ProfileUri(String filename, String folder_path, String full_image_path) {
		this.remove(KEY_URI_PROFILE_FILENAME);
		this.put(KEY_URI_PROFILE_FILENAME, filename);
		this.remove(KEY_URI_PROFILE_FOLDERPATH);
		this.put(KEY_URI_PROFILE_FOLDERPATH, folder_path);
		this.remove(KEY_URI_PROFILE_FULL_IMAGE_PATH);
		this.put(KEY_URI_PROFILE_FULL_IMAGE_PATH, full_image_path);
	}
	/**
	 * Only the filename key is set here, so folder_path() and full_image_path() return null until
	 * they are set.
	 */
	public ProfileUri() {
		this.put(KEY_URI_PROFILE_FILENAME,"craaaazyFile");
	}
	
	public void filename(String filename) {
		this.remove(KEY_URI_PROFILE_FILENAME);
		this.put(KEY_URI_PROFILE_FILENAME, filename);
	}
	
	public String filename() {
		return (String)this.get(KEY_URI_PROFILE_FILENAME);
	}

	public void folder_path(String folder_name) {
		this.remove(KEY_URI_PROFILE_FOLDERPATH);
		this.put(KEY_URI_PROFILE_FOLDERPATH, folder_name);
	}
	
	public String folder_path() {
		return (String)this.get(KEY_URI_PROFILE_FOLDERPATH);
	}

	public void full_image_path(String full_image_path) {
		this.remove(KEY_URI_PROFILE_FULL_IMAGE_PATH);
		this.put(KEY_URI_PROFILE_FULL_IMAGE_PATH, full_image_path);
	}
	
	public String full_image_path() {
		return (String)this.get(KEY_URI_PROFILE_FULL_IMAGE_PATH);
	}
}

/*
 * Holds media attributes in a string-keyed map, with constants naming the entries.
 */
package com.zalriria.common.media;

import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;

@SuppressWarnings("serial")
public class Media extends HashMap<String, Object> {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public static final String KEY_MEDIA_URL = "mediaId";
	public static final String KEY_MEDIA_YTPLURI = "YouTubePlaylistId";
	public static final String KEY_MEDIA_YTVURI = "YouTubeVideoId";


	/**
	 * Stores the value under KEY_MEDIA_URL, whose key text is "mediaId", after removing any
	 * earlier entry.
	 */
	public void mediaUrl(String value) {
		remove(Media.KEY_MEDIA_URL);
		put(Media.KEY_MEDIA_URL, value);
	}


} // END CLASS DEFINITION Media

/*
 * Holds Photo objects and fills them from a feed JSON object carrying a boolean "status" and a
 * "data" array. parse appends to whatever the vector already holds and picks the Photo constructor
 * per entry from the keys it has. dump prints each non-null photo.
 */
package com.zalriria.common.photo;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoVector extends Vector<Photo> {

	public static final long serialVersionUID = 0x186A1;
	private static final boolean showAllPhotoVectorDebug = false;
	public final String TAG = "DEBUG--"+ClassUtils.getShortClassName(getClass());

	/**
	 * Passed to every Photo that parse creates.
	 */
	Context mContext;
	
	public PhotoVector(Context aContext) {
		mContext = aContext;
	}
	
	/**
	 * Returns the feed's status, or false on any JSON error; a false status adds nothing. Entries
	 * are added one at a time, so an exception on a later entry leaves the earlier ones in the
	 * vector.
	 */
	public boolean parse(String aJson) {

		boolean ret = true;

		try {
			JSONObject jsonObject = new JSONObject(aJson);

			// A missing or non-boolean "status" throws and is caught below, giving false.
			ret = jsonObject.getBoolean("status");
			if(!ret) {
				// The feed reported a failed status, nothing to parse
			}
			else {
				JSONArray jsonFeed = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonFeed.length(); i++) {
					// required_memory is read when present and passed as "0" otherwise. The last
					// constructor argument is 0 in all four branches.
					if(jsonFeed.getJSONObject(i).has("required_memory")) { 
						// With fb_uid the entry must also have media_type, userId, mime_type and
						// both timestamps. Without it the entry must have folder, file, filename
						// and url. Any missing key fails the rest of the parse.
						if(jsonFeed.getJSONObject(i).has("fb_uid")) {
							// With Facebook id
							Photo tPhoto = new Photo(
									mContext,
									jsonFeed.getJSONObject(i).getString("media_item_id"),
									jsonFeed.getJSONObject(i).getString("media_type"),
									jsonFeed.getJSONObject(i).getString("userId"),
									jsonFeed.getJSONObject(i).getString("url"),
									jsonFeed.getJSONObject(i).getString("filename"),
									jsonFeed.getJSONObject(i).getString("mime_type"),
									jsonFeed.getJSONObject(i).getString("state"),
									jsonFeed.getJSONObject(i).getString("required_memory"),
									jsonFeed.getJSONObject(i).getString("created_at"),
									jsonFeed.getJSONObject(i).getString("modified_at"),
									jsonFeed.getJSONObject(i).getString("fb_uid"),
									Integer.valueOf(jsonFeed.getJSONObject(i).getInt("rating")),
									jsonFeed.getJSONObject(i).getBoolean("new_flag"),
									Integer.valueOf(0));// TODO Replace with mFilesize
							add(tPhoto);
						} else {
							// Without Facebook id
							Photo tPhoto = new Photo(
									mContext,
									jsonFeed.getJSONObject(i).getString("media_item_id"),
									jsonFeed.getJSONObject(i).getString("state"),
									jsonFeed.getJSONObject(i).getString("required_memory"),
									jsonFeed.getJSONObject(i).getString("folder"),
									jsonFeed.getJSONObject(i).getString("file"),
									jsonFeed.getJSONObject(i).getString("filename"),
									jsonFeed.getJSONObject(i).getString("url"),
									Integer.valueOf(jsonFeed.getJSONObject(i).getInt("rating")),
									jsonFeed.getJSONObject(i).getBoolean("new_flag"),
									Integer.valueOf(0));// TODO Replace with mFilesize
							add(tPhoto);
						}	
					} else {
						if(jsonFeed.getJSONObject(i).has("fb_uid")) {
							// With Facebook id
							Photo tPhoto = new Photo(
								mContext,
								jsonFeed.getJSONObject(i).getString("media_item_id"),
								jsonFeed.getJSONObject(i).getString("media_type"),
								jsonFeed.getJSONObject(i).getString("userId"),
								jsonFeed.getJSONObject(i).getString("url"),
								jsonFeed.getJSONObject(i).getString("filename"),
								jsonFeed.getJSONObject(i).getString("mime_type"),
								jsonFeed.getJSONObject(i).getString("state"),
								"0",
								jsonFeed.getJSONObject(i).getString("created_at"),
								jsonFeed.getJSONObject(i).getString("modified_at"),
								jsonFeed.getJSONObject(i).getString("fb_uid"),
								Integer.valueOf(jsonFeed.getJSONObject(i).getInt("rating")),
								jsonFeed.getJSONObject(i).getBoolean("new_flag"),
								Integer.valueOf(0)// TODO Replace with mFilesize
							);
							add(tPhoto);
						} else {
							// Without Facebook id
							Photo tPhoto = new Photo(
									mContext,
									jsonFeed.getJSONObject(i).getString("media_item_id"),
									jsonFeed.getJSONObject(i).getString("state"),
									"0",
									jsonFeed.getJSONObject(i).getString("folder"),
									jsonFeed.getJSONObject(i).getString("file"),
									jsonFeed.getJSONObject(i).getString("filename"),
									jsonFeed.getJSONObject(i).getString("url"),
									Integer.valueOf(jsonFeed.getJSONObject(i).getInt("rating")),
									jsonFeed.getJSONObject(i).getBoolean("new_flag"),
									Integer.valueOf(0));// TODO Replace with mFilesize
	
								add(tPhoto);
						}
					}				
				}
			}		
		} catch (Exception e) {
			// Catches org.json errors and anything the Photo constructors throw.
			Log.e(TAG,"Malformed JSON ["+e+"]");
			ret = false;
		}

		return ret;
	}

	/**
	 * Skips null slots, which a Vector allows.
	 */
	public void dump() {
		Photo aPhoto;
		for (int i=0; i<size(); i++) {
			aPhoto = elementAt(i);
			if(aPhoto!=null){
				aPhoto.dump();
			}
		}
	}
}

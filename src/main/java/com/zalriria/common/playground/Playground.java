package com.zalriria.common.playground;

import android.content.Context;
import android.util.Log;

import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.item.Item;
import com.zalriria.common.item.ItemDelegate;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map-backed playground: the id and the item list live under keys "id" and "data", the same names
 * parse() reads from the JSON.
 */
public class Playground extends HashMap<String, Object> {

	public static final String TAG = "DEBUG -- Playground";

	private Context mContext = null;
	private Preferences mPrefs = null;
	private Vector<Item> mTempItemVector = null;
	// key data
	public static final String KEY_PLAYGROUND_ITEMS = "data";
	public static final String KEY_PLAYGROUND_ID = "id";

	private String mId = null;

	// /////////////////////////////////////////////////////////////////////
	public Playground(Context aContext) {
		this.mContext = aContext;
		this.mPrefs = new Preferences(aContext);

	}

	public Playground(PlaygroundActivity aContext, String aId) {
		mId = aId;
		id(aId);
		this.mContext = aContext;
		this.mPrefs = new Preferences(aContext);

	}

	public String id() {
		return (String) get(Playground.KEY_PLAYGROUND_ID);
	}

	public void id(String val) {
		put(Playground.KEY_PLAYGROUND_ID, val);
	}

	public Vector<Item> items() {
		return (Vector<Item>) get(Playground.KEY_PLAYGROUND_ITEMS);
	}

	public void items(Vector<Item> val) {
		put(Playground.KEY_PLAYGROUND_ITEMS, val);
	}

	public Item itemAt(int n) {
		return items().get(n);
	}

	// ////////
	public void init() {
		// The new vector is put into the map at once, so items added later in parse() show up in
		// items() even if parsing fails partway.
		mTempItemVector = new Vector<Item>();
		items(mTempItemVector);
	}

	public boolean parse(String aJson) {

		boolean ret = false;

		// reset all items
		init();

		try {
			if (aJson == null) {
				// if server sent no data
				Log.e(TAG, "Playground JSON is NULL");
				// Null input counts as success: the item list is left empty and nothing is stored
				// in prefs.
				return true;
			}

			JSONObject json = new JSONObject(aJson);
			JSONArray playgroundArray = json.getJSONArray("data");

			// The id is read only when the top-level object has an "id" field; otherwise the
			// previous id stays.
			if (json.has("id")) {
				id(json.getString("id"));
			}

			for (int i = 0; i < playgroundArray.length(); i++) {
				mTempItemVector.add(new Item(mContext, playgroundArray
						.getJSONObject(i)));
			}

			for (Item item : mTempItemVector) {
				// The context must implement ItemDelegate, or this cast throws and parse() returns
				// false.
				item.setDelegate((ItemDelegate) mContext);
			}

			// save it to prefs
			JSONObject mPlaygroundJSON = new JSONObject();

			// also save it as info
			mPlaygroundJSON.accumulate("id", id());
			// The stored copy takes its id from the map, so it carries the id just parsed when one
			// was sent.
			mPlaygroundJSON.accumulate("data", playgroundArray);

			// store JSON
			mPrefs.playgroundJson(mPlaygroundJSON.toString());

			// set the hash items
			items(mTempItemVector);

			ret = true;
		} catch (Exception e) {
			// something in the parsing failed
			Log.d(TAG, "Exception while loading [" + e.getMessage() + "]");
			e.printStackTrace();

		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Out of Memory");
			System.gc();
		}
		return ret;
	}

} // end class

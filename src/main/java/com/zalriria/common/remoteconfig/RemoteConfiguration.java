/*
 * Copies each key of the JSON response's "data" object into the map as string values; on a JSON
 * error it logs and keeps whatever entries were already added.
 */
package com.zalriria.common.remoteconfig;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfiguration extends HashMap {

	// ////////////////////////////////////////////////////////////////////
	public RemoteConfiguration(String aJson) {

		try {
			JSONObject json = new JSONObject(aJson);

			JSONObject jsonParams = new JSONObject(json.getString("data"));

			Iterator<String> iter = jsonParams.keys();

			while (iter.hasNext()) {
				String aKey = iter.next();
				String aVal = jsonParams.getString(aKey);
				put(aKey, aVal);
			}

		} catch (JSONException e) {
			Log.d("DEBUG-RemoteConfiguration", "Exception [" + e + "]");
		}

	}

}

/*
 * Holds remote configuration values as strings in a map. It is filled either from up to five
 * positional strings or from a JSON response whose "data" field holds an object of settings. Typed
 * getters and setters cover the five fixed keys, and the JSON constructor also keeps any other
 * keys the server sends.
 */
package com.zalriria.common.remoteconfig;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig extends HashMap<String, Object>

{
	public static final String KEY_CONFIG_BASEURL = "base_api_url";
	public static final String KEY_CONFIG_HEARTBEAT = "heartbeat";
	public static final String KEY_CONFIG_PLATFORMID = "platformId";
	public static final String KEY_CONFIG_VERSION = "version";	
	public static final String KEY_CONFIG_SERVERTIME = "server_time";

	// ////////////////////////////////////////////////////////////////////
	public RemoteConfig(String... parms) throws Exception {
		this.clear();

		// Positions map in order to base URL, heartbeat, platform id, version and server time; for
		// ("u", null, "2") only base URL and platform id are set, so heartbeat() returns null.
		if (parms.length > 0 && parms[0] != null) {
			this.remove(RemoteConfig.KEY_CONFIG_BASEURL);
			this.put(RemoteConfig.KEY_CONFIG_BASEURL, parms[0]);
		}
		// ////
		if (parms.length > 1 && parms[1] != null) {
			this.remove(RemoteConfig.KEY_CONFIG_HEARTBEAT);
			this.put(RemoteConfig.KEY_CONFIG_HEARTBEAT, parms[1]);
		}

		if (parms.length > 2 && parms[2] != null) {
			this.remove(RemoteConfig.KEY_CONFIG_PLATFORMID);
			this.put(RemoteConfig.KEY_CONFIG_PLATFORMID, parms[2]);
		}

		if (parms.length > 3 && parms[3] != null) {
			this.remove(RemoteConfig.KEY_CONFIG_VERSION);
			this.put(RemoteConfig.KEY_CONFIG_VERSION, parms[3]);
		}	
		
		if (parms.length > 4 && parms[4] != null) {
			this.remove(RemoteConfig.KEY_CONFIG_SERVERTIME);
			this.put(RemoteConfig.KEY_CONFIG_SERVERTIME, parms[4]);
		}

	}

	// ////////////
	public String platform_id() {
		// Each getter casts to String, so a non-String value stored under its key through the
		// inherited put throws ClassCastException.
		return (String) get(RemoteConfig.KEY_CONFIG_PLATFORMID);
	}

	public String base_api_url() {
		return (String) get(RemoteConfig.KEY_CONFIG_BASEURL);
	}

	public String heartbeat() {
		return (String) get(RemoteConfig.KEY_CONFIG_HEARTBEAT);
	}

	public String version() {
		return (String) get(RemoteConfig.KEY_CONFIG_VERSION);
	}

	public String server_time() {
		return (String) get(RemoteConfig.KEY_CONFIG_SERVERTIME);
	}


	public void platform_id(String val) {
		put(RemoteConfig.KEY_CONFIG_PLATFORMID, val);
	}

	public void base_api_url(String val) {
		put(RemoteConfig.KEY_CONFIG_BASEURL, val);
	}

	public void heartbeat(String val) {
		put(RemoteConfig.KEY_CONFIG_HEARTBEAT, val);
	}

	public void version(String val) {
		put(RemoteConfig.KEY_CONFIG_VERSION, val);
	}
	
	public void server_time(String val) {
		put(RemoteConfig.KEY_CONFIG_SERVERTIME, val);
	}

	// ////////////////////////////////////////////////////////////////////
	public RemoteConfig(String aJson) {

		try {
			JSONObject json = new JSONObject(aJson);

			// getString coerces a nested object to its JSON text, so "data" may be an object or a
			// string holding JSON; a missing "data" throws JSONException.
			JSONObject jsonParams = new JSONObject(json.getString("data"));

			Iterator<String> iter = jsonParams.keys();

			while (iter.hasNext()) {
				String aKey = iter.next();
				// Numbers and booleans are stored as text, so "heartbeat": 30 becomes "30".
				String aVal = jsonParams.getString(aKey);
				put(aKey, aVal);
			}

		} catch (JSONException e) {
			// A JSON error is logged, not thrown, and the map keeps only the keys put before the
			// failure.
			Log.d("DEBUG-RemoteConfiguration", "Exception [" + e + "]");
		}

	}

	// ////////////////////////////////////////////////////////////////////

}

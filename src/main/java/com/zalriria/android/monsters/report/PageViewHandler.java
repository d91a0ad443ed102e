/*
 * Records page views in a local SQLite table and hands finished ones back for reporting.
 * startViewing first closes any active row through endViewing, then inserts a new active row with
 * the child id from preferences, a console id cut from the login token and a start time in Unix
 * seconds. endViewing stamps ended_at and clears active on every active row. Only finished rows
 * (active=0) are counted, exported as JSON and deleted, and lastViewId, countThroughViewId,
 * jsonThroughViewId and deleteThroughViewId share the same bound of "id up to N and inactive",
 * which lets a caller fix an id first and then count, export and delete that same set of rows.
 */
package com.zalriria.android.monsters.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalriria.android.preferences.Preferences;

import java.util.Calendar;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageViewHandler extends SQLiteOpenHelper {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
	/**
	 * Cached handles, opened lazily by openWriteDB and openReadDB and set back to null by close so
	 * the next call reopens them.
	 */
	private SQLiteDatabase writeDB = null;
	private SQLiteDatabase readDB = null;
	private Preferences mPrefs;
	
	public static final String TABLE_NAME = "page_views";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "page_views.db";
	/**
	 * folder_id, collection_id and app_url may be null; every other column falls back to 0 or an
	 * empty string.
	 */
	private static final String DATABASE_CREATE =
		"CREATE TABLE " + TABLE_NAME + " ( " +
			"id integer PRIMARY KEY AUTOINCREMENT, " +
			"child_id integer NOT NULL DEFAULT 0, " +
			"console_id text NOT NULL DEFAULT '', " +
			"active integer NOT NULL DEFAULT 0, " +
			"item_type text NOT NULL DEFAULT '', " +
			"item_id integer NOT NULL DEFAULT 0, " +
			"folder_id integer, " +
			"collection_id integer, " +
			"app_url text, " +
			"started_at integer NOT NULL DEFAULT 0, " +
			"ended_at integer NOT NULL DEFAULT 0" +
		");";
	
	public PageViewHandler(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mPrefs = new Preferences(context);
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int old, final int now) {
		Log.w(TAG, "Upgrading database from v" + old + " to v" + now + ", which will destroy all old data");
		// Every stored view is dropped on a version change, including ones not yet exported.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
		onCreate(db);
	}
	
	/**
	 * Begin a new page view
	 * Calling this method automatically ends any view that is still active.
	 * 
	 * @param itemType The type of media being activated.
	 * @param itemId For playgrounds, this is the folder id.  For everything else, the item id.
	 * @return the row id of the new view
	 */
	public int startViewing(final String itemType, final int itemId) {
		if (amNowViewing()) {
			endViewing();
		}
		// Insert a new record
		ContentValues values = new ContentValues();
		values.put("child_id", currentChildId());
		values.put("console_id", currentConsoleId());
		values.put("active", 1);
		values.put("item_type", itemType);
		// Playgrounds keep their id in folder_id with item_id 0; other types leave folder_id null.
		// A null itemType throws here.
		if (itemType.equals("playground")) {
			values.put("folder_id", itemId);
			values.put("item_id", 0);
		} else {
			values.put("item_id", itemId);
		}
		values.put("started_at", currentTimestamp());
		openWriteDB();
		// SQLiteDatabase.insert returns -1 on failure, so callers can get -1 instead of a row id.
		return (int) writeDB.insert(TABLE_NAME, null, values);
	}
	
	public boolean amNowViewing() {
		openReadDB();
		// Limit "1" because only the existence of an active row matters.
		Cursor cursor = readDB.query(TABLE_NAME, new String[] { "id" },
			"active=?", new String[] { "1" }, null, null, null, "1");
		boolean viewing = (cursor.getCount() > 0);
		cursor.close();
		return viewing;
	}
	
	/**
	 * End every view that is still active.
	 */
	public void endViewing() {
		ContentValues values = new ContentValues();
		values.put("active", 0);
		values.put("ended_at", currentTimestamp());
		openWriteDB();
		// Every active row gets the same end time, so if several were active they all close at
		// once.
		writeDB.update(TABLE_NAME, values, "active=?", new String[] { "1" });
	}
	
	public boolean acknowledge_media(final String mediaType, final String statId) {
		Log.v(TAG, "Acknowledging [" + mediaType + "]  id [" + statId + "]");
		return true;
	}
	
	public int lastViewId() {
		openReadDB();
		// Highest id among finished rows, or 0 when there are none; for example, finished ids 3, 4
		// and 7 give 7.
		Cursor cursor = readDB.query(TABLE_NAME, new String[] { "id" },
			"active=?", new String[] { "0" }, null, null, "id DESC", "1");
		int id = 0;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			id = cursor.getInt(0);
		}
		cursor.close();
		return id;
	}
	
	public int count() {
		return countThroughViewId(-1);
	}
	
	public int countThroughViewId(int viewId) {
		openReadDB();
		// Set up conditions
		String where;
		String[] wherevals;
		// Any viewId of 0 or below counts all finished rows, which is how count() works by passing
		// -1.
		if (viewId > 0) {
			where = "id<=? AND active=?";
			wherevals = new String[] { Integer.toString(viewId), "0" };
		} else {
			where = "active=?";
			wherevals =  new String[] { "0" };
		}
		// Run the query
		Cursor cursor = readDB.query(TABLE_NAME, new String[] { "COUNT(1)" },
			where, wherevals, null, null, null);
		int count = 0;
		// Get the results
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
	
	public JSONArray jsonThroughViewId(int viewId) {
		openReadDB();
		String where = "id<=? AND active=?";
		// Unlike countThroughViewId there is no "all rows" case here: a viewId of 0 or below
		// matches nothing, because AUTOINCREMENT ids start at 1.
		String[] wherevals = new String[] { Integer.toString(viewId), "0" };
		// Run the query
		Cursor cursor = readDB.query(TABLE_NAME, null,
			where, wherevals, null, null, null);
		JSONArray jarray = new JSONArray();
		while (cursor.moveToNext()) {
			JSONObject jobject = new JSONObject();
			String[] columnNames = cursor.getColumnNames();
			try {
				for (int i = 0; i < columnNames.length; i++) {
					if (columnNames[i].equals("id") || columnNames[i].equals("active")) {
						continue;
					}
					if (columnNames[i].equals("child_id") || columnNames[i].equals("item_id") ||
							columnNames[i].equals("folder_id") || columnNames[i].equals("collection_id")) {
						// Drops the trailing "_id" and appends "Id", so "child_id" becomes
						// "childId" and "collection_id" becomes "collectionId".
						String camelName = columnNames[i].substring(0, columnNames[i].length()-3) + "Id";
						jobject.put(camelName, cursor.getInt(i));
						continue;
					}
					if (columnNames[i].equals("started_at") || columnNames[i].equals("ended_at")) {
						// Timestamps keep their column names and are read as integer seconds.
						jobject.put(columnNames[i], cursor.getInt(i));
						continue;
					}
					if (columnNames[i].equals("item_type")) {
						jobject.put("itemType", cursor.getString(i));
						continue;
					}
					if (columnNames[i].equals("console_id")) {
						jobject.put("consoleId", cursor.getString(i));
						continue;
					}
					// Any remaining column, such as app_url, is copied as a string under its own
					// name.
					jobject.put(columnNames[i], cursor.getString(i));
				}
				// If a JSONException is thrown, the whole row is left out of the array without any
				// log.
				jarray.put(jobject);
			} catch (JSONException e) {
			}
		}
		cursor.close();
		return jarray;
	}
	
	public void deleteThroughViewId(int viewId) {
		String where = "id<=? AND active=?";
		String[] wherevals = new String[] { Integer.toString(viewId), "0" };
		openWriteDB();
		// Active rows are never deleted, so a view still running when the bound was taken
		// survives.
		writeDB.delete(TABLE_NAME, where, wherevals);
	}
	
	@Override
	public void close() {
		try {
			if (writeDB != null) {
				writeDB.close();
				writeDB = null;
			}
			if (readDB != null) {
				readDB.close();
				readDB = null;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "DATABASE EXCEPTION!!!  [" + e + "]");
		} catch (NullPointerException e) {
		} catch (NumberFormatException e) {
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}
	
	private void openWriteDB() {
		if (writeDB == null) {
			writeDB = this.getWritableDatabase();
		}
	}
	
	private void openReadDB() {
		if (readDB == null) {
			readDB = this.getReadableDatabase();
		}
	}
	
	private int currentChildId() {
		int childId = 0;
		try {
			// A missing or non-numeric child id in preferences falls back to 0.
			childId = Integer.parseInt(mPrefs.currentChildId());
		} catch (Exception e) {
		}
		return childId;
	}
	
	// Console id is the last 8 characters of a valid login token, or empty
	private String currentConsoleId() {
		String consoleId = "";
		if (mPrefs.haveValidLoginToken()) {
			consoleId = mPrefs.loginToken();
			// This if has no braces and guards only the try: a token of 8 characters or fewer is
			// used whole, while a 12-character token keeps its last 8.
			if (consoleId.length() > 8)
			try {
				consoleId = consoleId.substring(consoleId.length() - 8);
			} catch (Exception e) {
				Log.e(TAG, "currentConsoleId substring() should not fail ::: " +
					"consoleId=" + consoleId + " length=" + consoleId.length());
				consoleId = "";
			}
		}
		return consoleId;
	}
	
	public int currentTimestamp() {
		Calendar calendar = Calendar.getInstance();
		// Milliseconds are divided by 1000 to give Unix seconds, stored as an int.
		int now = (int) (calendar.getTimeInMillis() / 1000L);
		return now;
	}
}

/*
 * Keeps a single-table SQLite store of package-name strings, each with a checked flag stored as 0
 * or 1. A caller builds the adapter with a Context and calls openToRead or openToWrite, which
 * create the helper and keep its database handle. It then runs insert, deleteAll or a query, and
 * finally calls close. Every data method uses the stored handle, so calling one before any open
 * call fails on a null database.
 */
package com.zalriria.common.misc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteAdapter {

	public static final String MYDATABASE_NAME 	= "db_zalriria";
	public static final String MYDATABASE_TABLE = "settings_applications";
	public static final String KEY_ID 			= "_id";
	public static final String KEY_CONTENT 		= "application_pkg_name";
	public static final String KEY_CHECKED 		= "checked";
	public static final int MYDATABASE_VERSION 	= 1;
	/**
	 * Runs from SQLiteHelper.onCreate only when the database is first created; checked falls back
	 * to 0 when an insert leaves it out.
	 */
	private static final String SCRIPT_CREATE_DATABASE =
			"create table " + MYDATABASE_TABLE + " (" 
					+ KEY_ID + " integer primary key autoincrement, " 
					+ KEY_CONTENT + " text not null, " 
					+ KEY_CHECKED + " integer default 0"
					+ ");";

	private SQLiteHelper sqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;

	private Context context;

	public SQLiteAdapter(Context aContext){
		context = aContext;
	}

	/**
	 * Each open call builds a fresh helper and replaces the earlier handle, so close only closes
	 * the most recent helper.
	 */
	public SQLiteAdapter openToRead() throws SQLException{
		sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME, null, MYDATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getReadableDatabase();
		return this;
	}
	public SQLiteAdapter openToWrite() throws SQLException{
		sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME, null, MYDATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getWritableDatabase();
		return this;
	}
	public void close(){
		sqLiteHelper.close();
	}
	/**
	 * The boolean is stored as 1 or 0 so that queueChecked can match checked=1; the result is the
	 * new row id, or -1 if SQLite reports an error.
	 */
	public long insert(String content, boolean checked){
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_CONTENT, content);
		contentValues.put(KEY_CHECKED, checked ? 1 : 0);
		return sqLiteDatabase.insert(MYDATABASE_TABLE, null, contentValues);
	}
	public int deleteAll(){
		return sqLiteDatabase.delete(MYDATABASE_TABLE, null, null);
	}
	/**
	 * Returns every row with these three columns; the cursor is not closed here, so the caller
	 * must close it.
	 */
	public Cursor queueAll(){
		String[] columns = new String[] {KEY_ID, KEY_CONTENT, KEY_CHECKED};
		Cursor cursor = sqLiteDatabase.query(MYDATABASE_TABLE, columns, null, null, null, null, null);
		return cursor;
	}
	/**
	 * SELECT * gives the same three columns as queueAll, but only for rows whose flag was stored
	 * as 1.
	 */
	public Cursor queueChecked(){
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "+MYDATABASE_TABLE+" WHERE "+KEY_CHECKED+"=1", null);
		return cursor;
	}
	public Cursor getCursorByContent(String value){
		// Value is bound as an argument; a null value is matched as the text "null"
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "+MYDATABASE_TABLE+" WHERE "+KEY_CONTENT+"=? LIMIT 1", new String[] {String.valueOf(value)});
		return cursor;
	}
	public class SQLiteHelper extends SQLiteOpenHelper{
		public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SCRIPT_CREATE_DATABASE);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

}

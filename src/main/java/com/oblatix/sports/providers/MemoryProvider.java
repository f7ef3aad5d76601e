/*
 * Content provider backed by an in-memory SQLite database with an account table and a wifi table,
 * each seeded with one row when the provider is created. query and update pick the table through
 * uriMatcher, and unmatched URIs fall back to the account table. insert, delete and getType do
 * nothing, so the only rows are the seeded ones. The data lasts only as long as the process does.
 */
package com.oblatix.sports.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MemoryProvider extends ContentProvider {

	// In-memory database, discarded when the process ends
	private SQLiteDatabase database;
	
	private String defaultText = "";

	public static final class ColumnsAccount {
	}

	public static final class ColumnsWifi {
	}

	/**
	 * Clients pass these to query and update; their paths match the ones registered with
	 * uriMatcher below.
	 */
	public static final Uri ACCOUNT_URI = Uri
			.parse("content://com.geonaute.geyeconnect.memory/account");
	public static final Uri WIFI_URI = Uri
			.parse("content://com.geonaute.geyeconnect.memory/wifi");

	private static final int ACCOUNT = 100;
	private static final int WIFI = 101;
	private static final UriMatcher uriMatcher;

	static {
		// Unregistered URIs match as NO_MATCH, which sends them to the default branches of query
		// and update.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.geonaute.geyeconnect.memory", "account",
				ACCOUNT);
		uriMatcher.addURI("com.geonaute.geyeconnect.memory", "wifi", WIFI);
	}

	@Override
	public boolean onCreate() {
		// The ":memory:" path gives a private database that is shared by all calls on this
		// provider and lost when the process exits.
		database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
		if (database != null) {
			String createTableAccount = "create table if not exists account("
					+ "_id INTEGER PRIMARY KEY autoincrement,"
					+ "user_name text,"
					+ "real_user_name text,"
					+ "session_id text"
					+ ")";
			database.execSQL(createTableAccount);
			String createTableWifi = "create table if not exists wifi("
					+ "_id INTEGER PRIMARY KEY autoincrement,"
					+ "status INTEGER default -1" + ")";
			database.execSQL(createTableWifi);

			// Seeds one row per table so that later updates have a row to change; the wifi row's
			// status is -1, the same as the column default.
			ContentValues values = new ContentValues();
			values.put("session_id", "");
			database.insert("account", null, values);

			values = new ContentValues();
			values.put("status", -1);
			database.insert("wifi", null, values);
		}
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		int uriType = uriMatcher.match(uri);
		if (database != null) {
			switch (uriType) {
			case ACCOUNT:
				cursor = database.query("account", projection, selection,
						selectionArgs, null, null, sortOrder);
				break;
			case WIFI:
				cursor = database.query("wifi", projection, selection,
						selectionArgs, null, null, sortOrder);
				break;
			// Any unmatched URI reads the account table, just like ACCOUNT.
			default:
				cursor = database.query("account", projection, selection,
						selectionArgs, null, null, sortOrder);
				break;
			}
		}

		// Null when the database did not open.
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * No-op, like delete below.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		// Routes to tables the same way query does; returns the number of rows changed, or 0 if
		// there is no database.
		int uriType = uriMatcher.match(uri);
		int rowsUpdated = 0;
		if (database == null)
			return rowsUpdated;

		switch (uriType) {
		case ACCOUNT:
			rowsUpdated = database.update("account", values, selection,
					selectionArgs);
			break;
		case WIFI:
			rowsUpdated = database.update("wifi", values, selection,
					selectionArgs);
			break;
		default:
			rowsUpdated = database.update("account", values, selection,
					selectionArgs);
			break;
		}

		return rowsUpdated;
	}

}

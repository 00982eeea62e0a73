/*
 * Exposes a single SQLite table, "cameras", through Android's ContentProvider interface. onCreate
 * reads the authority from a string resource, registers the "cameras" path under code 0 in a
 * static UriMatcher and opens the database through DatabaseHelper; the other methods rely on that
 * matcher and helper already existing. Query, update and delete throw for any URI that does not
 * match. Insert skips the matcher and writes to whatever table the URI's last path segment names.
 * Delete and query cooperate through content resolver change notifications.
 */
package com.dalvarix.android.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.prosegur.android.R;

/**
 * Camera Database ContentProvider class
 *
 */
public class CMContentProvider extends ContentProvider {

	// /////////////////////////////////////////
	// ATRIBUTES
	// /////////////////////////////////////////

	// definitions for camera table
	public static String authority;
	/**
	 * Static and only assigned in onCreate, so every instance shares it and a later onCreate
	 * replaces it.
	 */
	private static UriMatcher uriMatcher;

	/**
	 * Database helper for handling database creation or version updates
	 * 
	 */
	private DatabaseHelper dbHelper;

	// /////////////////////////////////////////
	// DATABASE URI
	// /////////////////////////////////////////

	@Override
	public String getType(final Uri uri) {
		String result;

		switch (uriMatcher.match(uri)) {
		case 0:
			result = "vnd.android.cursor.dir/vnd.cameramanager.cameras";
			break;

		default:
			throw new IllegalArgumentException(
					"Exception ContentProvider: unsupported url" + uri);
		}
		return result;
	}

	@Override
	public boolean onCreate() {

		// set up data base stuff
		authority = getContext().getResources().getString(
				R.string.content_provider_parameter);
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "cameras", 0);

		// create or open the database
		dbHelper = new DatabaseHelper(getContext());
		// Opening here makes DatabaseHelper run onCreate or onUpgrade at provider startup instead
		// of on the first query.
		dbHelper.getWritableDatabase();
		Log.i("DATABASE", "database created");
		return true;

	}

	@Override
	public int delete(final Uri uri, final String selection,
			final String[] selectionArgs) {

		int result = 0;
		Log.i("DATABASE", "database delete");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case 0:
			result = db.delete("cameras", selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException(
					"Exception ContentProvider: unknowned url: " + uri);
		}

		// Cursors that query registered for this URI are told to reload, even when zero rows were
		// removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public synchronized Uri insert(final Uri uri, final ContentValues values) {

		Log.i("DATABASE", "database insert");

		if (values != null) {

			SQLiteDatabase db = null;

			try {
				db = dbHelper.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (db != null) {

				// A failed insert or thrown error skips setTransactionSuccessful, so
				// endTransaction in finally rolls the row back; the error is only printed.
				db.beginTransaction();

				try {
					// The table comes from the URI, for example ".../cameras" inserts into
					// "cameras"; the return value of insert, the new row id, is discarded.
					db.insert(uri.getLastPathSegment(), null, values);
					db.setTransactionSuccessful();

				} 
				catch (Exception e) {
					e.printStackTrace();

				} 
				catch (OutOfMemoryError e) {
					e.printStackTrace();

				} 
				finally {
					db.endTransaction();
				}
			}
		}

		// The incoming URI is returned unchanged whether or not a row was written.
		return uri;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {

		// querying database
		Log.i("DATABASE", "database queried");

		Cursor result = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case 0:
			// arm the query builder
			queryBuilder.setTables("cameras");
			result = queryBuilder.query(dbHelper.getReadableDatabase(),
					projection, selection, selectionArgs, null, null, sortOrder);
			// Registering this URI lets delete's notifyChange reach this cursor.
			result.setNotificationUri(getContext().getContentResolver(), uri);
			break;

		default:
			throw new IllegalArgumentException(
					"Exception ContentProvider: unknowned url: " + uri);
		}

		return result;

	}

	@Override
	public int update(final Uri uri, final ContentValues values,
			final String selection, final String[] selectionArgs) {
		int result = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case 0:
			// Returns the count of changed rows; unlike delete, no change notification is sent.
			result = db.update("cameras", values,
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException(
					"Exception ContentProvider: unknowned url: " + uri);
		}

		return result;
	}
}

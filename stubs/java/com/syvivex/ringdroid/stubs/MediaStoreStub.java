// Stand-in for the device's media database (the host's MediaStore provider): an in-memory SQLite
// table of audio with the columns MainActivity asks for. A run registers it under the media
// authority; it is never in the manifest.
package com.syvivex.ringdroid.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreStub extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT,"
				+ " _display_name TEXT, duration INTEGER, album TEXT, is_ringtone INTEGER DEFAULT 0,"
				+ " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
				+ " is_music INTEGER DEFAULT 0, title TEXT, title_key TEXT, artist TEXT)");
		return true;
	}

	/** The volume, internal or external, is the URI's first path segment. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// A null selectionArgs or selection fails here, though the platform provider accepts both.
		String[] args = new String[selectionArgs.length + 1];
		System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
		args[selectionArgs.length] = uri.getPathSegments().get(0);
		return db.query("audio", projection, "(" + selection + ") AND volume = ?", args, null,
				null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put("volume", uri.getPathSegments().get(0));
		values.put("title_key", values.getAsString("title").toLowerCase());
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and reports no rows, unlike the platform provider; update does the same.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

/*
 * A content provider over the single SQLite table "thumbnail", opened through the
 * PhotoFrameDbHelper that onCreate creates. The matcher knows one path, "thumbnail" under
 * authority, as code 0, and every other URI throws. Insert, update and delete notify observers,
 * and query cursors watch the requested URI, so writes wake anything observing it.
 */
package com.teltario.photoframe.picker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class PhotoFrameProvider extends ContentProvider {

	/**
	 * The matcher's single rule is built from this value in the static block, so it has to match
	 * the authority the provider is registered under.
	 */
	public static String authority = "com.teltario.photoframe.picker.provider";
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private PhotoFrameDbHelper dbHelper;
	static {
		uriMatcher.addURI(authority, "thumbnail", 0);
	}

	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase localSQLiteDatabase = dbHelper.getWritableDatabase();
		int result;
		switch (uriMatcher.match(uri)) {
		case 0:
			result = localSQLiteDatabase.delete("thumbnail", where, whereArgs);
			// Observers are notified even when no row was deleted.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException(new StringBuilder()
					.append("Cannot delete from URI=").append(uri).toString());
		}
		return result;
	}
	
	public String getType(Uri paramUri) {
		return null;
	}

	public Uri insert(Uri paramUri, ContentValues paramContentValues) {
		SQLiteDatabase localSQLiteDatabase = dbHelper.getWritableDatabase();
		long l;
		Uri localUri;
		switch (uriMatcher.match(paramUri)) {
		case 0:
			// SQLiteDatabase.insert returns -1 on failure, and the l > 0 test then yields a null
			// URI and skips notification.
			l = localSQLiteDatabase.insert("thumbnail", null,
					paramContentValues);
			if (l > 0L)
				localUri = ContentUris.withAppendedId(
						ThumbnailStore.CONTENT_URI, l);
			else {
				localUri = null;
			}
			break;
		default:
			throw new IllegalArgumentException(new StringBuilder()
					.append("Unknown URI=").append(paramUri).toString());
		}

		if (localUri != null)
			getContext().getContentResolver()
					.notifyChange(localUri, null);
		return localUri;
	}

	public boolean onCreate() {
		dbHelper = new PhotoFrameDbHelper(getContext());
		return true;
	}

	public Cursor query(Uri paramUri, String[] paramArrayOfString1,
			String paramString1, String[] paramArrayOfString2,
			String paramString2) {
		SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
		Cursor localCursor;
		switch (uriMatcher.match(paramUri)) {
		case 0:
			localSQLiteQueryBuilder.setTables("thumbnail");
			// No grouping or having clause is applied; the selection, its args and the sort order
			// pass through unchanged.
			localCursor = localSQLiteQueryBuilder.query(
					this.dbHelper.getReadableDatabase(), paramArrayOfString1,
					paramString1, paramArrayOfString2, null, null,
					paramString2);
			if (localCursor != null)
				localCursor.setNotificationUri(getContext()
						.getContentResolver(), paramUri);
			break;
		default:
			throw new IllegalArgumentException(new StringBuilder()
					.append("Unknown URI ").append(paramUri).toString());
		}
		return localCursor;
	}

	public int update(Uri paramUri, ContentValues paramContentValues,
			String paramString, String[] paramArrayOfString) {
		int result;
		SQLiteDatabase localSQLiteDatabase = dbHelper
				.getWritableDatabase();
		switch (uriMatcher.match(paramUri)) {
		case 0:
			result = localSQLiteDatabase.update("thumbnail", paramContentValues,
					paramString, paramArrayOfString);
			getContext().getContentResolver().notifyChange(paramUri, null);
			break;
		default:
			// Unlike the other operations, an unknown URI here throws
			// UnsupportedOperationException, which callers catching IllegalArgumentException will
			// not catch.
			throw new UnsupportedOperationException(new StringBuilder()
					.append("Cannot update URI=").append(paramUri).toString());
		}
		return result;
	}
}

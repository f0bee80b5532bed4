/*
 * Acts as the media store for tests that register it under MediaStore.AUTHORITY: insert appends an
 * (_id, _data) row and answers with the uri plus the new id, and query answers with the ids of
 * rows whose path equals the first selection argument, whatever the uri, projection, selection
 * text or order.
 */
package com.sellerex.hakiba;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The device's media store as a legacy (API 28) device keeps it: rows by their _data path. */
public class LegacyMediaProvider extends ContentProvider {
	private final MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor result = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
			// args must be non-null and non-empty; a path stored twice yields two ids.
			if (rows.getString(1).equals(args[0])) {
				result.addRow(new Object[]{rows.getInt(0)});
			}
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Ids run 1, 2, 3 from the row count; delete removes nothing, so they never repeat.
		int id = rows.getCount() + 1;
		rows.addRow(new Object[]{id, values.getAsString(MediaStore.MediaColumns.DATA)});
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

package org.zenlavia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The service a host ContentProvider forwards to: onCreate hands over the host provider (whose
 * authorities then cover the bundles' providers), the data calls go to the bundle provider of the
 * Uri's authority.
 */
public interface ProxyProvider {
	boolean onCreate(ContentProvider provider);

	int delete(Uri uri, String selection, String[] selectionArgs);

	String getType(Uri uri);

	Uri insert(Uri uri, ContentValues values);

	Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

	int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}

/*
 * Stores log entries in the single table of log.db. Only query and insert are supported, and
 * neither looks at the URI's path. Update and delete throw.
 */
package ru.cyvobex.therminal.log;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The log table: Logger inserts, the log screen and LogDialogFragment query.
 */
public class LogContentProvider extends ContentProvider {
    private static final String AUTHORITY = "ru.cyvobex.therminal.log";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + LogTable.TABLE_LOG);

    private LogDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new LogDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI under this authority reads the whole table, filtered only by the caller's
        // selection.
        Cursor cursor = helper.getReadableDatabase().query(LogTable.TABLE_LOG, projection, selection,
                selectionArgs, null, null, sortOrder);
        // The cursor watches the URI it was queried with, so a loader on CONTENT_URI reloads after
        // each insert notified on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(LogTable.TABLE_LOG, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // insert returns -1 when it fails, which gives a URI ending in /-1.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Log entries are not changed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Log entries are not deleted");
    }
}

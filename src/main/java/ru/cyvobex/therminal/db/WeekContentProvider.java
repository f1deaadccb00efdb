/*
 * Serves the week table, which has a fixed set of rows. A query can return the plain table or the
 * rows ordered from a given day. An update changes one row chosen by the id in the path. Inserting
 * or deleting throws.
 */
package ru.cyvobex.therminal.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * The week table. SORTED_CONTENT_URI/<day> lists the rows from that day on through the week,
 * wrapping round, with week_offset 0, then that day's row once more with week_offset 1.
 */
public class WeekContentProvider extends ContentProvider {
    private static final String AUTHORITY = "ru.cyvobex.therminal.db.week";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/week");
    public static final Uri SORTED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sorted");

    private static final int WEEK = 1;
    private static final int WEEK_ID = 2;
    private static final int SORTED = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "week", WEEK);
        MATCHER.addURI(AUTHORITY, "week/#", WEEK_ID);
        MATCHER.addURI(AUTHORITY, "sorted/#", SORTED);
    }

    private static final String COLUMNS = "_id, day, time1, enabled1, time2, enabled2";
    /**
     * "+ 7" keeps the remainder from going negative, because SQLite's % takes the sign of its left
     * side. With days 0 to 6 and an argument of 5, days_ahead is 0 for day 5, 1 for day 6, 2 for
     * day 0 and so on up to 6 for day 4. The second SELECT adds day 5 again with 7, giving 8 rows.
     * The UNION takes its column names from the first SELECT.
     */
    private static final String SORTED_QUERY = "SELECT " + COLUMNS + ", 0 AS week_offset,"
            + " (day - CAST(? AS INTEGER) + 7) % 7 AS days_ahead FROM " + WeekTable.TABLE_WEEK
            + " UNION ALL SELECT " + COLUMNS + ", 1, 7 FROM " + WeekTable.TABLE_WEEK
            + " WHERE day = CAST(? AS INTEGER) ORDER BY days_ahead";

    private WeekDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new WeekDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case WEEK:
                cursor = helper.getReadableDatabase().query(WeekTable.TABLE_WEEK, projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case SORTED:
                String day = uri.getLastPathSegment();
                // The day is passed twice, once for each placeholder.
                cursor = helper.getReadableDatabase().rawQuery(SORTED_QUERY, new String[]{day, day});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != WEEK_ID) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The row is chosen by the id in the path, and the caller's selection is ignored.
        int count = helper.getWritableDatabase().update(WeekTable.TABLE_WEEK, values,
                WeekTable.COLUMN_ID + "=?", new String[]{uri.getLastPathSegment()});
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The week has a fixed set of rows");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The week has a fixed set of rows");
    }
}

/*
 * Serves two tables of the floating database, the schedule rows and their alarms, through one
 * authority. MATCHER turns each URI into a code, and every method switches on that code to choose
 * the table. Any code a method does not handle throws IllegalArgumentException. Each returned
 * cursor watches the URI it was queried with. Each write notifies observers on the URI it was
 * given, so loaders watching that URI reload.
 */
package ru.cyvobex.therminal.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The rotating schedule's rows and its generated alarms. SORTED_CONTENT_URI/<id> lists the rows in
 * rotation order from that row: rows with _id >= id, then the rest, each part by _id.
 */
public class FloatingContentProvider extends ContentProvider {
    private static final String AUTHORITY = "ru.cyvobex.therminal.db.floating";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/floating");
    public static final Uri SORTED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sorted");
    public static final Uri ALARMS_URI = Uri.parse("content://" + AUTHORITY + "/alarms");

    /**
     * match returns UriMatcher.NO_MATCH for any other path, which lands in each method's default
     * branch.
     */
    private static final int FLOATING = 1;
    private static final int FLOATING_ID = 2;
    private static final int SORTED = 3;
    private static final int ALARMS = 4;
    private static final int ALARM_ID = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "floating", FLOATING);
        // "#" matches only a numeric segment, so a path such as "floating/abc" matches nothing.
        MATCHER.addURI(AUTHORITY, "floating/#", FLOATING_ID);
        MATCHER.addURI(AUTHORITY, "sorted/#", SORTED);
        MATCHER.addURI(AUTHORITY, "alarms", ALARMS);
        MATCHER.addURI(AUTHORITY, "alarms/#", ALARM_ID);
    }

    /**
     * "_id < id" is 0 for rows at or after the start and 1 for rows before it, so the later rows
     * sort first. For ids 1 to 5 and an argument of 3, the order is 3, 4, 5, 1, 2. The CAST makes
     * the bound text argument compare as a number.
     */
    private static final String SORTED_QUERY = "SELECT * FROM " + FloatingTable.TABLE_FLOATING
            + " ORDER BY _id < CAST(? AS INTEGER), _id";
    private static final String BY_ID = "_id=?";

    private FloatingDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new FloatingDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case FLOATING:
                cursor = db.query(FloatingTable.TABLE_FLOATING, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SORTED:
                // For this URI the projection, selection and sortOrder are ignored, and every
                // column is returned.
                cursor = db.rawQuery(SORTED_QUERY, new String[]{uri.getLastPathSegment()});
                break;
            case ALARMS:
                cursor = db.query(FloatingAlarmTable.TABLE_FLOATING_ALARM, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case FLOATING:
                table = FloatingTable.TABLE_FLOATING;
                break;
            case ALARMS:
                table = FloatingAlarmTable.TABLE_FLOATING_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // insert returns -1 when it fails, which gives a URI ending in /-1.
        long id = helper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only a single row of the schedule table can be updated. The row is chosen by the id in
        // the path, and the selection arguments are ignored.
        if (MATCHER.match(uri) != FLOATING_ID) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        int count = helper.getWritableDatabase().update(FloatingTable.TABLE_FLOATING, values, BY_ID,
                new String[]{uri.getLastPathSegment()});
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // This is read before matching. For the ALARMS URI it holds "alarms" and is not used.
        String[] id = {uri.getLastPathSegment()};
        int count;
        switch (MATCHER.match(uri)) {
            case FLOATING_ID:
                count = db.delete(FloatingTable.TABLE_FLOATING, BY_ID, id);
                break;
            case ALARMS:
                // Here the caller's selection chooses the rows. A null selection deletes every
                // alarm.
                count = db.delete(FloatingAlarmTable.TABLE_FLOATING_ALARM, selection, selectionArgs);
                break;
            case ALARM_ID:
                count = db.delete(FloatingAlarmTable.TABLE_FLOATING_ALARM, BY_ID, id);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are given for any URI.
        return null;
    }
}

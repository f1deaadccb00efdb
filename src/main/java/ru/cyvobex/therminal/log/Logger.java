/*
 * Records a message with its level and the current time in milliseconds as a new row through the
 * log content provider, then mirrors debug and error messages to logcat.
 */
package ru.cyvobex.therminal.log;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

public class Logger {

    public static final String ERROR = "error";
    public static final String DEBUG = "debug";
    private static final String TAG = "TherminalLog";

    public static void log(final Context context, final String level, final String message) {
        ContentValues values = new ContentValues();
        values.put(LogTable.COLUMN_LEVEL, level);
        values.put(LogTable.COLUMN_MESSAGE, message);
        long time = System.currentTimeMillis();
        values.put(LogTable.COLUMN_TIME, time);
        context.getContentResolver().insert(LogContentProvider.CONTENT_URI, values);
        // The row is inserted before this check, so levels other than DEBUG and ERROR are stored
        // but not echoed to logcat.
        if (level.equals(DEBUG)) {
            Log.d(TAG, message);
        } else if (level.equals(ERROR)) {
            Log.e(TAG, message);
        }
    }

}

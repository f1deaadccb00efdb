/*
 * Defines tableFloating, where each row holds two time values with an enabled flag for each.
 * onCreate creates the table and fills it with default rows, and onUpgrade rebuilds it from
 * scratch.
 */
package ru.cyvobex.therminal.db;

import android.database.sqlite.SQLiteDatabase;

public class FloatingTable {
    public static final String COLUMN_ENABLED_1 = "enabled1";
    public static final String COLUMN_ENABLED_2 = "enabled2";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIME_1 = "time1";
    public static final String COLUMN_TIME_2 = "time2";
    private static final String DATABASE_CREATE = "create table tableFloating (_id integer primary key autoincrement, time1 integer, enabled1 integer, time2 integer, enabled2 integer);";
    public static final String TABLE_FLOATING = "tableFloating";
    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_TIME_1, COLUMN_ENABLED_1, COLUMN_TIME_2, COLUMN_ENABLED_2};

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        // Seeds four rows, which get ids 1 to 4 from autoincrement and alternate between enabled
        // and disabled. All four share the time values 1000 and 1800.
        database.execSQL("INSERT INTO tableFloating (time1, enabled1, time2, enabled2) VALUES (1000, 1, 1800, 1)");
        database.execSQL("INSERT INTO tableFloating (time1, enabled1, time2, enabled2) VALUES (1000, 0, 1800, 0)");
        database.execSQL("INSERT INTO tableFloating (time1, enabled1, time2, enabled2) VALUES (1000, 1, 1800, 1)");
        database.execSQL("INSERT INTO tableFloating (time1, enabled1, time2, enabled2) VALUES (1000, 0, 1800, 0)");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Version numbers are ignored here: every upgrade drops the table, losing any stored
        // edits, and then reruns onCreate so the four default rows come back.
        database.execSQL("DROP TABLE IF EXISTS tableFloating");
        onCreate(database);
    }
}

/*
 * Defines tableWeek, where each row holds a day number and two time values, each with an enabled
 * flag. onCreate creates the table with seven rows already filled in, and onUpgrade rebuilds it
 * from scratch.
 */
package ru.cyvobex.therminal.db;

import android.database.sqlite.SQLiteDatabase;

public class WeekTable {
    public static final String COLUMN_DAY = "day";
    public static final String COLUMN_ENABLED_1 = "enabled1";
    public static final String COLUMN_ENABLED_2 = "enabled2";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIME_1 = "time1";
    public static final String COLUMN_TIME_2 = "time2";
    /**
     * The day column is stored apart from _id, and in a freshly seeded table both run from 1 to 7
     * together.
     */
    private static final String DATABASE_CREATE = "create table tableWeek (_id integer primary key autoincrement, day integer, time1 integer, enabled1 integer, time2 integer, enabled2 integer);";
    public static final String TABLE_WEEK = "tableWeek";
    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_DAY, COLUMN_TIME_1, COLUMN_ENABLED_1, COLUMN_TIME_2, COLUMN_ENABLED_2};

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        // Inserts one row for each day from 1 to 7, all with times 1000 and 1800. Days 1 and 7
        // start with both flags off, and days 2 to 6 start with both flags on.
        database.execSQL("INSERT INTO tableWeek (day, time1, enabled1, time2, enabled2) VALUES (1, 1000, 0, 1800, 0)");
        database.execSQL("INSERT INTO tableWeek (day, time1, enabled1, time2, enabled2) VALUES (2, 1000, 1, 1800, 1)");
        database.execSQL("INSERT INTO tableWeek (day, time1, enabled1, time2, enabled2) VALUES (3, 1000, 1, 1800, 1)");
        database.execSQL("INSERT INTO tableWeek (day, time1, enabled1, time2, enabled2) VALUES (4, 1000, 1, 1800, 1)");
        database.execSQL("INSERT INTO tableWeek (day, time1, enabled1, time2, enabled2) VALUES (5, 1000, 1, 1800, 1)");
        database.execSQL("INSERT INTO tableWeek (day, time1, enabled1, time2, enabled2) VALUES (6, 1000, 1, 1800, 1)");
        database.execSQL("INSERT INTO tableWeek (day, time1, enabled1, time2, enabled2) VALUES (7, 1000, 0, 1800, 0)");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every upgrade discards the stored rows, so user changes are lost and the seven default
        // rows are inserted again.
        database.execSQL("DROP TABLE IF EXISTS tableWeek");
        onCreate(database);
    }
}

/*
 * Holds the log table's name, its column names and the SQL that creates it, with static create and
 * upgrade steps that take an open database. ALL_COLUMNS is the projection other classes pass to
 * queries.
 */
package ru.cyvobex.therminal.log;

import android.database.sqlite.SQLiteDatabase;

/**
 * Logic for creating and updating the log table.
 *
 */
public class LogTable {
    public static final String TABLE_LOG = "log";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_MESSAGE = "message";

    public static final String[] ALL_COLUMNS = new String[] { COLUMN_ID,
            COLUMN_TIME, COLUMN_LEVEL, COLUMN_MESSAGE };

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_LOG + " (" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_TIME
            + " integer not null, " + COLUMN_LEVEL
            + " text not null, " + COLUMN_MESSAGE
            + " text not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Upgrading drops the table and recreates it empty, so every stored entry is lost whatever
        // the old and new versions are.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
        onCreate(database);
    }

}

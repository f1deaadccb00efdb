/*
 * Defines the tableFloatingAlarm SQLite table, where each row holds a time and a fired flag.
 * FloatingDatabaseHelper calls onCreate to create the table and onUpgrade to rebuild it.
 */
package ru.cyvobex.therminal.db;

import android.database.sqlite.SQLiteDatabase;

public class FloatingAlarmTable {
    public static final String COLUMN_FIRED = "fired";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIME = "time";
    private static final String DATABASE_CREATE = "create table tableFloatingAlarm (_id integer primary key autoincrement, time integer, fired integer);";
    public static final String TABLE_FLOATING_ALARM = "tableFloatingAlarm";
    /**
     * Every column in table order, for use as a query projection.
     */
    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_TIME, COLUMN_FIRED};

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Both version numbers are ignored, so any upgrade drops the table and its rows and then
     * recreates it empty.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS tableFloatingAlarm");
        onCreate(database);
    }
}

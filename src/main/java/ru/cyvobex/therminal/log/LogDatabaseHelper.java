/*
 * Opens log.db at version 1 and leaves creating and upgrading the table to LogTable.
 */
package ru.cyvobex.therminal.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "log.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, with the old and new numbers, the next
     * time the database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    public LogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        LogTable.onCreate(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogTable.onUpgrade(db, oldVersion, newVersion);
    }
}

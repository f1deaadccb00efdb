/*
 * Opens week.db through SQLiteOpenHelper, whose first-open and upgrade callbacks both hand the
 * database to WeekTable, the only table this helper creates.
 */
package ru.cyvobex.therminal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WeekDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "week.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 7;

    public WeekDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        WeekTable.onCreate(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        WeekTable.onUpgrade(db, oldVersion, newVersion);
    }
}

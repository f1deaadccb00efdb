/*
 * Opens floating.db through SQLiteOpenHelper, which calls onCreate when the file is first opened
 * and onUpgrade when the stored version is below 2. Both hooks hand the database to FloatingTable
 * and then to FloatingAlarmTable, so the file holds both tables.
 */
package ru.cyvobex.therminal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FloatingDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "floating.db";
    private static final int DATABASE_VERSION = 2;

    public FloatingDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        FloatingTable.onCreate(db);
        FloatingAlarmTable.onCreate(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FloatingTable.onUpgrade(db, oldVersion, newVersion);
        FloatingAlarmTable.onUpgrade(db, oldVersion, newVersion);
    }
}

/*
 * Runs a rotating day schedule in which each row of the floating table stands for one day. The
 * rows cycle from a chosen start row and start date that are kept in SharedPreferences.
 * generateAlarms turns the enabled times of the upcoming days into rows of an alarm table.
 * updateAlarm takes the lowest-id alarm row and arms a single AlarmManager wakeup, one heating
 * duration early. The armed time and id are also saved, so init can arm them again. init must run
 * first, because every method uses the context it stores.
 */
package ru.cyvobex.therminal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.Date;

import ru.cyvobex.therminal.alarm.FloatingScheduleAlarm;
import ru.cyvobex.therminal.db.FloatingAlarmTable;
import ru.cyvobex.therminal.db.FloatingContentProvider;
import ru.cyvobex.therminal.db.FloatingTable;
import ru.cyvobex.therminal.log.Logger;

/**
 * This is class that manages Floating schedule: sets start date, date id and
 * so on. It also contains method for calculating current alarm.
 */

public class FloatingScheduleManager {

    /* SharedPreferences keys */

    private static final String FILENAME = "floatingScheduleManagerSettings";
    /**
     * Row id of the day that falls on the start date; defaults to 1 when unset.
     */
    private static final String START_DATE_ID = "startDateId";
    private static final String START_DATE = "startDate";
    /**
     * Time and alarm-row id of the currently armed wakeup; 0 means none is armed.
     */
    private static final String ALARM_TIME = "alarmTime";
    private static final String ALARM_ID = "alarmId";

    public static FloatingScheduleManager getInstance() {
        return ourInstance;
    }

    private static FloatingScheduleManager ourInstance = new FloatingScheduleManager();

    /**
     * Set only by init; it stays null until init is called.
     */
    private Context context;

    private FloatingScheduleManager() {
    }

    public void setStartDateId(long id) {
        context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)
               .edit()
               .putLong(START_DATE_ID, id)
               .commit();
    }

    /**
     * Counts whole days since the start date and adds the start row's index; the sum modulo the
     * row count gives today's row. Example: 3 rows, one row with a smaller id than the start id
     * (offset 1), 3 days elapsed: (3 + 1) % 3 = 1, so the row at position 1 is returned. With no
     * rows it returns 0.
     */
    public long getCurrentDateId() {
        long startDateId = getStartDateId();
        long startDate = getStartDate();
        Calendar start = Calendar.getInstance();
        start.setTime(new Date(startDate));

        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long nowTime = now.getTimeInMillis();
        // Milliseconds to days, e.g. 259200000 ms gives 3. Rounded, because a daylight-saving
        // change makes the difference an hour more or less than whole days.
        int differenceDays = (int) Math.round((nowTime - startDate) / 1000.0 / 60 / 60 / 24);
        // The offset is the number of rows whose id is below the start id, which gives the start
        // row's index when rows come back in id order.
        Cursor startCursor = context.getContentResolver().query(FloatingContentProvider.CONTENT_URI, FloatingTable.ALL_COLUMNS, "_id<" + startDateId, null, null);
        int offset = startCursor.getCount();
        startCursor.close();
        Cursor cursor = context.getContentResolver().query(FloatingContentProvider.CONTENT_URI, FloatingTable.ALL_COLUMNS, null, null, null);
        int count = cursor.getCount();
        long currentId;
        if (count == 0) {
            currentId = 0;
        } else {
            int position = (differenceDays + offset) % count;
            cursor.moveToPosition(position);
            currentId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        cursor.close();
        return currentId;
    }

    public long getStartDateId() {
        return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getLong(START_DATE_ID, 1);
    }

    /**
     * Cut to local midnight so getCurrentDateId, which also uses midnight for now, finds whole-day
     * differences.
     */
    public void setStartDate(long date) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(date));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)
               .edit()
               .putLong(START_DATE, c.getTimeInMillis())
               .commit();
    }

    /**
     * Remove all previous alarms and recreate them according to current settings
     */
    public void generateAlarms() {
        // Clears every stored alarm row first, so the rows left afterwards come only from the
        // current settings.
        context.getContentResolver().delete(FloatingContentProvider.ALARMS_URI, null, null);
        getCurrentDateId();
        // The sorted query is keyed by today's row id. Each row's cursor position is then used as
        // its number of days from today, with position 0 being today.
        Cursor sortedDatesCursor = context.getContentResolver().query(Uri.parse(FloatingContentProvider.SORTED_CONTENT_URI + "/" + getCurrentDateId()), FloatingTable.ALL_COLUMNS, null, null, null);
        if (sortedDatesCursor.getCount() > 0) {
            // Puts the cursor before the first row, so the loop's first moveToNext lands on row 0.
            sortedDatesCursor.moveToPosition(-1);
            boolean hasEntry = false;
            while (sortedDatesCursor.moveToNext()) {
                int offset = sortedDatesCursor.getPosition();
                if (sortedDatesCursor.getInt(sortedDatesCursor.getColumnIndexOrThrow("enabled1")) == 1) {
                    int time = sortedDatesCursor.getInt(sortedDatesCursor.getColumnIndexOrThrow("time1"));
                    hasEntry |= processAlarmTime(time, offset);
                }

                if (sortedDatesCursor.getInt(sortedDatesCursor.getColumnIndexOrThrow("enabled2")) == 1) {
                    int time = sortedDatesCursor.getInt(sortedDatesCursor.getColumnIndexOrThrow("time2"));
                    hasEntry |= processAlarmTime(time, offset);
                }
            }
            // updateAlarm runs only when at least one row was stored, so its own call to
            // generateAlarms on an empty table cannot loop.
            if (hasEntry) {
                updateAlarm();
            } else {
                cancelAlarm();
            }
        } else {
            cancelAlarm();
        }
        sortedDatesCursor.close();
    }

    /**
     * time is hhmm, e.g. 1830 with offset 2 is 18:30 two days from today. Stores it only if its
     * start, the heating duration earlier, is not already past, and returns whether it stored it.
     */
    private boolean processAlarmTime(int time, int offset) {
        boolean stored = false;

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, time / 100);
        alarmTime.set(Calendar.MINUTE, (time % 100));
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);
        // Days are added after the clock fields are set, so the time of day stays fixed across the
        // offset.
        alarmTime.add(Calendar.DATE, offset);
        // getHeatingDuration is added to a millisecond time, so it is used here in milliseconds.
        if (System.currentTimeMillis() + SettingsManager.getHeatingDuration(context) <= alarmTime.getTimeInMillis()) {
            ContentValues values = new ContentValues();
            values.put("time", alarmTime.getTimeInMillis());
            context.getContentResolver().insert(FloatingContentProvider.ALARMS_URI, values);
            stored = true;
        }
        return stored;
    }

    private long decimalTimeToMillis(int time) {
        int hh = time / 100;
        int mm = time % 100;
        return (hh*60 + mm)*60*1000;
    }

    public long getStartDate() {
        // 0 means no start date is saved yet. Today's midnight is then stored and read back.
        long date = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getLong(START_DATE, 0);
        if (date == 0) {
            setStartDate(System.currentTimeMillis());
            date = getStartDate();
        }
        return date;
    }

    public void init(Context context) {
        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Arms the last saved wakeup again; a saved time already in the past is handled by
        // setAlarm.
        long alarmTime = prefs.getLong(ALARM_TIME, 0);
        long alarmId = prefs.getLong(ALARM_ID, 0);
        if (alarmTime > 0) {
            setAlarm(alarmTime, alarmId);
        }
    }

    public void setAlarm(long time, long alarmId) {
        // A past time deletes that alarm row, and updateAlarm then moves on to the next lowest-id
        // row.
        if (time < System.currentTimeMillis()) {
            Logger.log(context, "debug", "Skipping FS alarm in past");
            context.getContentResolver().delete(Uri.parse(FloatingContentProvider.ALARMS_URI + "/" + alarmId), null, null);
            updateAlarm();
        } else {
            Logger.log(context, "debug", "FS alarm set to " + new Date(time).toString());
            // Saved before arming so that init can arm the same alarm again later.
            saveAlarm(time, alarmId);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, FloatingScheduleAlarm.class);
            intent.putExtra(ALARM_ID, alarmId);
            // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so a new alarm
            // replaces the pending one instead of adding a second.
            PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pIntent);
        }
    }

    private void saveAlarm(long time, long id) {
        context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)
               .edit()
               .putLong(ALARM_TIME, time)
               .putLong(ALARM_ID, id)
               .commit();
    }

    public void cancelAlarm() {
        Logger.log(context, "debug", "FS alarm cancelled");
        // Clearing the saved pair stops init from arming the alarm again.
        saveAlarm(0, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built like the intent in setAlarm but without the extra. PendingIntent matching ignores
        // extras, so cancel finds the armed alarm.
        Intent intent = new Intent(context, FloatingScheduleAlarm.class);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pIntent);
    }

    public void updateAlarm() {
        // Alarms are armed only while both the work schedule and the floating schedule settings
        // are on; otherwise any armed alarm is cancelled.
        if (SettingsManager.isWorkScheduleEnabled(context) && SettingsManager.isFloatingScheduleEnabled(context)) {
            // The sort argument also carries LIMIT 1, so at most the lowest-id alarm row comes
            // back.
            Cursor alarmCursor = context.getContentResolver().query(FloatingContentProvider.ALARMS_URI, FloatingAlarmTable.ALL_COLUMNS, null, null, "_id ASC LIMIT 1");
            if (alarmCursor.getCount() == 0) {
                Logger.log(context, "debug", "Alarm list is empty, generating...");
                alarmCursor.close();
                generateAlarms();
                alarmCursor = context.getContentResolver().query(FloatingContentProvider.ALARMS_URI, FloatingAlarmTable.ALL_COLUMNS, null, null, "_id ASC LIMIT 1");
                if (alarmCursor.getCount() == 0) {
                    Logger.log(context, "debug", "Still no alarm in list, quitting");
                    alarmCursor.close();
                    return;
                }
            }
            alarmCursor.moveToFirst();
            long id = alarmCursor.getLong(alarmCursor.getColumnIndexOrThrow("_id"));
            long time = alarmCursor.getLong(alarmCursor.getColumnIndexOrThrow("time"));
            alarmCursor.close();
            // The stored time is when heating should be done. The wakeup fires one heating
            // duration earlier.
            time -= SettingsManager.getHeatingDuration(context);
            setAlarm(time, id);
        } else {
            cancelAlarm();
        }
    }
}

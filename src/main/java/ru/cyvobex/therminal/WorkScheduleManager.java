/*
 * Singleton that keeps one AlarmManager wakeup scheduled for the next heating start taken from the
 * weekly schedule. init must run first because every method uses the stored context; it restores
 * the saved alarm time from shared preferences. updateAlarm checks the settings, asks
 * getNextAlarmTime for the next start and either sets or cancels the alarm. setAlarm and
 * cancelAlarm persist the time, with 0 meaning none, and target the same WorkScheduleAlarm
 * PendingIntent. When WorkScheduleAlarm fires, it calls updateAlarm to schedule the next one.
 */
package ru.cyvobex.therminal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.Date;

import ru.cyvobex.therminal.alarm.WorkScheduleAlarm;
import ru.cyvobex.therminal.db.WeekContentProvider;
import ru.cyvobex.therminal.db.WeekTable;
import ru.cyvobex.therminal.log.Logger;

public class WorkScheduleManager {

    private static WorkScheduleManager ourInstance = new WorkScheduleManager();
    private static final String FILENAME = "workScheduleManagerSettings";
    private static final String ALARM_TIME = "alarmTime";
    private Context context;

    public static WorkScheduleManager getInstance() {
        return ourInstance;
    }

    private WorkScheduleManager() {
    }

    public void init(Context context) {
        this.context = context;
        SharedPreferences settings = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // A saved 0 means no alarm; a saved time that is already past is sent on by setAlarm to
        // updateAlarm to be recomputed.
        long alarmTime = settings.getLong(ALARM_TIME, 0);

        if (alarmTime > 0) {
            setAlarm(alarmTime);
        }
    }

    public void setAlarm(long time) {
        // A past time isn't scheduled. The alarm is recomputed instead, and getNextAlarmTime only
        // returns times later than now.
        if (time < System.currentTimeMillis()) {
            Logger.log(context, "debug", "Skipping WS alarm in past");
            updateAlarm();
        } else {
            Logger.log(context, "debug", "WS alarm set to " + new Date(time).toString());
            saveAlarm(time);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, WorkScheduleAlarm.class);
            // Request code 0 and the same explicit intent are used in cancelAlarm, so both refer
            // to one PendingIntent, and a new set replaces the earlier alarm.
            PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pIntent);
        }
    }

    private void saveAlarm(long time) {
        context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).edit().putLong(ALARM_TIME, time).commit();
    }

    public void cancelAlarm() {
        Logger.log(context, "debug", "WS alarm cancelled");
        saveAlarm(0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WorkScheduleAlarm.class);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pIntent);
    }

    /**
     * Walks the rows returned for today's day-of-week URI in cursor order. For each row it checks
     * time1 before time2 and returns the first enabled one whose start, the scheduled time minus
     * the heating duration, is still later than now. It returns 0 if there is none, and it closes
     * the cursor on every return.
     */
    public long getNextAlarmTime() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Cursor c = context.getContentResolver().query(Uri.parse(WeekContentProvider.SORTED_CONTENT_URI + "/" + dayOfWeek),
                WeekTable.ALL_COLUMNS, null, null, null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            int time1 = c.getInt(c.getColumnIndexOrThrow("time1"));
            boolean enabled1 = c.getInt(c.getColumnIndexOrThrow("enabled1")) == 1;

            int time2 = c.getInt(c.getColumnIndexOrThrow("time2"));
            boolean enabled2 = c.getInt(c.getColumnIndexOrThrow("enabled2")) == 1;

            int day = c.getInt(c.getColumnIndexOrThrow("day"));
            int weekOffset = c.getInt(c.getColumnIndexOrThrow("week_offset"));
            long current = System.currentTimeMillis();
            long startTime;


            if (enabled1) {
                long time = getTime(day, time1, weekOffset);
                startTime = time - SettingsManager.getHeatingDuration(context);

                if (startTime > current) {
                    c.close();
                    return startTime;
                }
            }

            if (enabled2) {
                long time = getTime(day, time2, weekOffset);
                startTime = time - SettingsManager.getHeatingDuration(context);

                if (startTime > current) {
                    c.close();
                    return startTime;
                }
            }

            c.moveToNext();
        }
        c.close();

        return 0;
    }

    /**
     * Converts a weekday, an HHMM time and a week offset into epoch millis. On a Wednesday (4),
     * day 2 gives (7 - 4 + 2) % 7 = 5 days ahead, weekOffset 1 adds 7 more, and time 730 sets
     * 07:30:00.000. The same weekday gives offset 0, which means today even if that time has
     * already passed.
     */
    private long getTime(int day, int time, int weekOffset) {
        Calendar now = Calendar.getInstance();
        int offset = ((7 - now.get(Calendar.DAY_OF_WEEK) + day) % 7);
        now.add(Calendar.DAY_OF_YEAR, offset + weekOffset * 7);
        now.set(Calendar.HOUR_OF_DAY, time / 100);
        now.set(Calendar.MINUTE, time % 100);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTime().getTime();
    }

    /**
     * Both the work schedule and the week schedule settings must be enabled; otherwise any pending
     * alarm is cancelled and the saved time reset to 0.
     */
    public void updateAlarm() {
        if (SettingsManager.isWorkScheduleEnabled(context) && SettingsManager.isWeekScheduleEnabled(context)) {
            long nextTime = getNextAlarmTime();
            // 0 means no upcoming scheduled time
            if (nextTime > 0) {
                setAlarm(nextTime);
            } else {
                cancelAlarm();
            }
        } else {
            cancelAlarm();
        }
    }

}

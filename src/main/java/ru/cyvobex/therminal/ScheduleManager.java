/*
 * Holds one wake-up alarm for the one-off scheduled start, which fires the ScheduleOnceAlarm
 * service. The alarm time is persisted in its own preference file so that init can re-arm it. init
 * must run before the other methods, since they use the stored context. updateAlarm derives the
 * time from settings, moving the alarm earlier by the heating duration, and either sets it or
 * cancels it.
 */
package ru.cyvobex.therminal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;

import ru.cyvobex.therminal.alarm.ScheduleOnceAlarm;
import ru.cyvobex.therminal.log.Logger;

public class ScheduleManager  {
    private static final String ALARM_TIME = "alarmTime";
    private static final String FILENAME = "scheduleManagerSettings";

    /**
     * Eagerly created singleton; context stays null until init is called.
     */
    private static ScheduleManager ourInstance = new ScheduleManager();
    private Context context;

    public static ScheduleManager getInstance() {
        return ourInstance;
    }

    private ScheduleManager() {
    }

    public void init(Context context) {
        this.context = context;
        SharedPreferences preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        long alarmTime = preferences.getLong(ALARM_TIME, 0);
        // A stored 0 means there is no pending alarm; a stored time already in the past is dropped
        // by setAlarm.
        if (alarmTime > 0) {
            setAlarm(alarmTime);
        }
    }

    public void setAlarm(long time) {
        // Past times are neither saved nor scheduled, so any earlier alarm and its saved value
        // stay as they were.
        if (time < System.currentTimeMillis()) {
            Logger.log(context, "debug", "Skipping alarm in past");
            return;
        }

        Logger.log(context, "debug", "Schedule alarm set to " + new Date(time).toString());

        saveAlarm(time);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScheduleOnceAlarm.class);
        // Request code 0 and the same explicit intent give the same PendingIntent each time, so a
        // new set replaces the earlier alarm and cancelAlarm matches it.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.set(AlarmManager.RTC_WAKEUP, time, pIntent);
    }

    private void saveAlarm(long time) {
        SharedPreferences preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        preferences.edit()
                .putLong(ALARM_TIME, time)
                .commit();
    }

    public void cancelAlarm() {
        Logger.log(context, "debug", "Schedule alarm cancelled");

        // Storing 0 keeps init from re-arming the cancelled alarm.
        saveAlarm(0);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScheduleOnceAlarm.class);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.cancel(pIntent);
    }

    public void updateAlarm() {
        long time = SettingsManager.getScheduledTime(context);
        // Example: a scheduled 08:00 with the default 30-minute duration gives an alarm at 07:30.
        time -= SettingsManager.getHeatingDuration(context);

        // No alarm is set when the single schedule is off or the adjusted start has already
        // passed.
        boolean needsAlarm = SettingsManager.isSingleScheduleEnabled(context) && time > System.currentTimeMillis();
        if (needsAlarm) {
            getInstance().setAlarm(time);
        } else {
            getInstance().cancelAlarm();
        }
    }
}

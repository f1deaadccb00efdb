/*
 * Service run by a floating schedule alarm. It deletes the alarm row whose id comes in the
 * ALARM_ID extra, starts heating, then has FloatingScheduleManager schedule the next alarm.
 */
package ru.cyvobex.therminal.alarm;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import ru.cyvobex.therminal.FloatingScheduleManager;
import ru.cyvobex.therminal.HeatingManager;
import ru.cyvobex.therminal.db.FloatingContentProvider;
import ru.cyvobex.therminal.log.Logger;

public class FloatingScheduleAlarm extends IntentService {
    public static final String ALARM_ID = "alarmId";

    public FloatingScheduleAlarm() {
        super("ru.cyvobex.therminal.alarm.workschedulealarm");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log(getApplicationContext(), "debug", "FloatingScheduleAlarm fired");
        // A missing extra yields 0, so the delete then targets ALARMS_URI/0.
        long alarmId = intent.getLongExtra(ALARM_ID, 0);
        getApplicationContext().getContentResolver().delete(
                Uri.parse(FloatingContentProvider.ALARMS_URI + "/" + alarmId), null, null);
        // The fired row is removed before updateAlarm runs, so the next alarm is picked from the
        // remaining rows.
        HeatingManager.getInstance().startHeatingFromSchedule();
        FloatingScheduleManager.getInstance().updateAlarm();
    }
}

/*
 * Starts heating when a one-time scheduled alarm fires; it schedules nothing further itself.
 */
package ru.cyvobex.therminal.alarm;

import android.app.IntentService;
import android.content.Intent;

import ru.cyvobex.therminal.HeatingManager;
import ru.cyvobex.therminal.log.Logger;

public class ScheduleOnceAlarm extends IntentService {

    public ScheduleOnceAlarm() {
        super("ru.cyvobex.alarm.schedule_once");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log(getApplicationContext(), "debug", "Schedule once alarm fired");
        HeatingManager.getInstance().startHeatingFromSchedule();
    }
}

/*
 * Run by the alarm that WorkScheduleManager sets: it starts heating and then recomputes the next
 * weekly alarm.
 */
package ru.cyvobex.therminal.alarm;

import android.app.IntentService;
import android.content.Intent;

import ru.cyvobex.therminal.HeatingManager;
import ru.cyvobex.therminal.WorkScheduleManager;
import ru.cyvobex.therminal.log.Logger;

public class WorkScheduleAlarm extends IntentService {

    public WorkScheduleAlarm() {
        super("ru.cyvobex.therminal.alarm.workschedulealarm");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log(getApplicationContext(), "debug", "WorkScheduleAlarm fired");
        HeatingManager.getInstance().startHeatingFromSchedule();
        // Needed to keep the chain going, because each AlarmManager.set covers only one firing.
        WorkScheduleManager.getInstance().updateAlarm();
    }

}

/*
 * Carries out scheduled heating actions: each alarm delivers an intent whose "type" extra picks
 * one HeatingManager call. The IntentService runs onHandleIntent on its worker thread, one intent
 * at a time, and logs each handled alarm by a readable name.
 */
package ru.cyvobex.therminal;

import android.app.IntentService;
import android.content.Intent;

import ru.cyvobex.therminal.log.Logger;

public class AlarmService extends IntentService {

    /**
     * Key of the int extra that onHandleIntent reads to choose the action.
     */
    public static final String ALARM_TYPE = "type";

    /**
     * Values for the ALARM_TYPE extra; getReadableType turns them back into names for the log.
     */
    public static final int SEND_START_SMS = 1;
    public static final int STOP_BY_TIMEOUT = 4;
    public static final int STARTING_TIMEOUT = 5;
    public static final int STOP_WITH_SMS = 6;

    public AlarmService() {
        super("ru.cyvobex.therminal.alarm_service");
    }

    public static String getReadableType(int alarmType) {
        String s;
        switch (alarmType) {
            case SEND_START_SMS:
                s = "SEND_START_SMS";
                break;
            case STOP_BY_TIMEOUT:
                s = "STOP_BY_TIMEOUT";
                break;
            case STARTING_TIMEOUT:
                s = "STARTING_TIMEOUT";
                break;
            case STOP_WITH_SMS:
                s = "STOP_WITH_SMS";
                break;
            default:
                s = "UNKNOWN";
        }
        return s;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives -1. That matches no case, so nothing runs and the log entry reads
        // UNKNOWN.
        int alarmType = intent.getIntExtra(ALARM_TYPE, -1);
        switch (alarmType) {
            case SEND_START_SMS:
                HeatingManager.getInstance().sendStart();
                break;
            case STOP_BY_TIMEOUT:
                HeatingManager.getInstance().stop(true);
                break;
            case STARTING_TIMEOUT:
                HeatingManager.getInstance().interval();
                break;
            case STOP_WITH_SMS:
                HeatingManager.getInstance().sendStop(true);
                break;
        }
        Logger.log(this, "debug", "Alarm handled: " + getReadableType(alarmType));
    }
}

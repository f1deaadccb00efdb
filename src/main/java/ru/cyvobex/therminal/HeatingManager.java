/*
 * Runs one heating session as a saved state machine: it starts and stops the heater by SMS and
 * times each step with a single AlarmManager alarm aimed at AlarmService. A start method fills
 * startTime and stopTime through updateWorkTime, then either sends the start SMS at once or sets a
 * SEND_START_SMS alarm. Later calls such as rel1Ok, interval, sendStop, alarmDoors and alarmHood
 * move the state on. Each state change goes through setCurrentState, which saves the fields to
 * shared preferences, sends the new state as a local broadcast and refreshes the status
 * notification. The alarm type and time are saved beside the state, so init can set the same alarm
 * again; init must run first, as it sets the context and notification builder that the
 * state-changing methods use.
 */
package ru.cyvobex.therminal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import java.util.Date;

import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;
import ru.cyvobex.therminal.log.Logger;
import ru.cyvobex.therminal.sms.SmsSender;

public class HeatingManager {
    /**
     * init listens for broadcasts with this action and reads their result code as the outcome of
     * an SMS send.
     */
    public static final String SENT_ACTION = "SMS_SENT_ACTION";
    /**
     * Local broadcast action sent on every state change; the new State rides along as a
     * serializable extra under NEW_STATE.
     */
    public static final String STATE_UPDATE = "peoo_state_update";
    public static final String NEW_STATE = "new_state";

    /**
     * Codes stored in lastError and read back through getLastError; -1, the field's first value
     * and the load default, means no error recorded.
     */
    public static final int ERROR_WRONG_PHONE = 0;
    public static final int ERROR_SMS_NOT_SENT = 1;
    public static final int ERROR_ALARM_HOOD = 2;
    public static final int ERROR_NOT_INITIALIZED = 3;

    /**
     * One preferences file holds both the session fields and the pending alarm's type and time.
     */
    private static final String FILENAME = "manager";
    private static final String START_TIME = "startTime";
    private static final String STOP_TIME = "stopTime";
    private static final String STATE = "state";
    private static final String CURRENT_MODE = "mode";
    private static final String LAST_ERROR = "lastError";
    private static final String LAST_DURATION = "lastDuration";
    private static final String ALARM_TIME = "alarmTime";
    private static final String ALARM_TYPE = "alarmType";
    private static final long HEATING_TIMEOUT = 4200000; // 70 minutes

    public static final String STATUS = "initStatus";

    /**
     * States are saved by name and read back with valueOf, so renaming a constant makes stored
     * values unreadable.
     */
    public enum State {STOPPED, ERROR, WORKING, TIMER, COMMAND_SENT, STARTING, COMPLETED}

    /**
     * Five minutes (300000 ms) of slack that updateWorkTime adds to every stored stop time and
     * rel1Ok takes off again before it recomputes.
     */
    private final static long NO_REL1_OK_OFFSET = 5 * 60 * 1000;
    /**
     * Three minutes (180000 ms) from rel1Ok until the STARTING_TIMEOUT alarm fires, unless
     * interval replaces it first.
     */
    private static final long STARTING_WAIT_DURATION = 3 * 60 * 1000;
    /**
     * Both times are epoch milliseconds; stopTime always includes NO_REL1_OK_OFFSET.
     */
    private long startTime;
    private long stopTime;
    private State currentState;
    private int lastError = -1;
    private BaseTimePickerFragment.MODES mode = BaseTimePickerFragment.MODES.NONE;
    /**
     * Changed only when the state moves to COMPLETED or ERROR.
     */
    private long lastDuration;

    private Context context;

    /**
     * Eager singleton, so every caller, the SMS result receiver included, shares one session.
     */
    private static HeatingManager ourInstance = new HeatingManager();

    /**
     * Built once in init and reused for each notification, so notifyStateUpdate needs init to have
     * run.
     */
    private NotificationCompat.Builder builder;

    private Handler initHandler = new Handler(Looper.getMainLooper());

    /**
     * One fixed id, so each update replaces the previous notification and STOPPED removes it.
     */
    private static final int NOTIFICATION_ID = 100;

    private HeatingManager() {
    }

    public static HeatingManager getInstance() {
        return ourInstance;
    }

    /**
     * load runs first so getReadableState and the alarm reload see the saved fields; loadAlarm
     * runs last, after the context is stored.
     */
    public void init(Context context) {
        this.context = context;
        load();
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        // Any result code other than RESULT_OK ends the session in ERROR with ERROR_SMS_NOT_SENT,
        // which also cancels the pending alarm.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Logger.log(context, "debug", "Sms successfully sent");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Logger.log(context, "error", "Sms error. Radio off.");
                        HeatingManager.getInstance().error(ERROR_SMS_NOT_SENT);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Logger.log(context, "error", "Sms error. No service.");
                        HeatingManager.getInstance().error(ERROR_SMS_NOT_SENT);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    // Unknown result codes are handled like a generic failure.
                    default:
                        Logger.log(context, "error", "Sms error.");
                        HeatingManager.getInstance().error(ERROR_SMS_NOT_SENT);
                        break;
                }
            }
        }, new IntentFilter(SENT_ACTION));
        // Sets the saved alarm again, since AlarmManager alarms do not survive a reboot; a time
        // already past makes AlarmManager deliver it at once.
        loadAlarm();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public long getLastDuration() {
        return lastDuration;
    }

    public State getCurrentState() {
        return currentState;
    }

    public int getLastError() {
        return lastError;
    }

    public BaseTimePickerFragment.MODES getMode() {
        return mode;
    }

    /**
     * Needs the context from init; TIMER reads mode to tell a clock start from a timer start.
     */
    public String getReadableState() {
        String result;
        switch (currentState) {
            case STOPPED:
                result = context.getString(R.string.state_stopped);
                break;
            case ERROR:
                result = context.getString(R.string.state_error);
                break;
            case COMMAND_SENT:
                result = context.getString(R.string.state_command_sent);
                break;
            case STARTING:
                result = context.getString(R.string.state_starting);
                break;
            case WORKING:
                result = context.getString(R.string.state_running);
                break;
            case COMPLETED:
                result = context.getString(R.string.state_finished);
                break;
            case TIMER:
                result = mode.equals(BaseTimePickerFragment.MODES.CLOCK) ? context.getString(R.string.state_timer_clock) : context.getString(R.string.state_timer);
                break;
            default:
                result = context.getString(R.string.state_unknown);
                break;
        }
        return result;
    }

    /**
     * The alarm is cancelled before the state change so a pending stop alarm cannot fire
     * afterwards. true ends in COMPLETED (duration recorded, heat ringtone), false in STOPPED
     * (notification removed).
     */
    public void stop(boolean regularStop) {
        cancelAlarm();
        if (regularStop) {
            setCurrentState(State.COMPLETED);
        } else {
            setCurrentState(State.STOPPED);
        }
    }

    public void alarmHood() {
        error(ERROR_ALARM_HOOD);
    }

    /**
     * The state changes only once the SMS is handed off; a send exception becomes
     * ERROR_WRONG_PHONE, and a later radio failure arrives through the SENT_ACTION receiver.
     */
    public void sendStop(boolean completed) {
        try {
            SmsSender.sendStopSms(context);
            stop(completed);
        } catch (SmsSender.SmsException e) {
            error(ERROR_WRONG_PHONE);
        }
    }

    /**
     * startTime must already be set by updateWorkTime; the start SMS goes out when the
     * SEND_START_SMS alarm fires.
     */
    public void delayedStart() {
        setAlarm(AlarmService.SEND_START_SMS, startTime);
        setCurrentState(State.TIMER);
    }

    /**
     * The stop alarm replaces any SEND_START_SMS alarm, as only one alarm is kept. STOP_BY_TIMEOUT
     * is used only when the mode is not STOPWATCH and stop-by-SMS is off; otherwise STOP_WITH_SMS.
     */
    public void sendStart() {
        try {
            SmsSender.sendStartSms(context);
            setCurrentState(State.COMMAND_SENT);
            if (mode != BaseTimePickerFragment.MODES.STOPWATCH && !SettingsManager.isStopBySmsEnabled(context)) {
                setAlarm(AlarmService.STOP_BY_TIMEOUT, stopTime);
            } else {
                setAlarm(AlarmService.STOP_WITH_SMS, stopTime);
            }
        } catch (SmsSender.SmsException e) {
            error(ERROR_WRONG_PHONE);
        }
    }

    /**
     * Ends the session as COMPLETED without sending a stop SMS.
     */
    public void alarmDoors() {
        cancelAlarm();
        setCurrentState(State.COMPLETED);
    }

    /**
     * Example with 30 min heating: a start at t=0 stores stop 35 min, the offset included.
     * Confirmation at t=2 min makes stop 30 and duration 30. updateWorkTime then adds the offset
     * again, giving start 2 and stop 37.
     */
    public void rel1Ok() {
        setCurrentState(State.STARTING);
        stopTime -= NO_REL1_OK_OFFSET;
        long duration = stopTime - startTime;
        updateWorkTime(System.currentTimeMillis(), duration);
        // Replaces the pending stop alarm with a STARTING_TIMEOUT alarm three minutes from now.
        // interval() sets the stop alarm again.
        setAlarm(AlarmService.STARTING_TIMEOUT, System.currentTimeMillis() + STARTING_WAIT_DURATION);
    }

    /**
     * Replaces the STARTING_TIMEOUT alarm with the stop alarm at stopTime, choosing its type by
     * the same rule as sendStart.
     */
    public void interval() {
        setCurrentState(State.WORKING);
        if (mode != BaseTimePickerFragment.MODES.STOPWATCH && !SettingsManager.isStopBySmsEnabled(context)) {
            setAlarm(AlarmService.STOP_BY_TIMEOUT, stopTime);
        } else {
            setAlarm(AlarmService.STOP_WITH_SMS, stopTime);
        }
    }

    /**
     * Only an idle session may start; any other state makes the start methods just log the
     * attempt.
     */
    private boolean canStartHeating() {
        return currentState == State.STOPPED || currentState == State.COMPLETED;
    }

    /**
     * mode is left as it was, so sendStart picks the stop alarm type from the last manual start's
     * mode. checkInitialization runs before any field changes, so an uninitialized modem leads to
     * ERROR with the times untouched.
     */
    public void startHeatingFromSchedule() {
        try {
            if (canStartHeating()) {
                InitManager.getInstance().checkInitialization();
                Logger.log(context, "debug", "Starting heating by schedule");
                updateWorkTime(System.currentTimeMillis());
                sendStart();
            } else {
                Logger.log(context, "error", "Trying to start schedule heating when state is: " + currentState.toString());
            }
        } catch (InitManager.NotInitializedException e) {
            error(ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * mode is set before the switch and saved by the save inside updateWorkTime. Example for TIMER
     * with a 10 min timer and 30 min heating: start now+10, stored stop now+45, SEND_START_SMS
     * alarm at now+10.
     */
    public void startHeating(BaseTimePickerFragment.MODES theMode) {
        try {
            if (canStartHeating()) {
                InitManager.getInstance().checkInitialization();
                mode = theMode;
                switch (theMode) {
                    case DIRECT:
                        updateWorkTime(System.currentTimeMillis());
                        sendStart();
                        break;
                    case TIMER:
                        updateWorkTime(System.currentTimeMillis() + MainPrefs.getTimerLength(context).toLong());
                        delayedStart();
                        break;
                    case CLOCK:
                        // The deprecated Date setters work in the local time zone. The time rolls
                        // to tomorrow when it is not strictly in the future. The date moves on,
                        // not a fixed 24 h, so a daylight-saving change keeps the wall-clock hour.
                        Date chosen = new Date(System.currentTimeMillis());
                        MainPrefs.Clock clock = MainPrefs.getClock(context);
                        chosen.setHours(clock.hour);
                        chosen.setMinutes(clock.minute);
                        chosen.setSeconds(0);
                        if (chosen.getTime() <= System.currentTimeMillis()) {
                            chosen.setDate(chosen.getDate() + 1);
                        }
                        // The chosen time is when heating should end, so the start is that time
                        // minus the heating duration. Example: clock 07:00, 30 min heating, now
                        // 22:00 gives tomorrow 07:00, start 06:30, stored stop 07:05.
                        updateWorkTime(chosen.getTime() - SettingsManager.getHeatingDuration(context));
                        delayedStart();
                        break;
                    case STOPWATCH:
                        // Uses the two-argument form with the stopwatch length in place of the
                        // heating duration. The offset is added once, as in the other starts.
                        updateWorkTime(System.currentTimeMillis(), MainPrefs.getStopwatchLength(context).toLong());
                        sendStart();
                        break;
                    default:
                        break;
                }
            } else {
                Logger.log(context, "error", "Trying to start heating when state is: " + currentState.toString());
            }
        } catch (InitManager.NotInitializedException e) {
            error(ERROR_NOT_INITIALIZED);
        }
    }

    /**
     * The overload adds the offset, so stop = start + duration + 5 min.
     */
    public void updateWorkTime(long startTime) {
        updateWorkTime(startTime, SettingsManager.getHeatingDuration(context));
    }

    /**
     * Saves at once, so the new times are on disk before any state change.
     */
    public void updateWorkTime(long startTime, long length) {
        this.startTime = startTime;
        this.stopTime = startTime + length + NO_REL1_OK_OFFSET;
        save();
        Logger.log(context, "debug", "Work time updated: " + new Date(startTime).toString() + " - " + new Date(stopTime).toString());
    }

    /**
     * lastError is set before setCurrentState so the saved record and the broadcast both carry the
     * new code.
     */
    private void error(int error) {
        cancelAlarm();
        lastError = error;
        setCurrentState(State.ERROR);
    }

    /**
     * Duration runs from startTime to now, but is 0 when the session is still in COMMAND_SENT or
     * STOPPED. Example: startTime 10:00 and COMPLETED at 10:32 gives 32 minutes.
     */
    private void setCurrentState(State newState) {
        if (newState.equals(State.COMPLETED) || newState.equals(State.ERROR)) {
            if (currentState != State.COMMAND_SENT && currentState != State.STOPPED) {
                lastDuration = System.currentTimeMillis() - startTime;
            } else {
                lastDuration = 0;
            }
        }
        Logger.log(context, "debug", currentState.toString() + " -> " + newState.toString());
        currentState = newState;
        // Listeners and the notification learn of the change before the fields are written.
        notifyStateUpdate();
        save();
    }

    /**
     * STOPPED removes the notification; every other state replaces it with the state's text and
     * icon.
     */
    private void notifyStateUpdate() {
        Intent intent = new Intent(STATE_UPDATE);
        intent.putExtra(NEW_STATE, currentState);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (currentState == State.STOPPED) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        } else {
            builder.setWhen(System.currentTimeMillis());
            builder.setContentText(getReadableState());
            builder.setSmallIcon(getNotificationIcon());
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());

            Ringtone ringtone = null;
            if (currentState == State.ERROR) {
                ringtone = SettingsManager.getErrorRingtone(context);
            } else if (currentState == State.COMPLETED) {
                ringtone = SettingsManager.getHeatRingtone(context);
            }
            // Only ERROR and COMPLETED choose a ringtone, so other states get no sound or
            // vibration.
            if (ringtone != null) {
                ringtone.play();
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Vibrates 500 ms in normal and vibrate ringer modes, and not in silent mode.
                if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (v.hasVibrator()) {
                        v.vibrate(500);
                    }
                }
            }
        }
    }

    /**
     * STOPPED never gets here, because notifyStateUpdate cancels the notification for it; WORKING,
     * COMMAND_SENT and STARTING share the working icon.
     */
    private int getNotificationIcon() {
        int icon;
        switch (currentState) {
            case ERROR:
                icon = R.drawable.notify_error;
                break;
            case COMPLETED:
                icon = R.drawable.notify_ready;
                break;
            case TIMER:
                icon = R.drawable.notify_timer;
                break;
            default:
                icon = R.drawable.notify_working;
                break;
        }
        return icon;
    }

    /**
     * All six fields go in one commit, which writes synchronously, so they are stored together
     * when this returns.
     */
    private void save() {
        SharedPreferences.Editor ed = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).edit();
        ed.putLong(START_TIME, startTime);
        ed.putLong(STOP_TIME, stopTime);
        ed.putString(STATE, currentState.toString());
        ed.putString(CURRENT_MODE, mode.toString());
        ed.putInt(LAST_ERROR, lastError);
        ed.putLong(LAST_DURATION, lastDuration);
        ed.commit();
    }

    /**
     * A first run yields 0 times, STOPPED, NONE, -1 and 0. valueOf throws IllegalArgumentException
     * for a stored name that is not a constant.
     */
    private void load() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        startTime = sPref.getLong(START_TIME, 0);
        stopTime = sPref.getLong(STOP_TIME, 0);
        currentState = State.valueOf(sPref.getString(STATE, State.STOPPED.toString()));
        mode = BaseTimePickerFragment.MODES.valueOf(sPref.getString(CURRENT_MODE, BaseTimePickerFragment.MODES.NONE.toString()));
        lastError = sPref.getInt(LAST_ERROR, -1);
        lastDuration = sPref.getLong(LAST_DURATION, 0);
    }

    private void saveAlarm(int alarmType, long alarmTime) {
        SharedPreferences.Editor ed = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).edit();
        ed.putLong(ALARM_TIME, alarmTime);
        ed.putInt(ALARM_TYPE, alarmType);
        ed.commit();
    }

    /**
     * A stored time of 0 means no alarm; deleteAlarm writes 0 and 0.
     */
    private void loadAlarm() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        int alarmType = sPref.getInt(ALARM_TYPE, 0);
        long alarmTime = sPref.getLong(ALARM_TIME, 0);
        if (alarmTime == 0) {
            Logger.log(context, "debug", "No alarm saved");
        } else {
            setAlarm(alarmType, alarmTime);
        }
    }

    private void deleteAlarm() {
        saveAlarm(0, 0);
    }

    /**
     * Request code 0 and the same component each time make the PendingIntents match, since extras
     * are ignored, so each call replaces the previous alarm. On API 19 and later set is inexact
     * and may fire late.
     */
    private void setAlarm(int alarmType, long alarmTime) {
        Logger.log(context, "debug", "Setting alarm on " + new Date(alarmTime).toString() + " to " + AlarmService.getReadableType(alarmType));
        saveAlarm(alarmType, alarmTime);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(AlarmService.ALARM_TYPE, alarmType);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntent);
    }

    /**
     * The intent lacks the type extra, yet still matches the pending alarm of any type, because
     * matching ignores extras.
     */
    private void cancelAlarm() {
        deleteAlarm();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmService.class);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pIntent);
        Logger.log(context, "debug", "Alarm cancelled");
    }
}

/*
 * Robolectric tests of how HeatingManager reacts to the controller's SMS replies, to send results
 * and to fired AlarmService alarms, and of the notification and vibration it gives. Before each
 * test the sent SMS are cleared and readyToHeat runs. Each test drives the singleton and then
 * checks its state, the next scheduled AlarmService alarm and its type extra, the last SMS sent,
 * notification 100 and the vibrator's shadow.
 */
package ru.cyvobex.therminal;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import ru.cyvobex.therminal.HeatingManager.State;
import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment.MODES;
import ru.cyvobex.therminal.sms.SmsMonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyvobex.therminal.TestSupport.*;

/** The controller's replies, the alarms and the notification: jobs 5 to 7. */
@RunWith(RobolectricTestRunner.class)
public class ControllerRepliesTest {
    /**
     * The same singleton is used in every test.
     */
    private final HeatingManager heating = HeatingManager.getInstance();

    @Before
    public void ready() {
        clearSms();
        readyToHeat();
    }

    /**
     * Reads the ALARM_TYPE extra from the intent behind the scheduled AlarmService alarm. It reads
     * 0 if the extra is missing.
     */
    private int alarmType() {
        return shadowOf(alarmFor(AlarmService.class).operation).getSavedIntent().getIntExtra(AlarmService.ALARM_TYPE, 0);
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The heating notification is posted under id 100. This returns null once it is cancelled
        // or if none was posted.
        return shadowOf(nm).getNotification(100);
    }

    @Test
    public void startAcceptedIsStartingThenWorkingAfterTheWaitAlarm() {
        heating.startHeating(MODES.DIRECT);
        // The time is taken before the reply so that the wait is measured from a known point.
        long before = System.currentTimeMillis();
        receiveSms(PHONE, "REL1 IMPULS OK");
        assertEquals(State.STARTING, heating.getCurrentState());
        assertEquals(AlarmService.STARTING_TIMEOUT, alarmType());
        long wait = alarmFor(AlarmService.class).triggerAtTime - before;
        // The wait must satisfy 180000 <= wait < 181000. The extra second covers the time the test
        // itself takes.
        assertTrue(wait >= 3 * 60000 && wait < 3 * 60000 + 1000);

        fire(AlarmService.class);
        assertEquals(State.WORKING, heating.getCurrentState());
        assertEquals(AlarmService.STOP_BY_TIMEOUT, alarmType());
        assertEquals(heating.getStopTime(), alarmFor(AlarmService.class).triggerAtTime);
    }

    @Test
    public void heatingFinishedCompletesInEitherFormat() {
        heating.startHeating(MODES.DIRECT);
        // In the default format "ALARM Doors" means heating finished, and no alarm is left
        // scheduled.
        receiveSms(PHONE, "ALARM Doors");
        assertEquals(State.COMPLETED, heating.getCurrentState());
        assertNull(alarmFor(AlarmService.class));

        heating.stop(false);
        // After stop(false) returns the manager to a startable state, the new format is switched
        // on. In it, "HEATER ON: accepted" moves to STARTING and "Heating finished" completes.
        SettingsManager.setNewVersion(app(), true);
        heating.startHeating(MODES.DIRECT);
        receiveSms(PHONE, "HEATER ON: accepted");
        assertEquals(State.STARTING, heating.getCurrentState());
        receiveSms(PHONE, "Heating finished");
        assertEquals(State.COMPLETED, heating.getCurrentState());
    }

    @Test
    public void heatingTerminatedIsAnError() {
        heating.startHeating(MODES.DIRECT);
        // "ALARM Hood" maps to ERROR_ALARM_HOOD, and the pending alarm is cancelled.
        receiveSms(PHONE, "ALARM Hood");
        assertEquals(State.ERROR, heating.getCurrentState());
        assertEquals(HeatingManager.ERROR_ALARM_HOOD, heating.getLastError());
        assertNull(alarmFor(AlarmService.class));
    }

    @Test
    public void otherTextsArePassedOnAndOtherSendersLeftAlone() {
        final List<String> passedOn = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.add(intent.getStringExtra(SmsMonitor.SMS_TEXT));
            }
        }, new IntentFilter(SmsMonitor.SOME_OTHER_SMS));
        heating.startHeating(MODES.DIRECT);
        // A reply from a different number changes nothing.
        receiveSms("+79990000000", "REL1 IMPULS OK");
        assertEquals(State.COMMAND_SENT, heating.getCurrentState());
        // Of the three texts from PHONE, only "Temperature 21" is passed on as SOME_OTHER_SMS. The
        // other two are neither passed on nor change the state.
        receiveSms(PHONE, "Temperature 21");
        receiveSms(PHONE, "ASK BALANCE OK");
        receiveSms(PHONE, "REL2 IMPULS OK");
        assertEquals(State.COMMAND_SENT, heating.getCurrentState());
        assertEquals(1, passedOn.size());
        assertEquals("Temperature 21", passedOn.get(0));
    }

    @Test
    public void aFailedSendIsAnError() throws Exception {
        heating.startHeating(MODES.DIRECT);
        // A RESULT_OK send result keeps COMMAND_SENT. A radio-off result moves the manager to
        // ERROR with ERROR_SMS_NOT_SENT.
        sentResult(android.app.Activity.RESULT_OK);
        assertEquals(State.COMMAND_SENT, heating.getCurrentState());
        sentResult(SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals(State.ERROR, heating.getCurrentState());
        assertEquals(HeatingManager.ERROR_SMS_NOT_SENT, heating.getLastError());
        assertNull(alarmFor(AlarmService.class));
    }

    @Test
    public void alarmsSendTheStartAndStopByTimeout() {
        // TIMER mode does not send at once. It schedules a SEND_START_SMS alarm, and firing that
        // alarm sends "REL1 IMPULS".
        heating.startHeating(MODES.TIMER);
        assertEquals(AlarmService.SEND_START_SMS, alarmType());
        fire(AlarmService.class);
        assertEquals("REL1 IMPULS", lastSms().getText());
        assertEquals(State.COMMAND_SENT, heating.getCurrentState());
        // 30 minutes of heating and the 5-minute offset, from the start time.
        assertEquals(AlarmService.STOP_BY_TIMEOUT, alarmType());
        // 35 * 60000 is 2,100,000 ms after getStartTime().
        assertEquals(heating.getStartTime() + 35 * 60000, alarmFor(AlarmService.class).triggerAtTime);
        fire(AlarmService.class);
        assertEquals(State.COMPLETED, heating.getCurrentState());
        // Stopping by timeout sends the same "REL1 IMPULS" text again.
        assertEquals("REL1 IMPULS", lastSms().getText());
    }

    @Test
    public void withStopBySmsTheAlarmSendsTheStopSms() {
        // With stop_mode set to "sms", the stop alarm is STOP_WITH_SMS, and firing it sends "REL2
        // IMPULS".
        setPref("stop_mode", "sms");
        heating.startHeating(MODES.DIRECT);
        assertEquals(AlarmService.STOP_WITH_SMS, alarmType());
        fire(AlarmService.class);
        assertEquals("REL2 IMPULS", lastSms().getText());
        assertEquals(State.COMPLETED, heating.getCurrentState());
    }

    @Test
    public void theNotificationShowsEveryStateButStopped() {
        // In order, the icons are: timer while waiting, working after the start alarm fires, ready
        // once "ALARM Doors" completes, none after stop, and error after "ALARM Hood".
        assertNull(notification());
        heating.startHeating(MODES.TIMER);
        assertEquals(R.drawable.notify_timer, notification().getSmallIcon().getResId());
        assertEquals("Timer is running", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        fire(AlarmService.class);
        assertEquals(R.drawable.notify_working, notification().getSmallIcon().getResId());
        receiveSms(PHONE, "ALARM Doors");
        assertEquals(R.drawable.notify_ready, notification().getSmallIcon().getResId());
        heating.stop(false);
        assertNull(notification());
        heating.startHeating(MODES.DIRECT);
        receiveSms(PHONE, "ALARM Hood");
        assertEquals(R.drawable.notify_error, notification().getSmallIcon().getResId());
    }

    @Test
    public void errorAndCompletionVibrateOnlyWithARingtoneSet() {
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        heating.startHeating(MODES.DIRECT);
        receiveSms(PHONE, "ALARM Doors");
        // With no error ringtone set, a completion does not vibrate. Once error_ringtone is set,
        // an error vibrates for 500 ms.
        assertFalse(shadowOf(vibrator).isVibrating());

        heating.stop(false);
        setRingtone("error_ringtone", "file:///sdcard/alarm.ogg");
        heating.startHeating(MODES.DIRECT);
        receiveSms(PHONE, "ALARM Hood");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }
}

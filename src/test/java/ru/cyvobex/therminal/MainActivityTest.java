/*
 * Drives MainActivity under Robolectric through its control tab. Each test starts from a fresh
 * activity, chooses a mode row and clicks the single start/stop button, then checks four things:
 * the state held by the HeatingManager singleton, the status label, the last sent SMS and any
 * alarm armed for AlarmService. Row helpers build views straight from the list's adapter. Expected
 * alarm moments are computed from the current clock at run time. The time zone test swaps the
 * default zone and restores it in a finally block, so later tests see the usual zone.
 */
package ru.cyvobex.therminal;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import ru.cyvobex.therminal.HeatingManager.State;
import ru.cyvobex.therminal.dialogs.ErrorDialogFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyvobex.therminal.TestSupport.*;

/** The control tab as the host launches it: jobs 1 to 4 and the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * The four heating modes; a row's position is the mode index used by check and timeOn: 0
     * direct, 1 timer, 2 stopwatch, 3 clock.
     */
    private ListView modes;
    private ImageButton button;

    @Before
    public void launch() {
        // Outgoing messages from earlier tests must not reach lastSms; the timer test relies on
        // this when it expects no SMS at all.
        clearSms();
        // setup() runs the create, start and resume steps, so the views looked up below already
        // exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        modes = activity.findViewById(R.id.commands_list);
        button = activity.findViewById(R.id.the_button);
    }

    private View row(int position) {
        // Passing no recycled view makes the adapter inflate and bind a new row from current data,
        // so changes made by a dialog show up at once.
        return modes.getAdapter().getView(position, null, modes);
    }

    private String timeOn(int position) {
        // The settings button of a mode row shows that mode's configured time as HH:MM.
        return ((Button) row(position).findViewById(R.id.mode_settings)).getText().toString();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.state_label)).getText().toString();
    }

    private void check(int position) {
        // Clicking through the ListView runs its item-click listener as a tap would, which updates
        // the checked row and the stored position.
        modes.performItemClick(row(position), position, 0);
    }

    private State state() {
        // The state lives in a process-wide singleton, so it is read again after every click
        // rather than cached.
        return HeatingManager.getInstance().getCurrentState();
    }

    @Test
    public void startShowsTheTabsAndTheModes() {
        assertTrue(activity.getApplication() instanceof PeooApplication);
        assertEquals(3, activity.getActionBar().getTabCount());
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
        assertEquals(4, modes.getAdapter().getCount());
        // The direct mode has nothing to configure: its button is hidden but, being INVISIBLE
        // rather than GONE, still takes its space.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.mode_settings).getVisibility());
        // Defaults: a timer of 1 h 30 min, a 30-minute stopwatch and a clock start at 18:00.
        assertEquals("01:30", timeOn(1));
        assertEquals("00:30", timeOn(2));
        assertEquals("18:00", timeOn(3));
        assertTrue(modes.isItemChecked(0));
        assertEquals("Stopped", label());

        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        // Selecting a tab starts a fragment transaction; idle lets it run before the content
        // fragment is checked.
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof ScheduleFragment);
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
    }

    @Test
    public void pickedTimesAreStoredAndShownOnTheirRows() {
        row(1).findViewById(R.id.mode_settings).performClick();
        idle();
        // The row's button opens a TimePickerDialog, and getLatestDialog returns the one just
        // shown.
        TimePickerDialog timer = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timer.updateTime(2, 15);
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The chosen length is both stored in MainPrefs and shown on the timer row, e.g. 2 h 15
        // min as 02:15.
        assertEquals("02:15", MainPrefs.getTimerLength(activity).toString());
        assertEquals("02:15", timeOn(1));

        row(3).findViewById(R.id.mode_settings).performClick();
        idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(6, 45);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("06:45", timeOn(3));

        // The stopwatch takes whole minutes, at most the heating duration.
        row(2).findViewById(R.id.mode_settings).performClick();
        idle();
        AlertDialog stopwatch = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker minutes = (NumberPicker) shadowOf(stopwatch).getView();
        // The lower bound is ten minutes and the upper one 30, the default heating duration.
        assertEquals(10, minutes.getMinValue());
        assertEquals(30, minutes.getMaxValue());
        minutes.setValue(20);
        stopwatch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Twenty whole minutes are shown as 00:20.
        assertEquals("00:20", timeOn(2));
    }

    @Test
    public void theCheckedRowIsRemembered() {
        check(2);
        assertEquals(2, MainPrefs.getPosition(activity));
        // A second activity must restore the checked row from MainPrefs, since it shares no view
        // state with the first one.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((ListView) again.findViewById(R.id.commands_list)).isItemChecked(2));
    }

    @Test
    public void directAndStopwatchSendTheStartSms() {
        readyToHeat();
        button.performClick();
        idle();
        // Row 0, direct, is checked by default, so the first click sends the start command to
        // PHONE at once.
        assertEquals("REL1 IMPULS", lastSms().getText());
        assertEquals(PHONE, lastSms().getDestinationAddress());
        assertEquals(State.COMMAND_SENT, state());
        assertEquals("Start command sent", label());
        // The mode list is locked while a start is pending.
        assertFalse(modes.isEnabled());

        // This click stops the direct run, sending REL2 IMPULS as in
        // stopSendsTheStopSmsWhenRunning, so the stopwatch run starts from STOPPED.
        button.performClick();
        idle();
        // With the new-version flag set, the start text becomes "Heater On" rather than REL1
        // IMPULS.
        SettingsManager.setNewVersion(activity, true);
        check(2);
        button.performClick();
        idle();
        assertEquals("Heater On", lastSms().getText());
        assertEquals(State.COMMAND_SENT, state());
        // The stopwatch's stop comes by SMS: its length plus the offset.
        ShadowAlarmManager.ScheduledAlarm stop = alarmFor(AlarmService.class);
        // The "type" extra of the pending intent tells AlarmService which kind of alarm fired.
        assertEquals(AlarmService.STOP_WITH_SMS, shadowOf(stop.operation).getSavedIntent().getIntExtra("type", 0));
        // The default 30-minute stopwatch plus 5 minutes of offset gives 35 × 60000 = 2,100,000 ms
        // after the recorded start.
        assertEquals(HeatingManager.getInstance().getStartTime() + 35 * 60000, stop.triggerAtTime);
    }

    @Test
    public void timerAndClockArmTheStartAlarm() {
        readyToHeat();
        check(1);
        // Taken before the click so that the trigger can be bounded on both sides; the default
        // timer of 90 minutes is 5,400,000 ms.
        long before = System.currentTimeMillis();
        button.performClick();
        idle();
        // A timer start sends nothing until its alarm fires.
        assertNull(lastSms());
        assertEquals(State.TIMER, state());
        assertEquals("Timer is running", label());
        ShadowAlarmManager.ScheduledAlarm start = alarmFor(AlarmService.class);
        assertEquals(AlarmService.SEND_START_SMS, shadowOf(start.operation).getSavedIntent().getIntExtra("type", 0));
        // The app reads the clock during the click, so its trigger lies between before + 90 min
        // and now + 90 min.
        assertTrue(start.triggerAtTime >= before + 90 * 60000 && start.triggerAtTime <= System.currentTimeMillis() + 90 * 60000);

        // Stopping first cancels the pending timer, so the clock run starts from STOPPED.
        button.performClick();
        idle();
        MainPrefs.setClock(activity, 7, 0);
        check(3);
        button.performClick();
        idle();
        assertEquals(State.TIMER, state());
        assertEquals("Waiting for the start time", label());
        Calendar ready = Calendar.getInstance();
        ready.set(Calendar.HOUR_OF_DAY, 7);
        ready.set(Calendar.MINUTE, 0);
        ready.set(Calendar.SECOND, 0);
        // The next 07:00 is today's if still ahead, otherwise tomorrow's; at 09:12, for example,
        // it is 07:00 tomorrow.
        if (ready.getTimeInMillis() <= System.currentTimeMillis()) {
            ready.add(Calendar.DATE, 1);
        }
        // Within the second that the two clocks read: heating starts 30 minutes before 07:00.
        assertEquals((ready.getTimeInMillis() - 30 * 60000) / 1000, alarmFor(AlarmService.class).triggerAtTime / 1000);
    }

    @Test
    public void theClockKeepsItsHourWhenSummerTimeStartsTonight() {
        readyToHeat();
        TimeZone zone = TimeZone.getDefault();
        // Noon here now, and the clocks go forward at 02:00 tomorrow.
        int rawOffset = (12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) * 3600000;
        // A zone with that offset and no summer time, used only to find tomorrow's and yesterday's
        // dates.
        Calendar day = Calendar.getInstance(new SimpleTimeZone(rawOffset, "noon"));
        day.add(Calendar.DATE, 1);
        int startMonth = day.get(Calendar.MONTH);
        int startDay = day.get(Calendar.DAY_OF_MONTH);
        // One step back from tomorrow by two days lands on yesterday, where summer time is made to
        // end, so today is on standard time.
        day.add(Calendar.DATE, -2);
        // A day-of-week of 0 makes each rule fall on the exact date; 7200000 ms is 02:00, and the
        // shift is one hour.
        TimeZone.setDefault(new SimpleTimeZone(rawOffset, "noon", startMonth, startDay, 0, 7200000,
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 7200000));
        try {
            MainPrefs.setClock(activity, 7, 0);
            check(3);
            button.performClick();
            idle();
            Calendar ready = Calendar.getInstance();
            // Local time is about noon, so 07:00 today has passed and the expected start is always
            // tomorrow's 07:00 on the summer clock, one hour less than 24 hours after today's
            // 07:00.
            ready.add(Calendar.DATE, 1);
            ready.set(Calendar.HOUR_OF_DAY, 7);
            ready.set(Calendar.MINUTE, 0);
            ready.set(Calendar.SECOND, 0);
            ready.set(Calendar.MILLISECOND, 0);
            assertEquals((ready.getTimeInMillis() - 30 * 60000) / 1000, alarmFor(AlarmService.class).triggerAtTime / 1000);
        } finally {
            // Restores the zone even when an assertion fails, since the default zone is global to
            // the test run.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aStartThatCannotBeSentIsAnError() {
        // The modem counts as initialized, but no phone number is set, so the start fails with the
        // wrong-phone error.
        InitManager.getInstance().skipInit();
        button.performClick();
        idle();
        assertEquals(State.ERROR, state());
        assertEquals(HeatingManager.ERROR_WRONG_PHONE, HeatingManager.getInstance().getLastError());
        // A failed start leaves no alarm armed.
        assertNull(alarmFor(AlarmService.class));
    }

    @Test
    public void aStartWithoutInitializedModemShowsTheErrorDialogWhoseOkStops() {
        // Here the phone is set but the modem was never initialized.
        setPref("phone_number", PHONE);
        button.performClick();
        idle();
        assertEquals(State.ERROR, state());
        assertNull(lastSms());
        // The error dialog is shown as a fragment tagged "errorDialog".
        ErrorDialogFragment fragment = (ErrorDialogFragment) activity.getFragmentManager().findFragmentByTag("errorDialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("The modem is not initialized", shadowOf(dialog).getMessage().toString());
        // The list stays locked while the error is shown.
        assertFalse(modes.isEnabled());

        // OK acknowledges the error: the state returns to STOPPED and the list unlocks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(State.STOPPED, state());
        assertEquals("Stopped", label());
        assertTrue(modes.isEnabled());
    }

    @Test
    public void stopSendsTheStopSmsWhenRunning() {
        readyToHeat();
        button.performClick();
        idle();
        // A second click while COMMAND_SENT sends the stop SMS and cancels any alarm.
        button.performClick();
        idle();
        assertEquals("REL2 IMPULS", lastSms().getText());
        assertEquals(State.STOPPED, state());
        assertNull(alarmFor(AlarmService.class));
        assertTrue(modes.isEnabled());
    }

    @Test
    public void stopCancelsAPendingTimer() {
        readyToHeat();
        // Timer mode: stopping before the timer fires sends nothing, as no start SMS went out.
        check(1);
        button.performClick();
        idle();
        button.performClick();
        idle();
        assertNull(lastSms());
        assertEquals(State.STOPPED, state());
        assertNull(alarmFor(AlarmService.class));
    }

    @Test
    public void afterCompletionTheButtonReturnsToStopped() {
        readyToHeat();
        button.performClick();
        // The confirmation of the start and then an ALARM reply end the run with COMPLETED.
        receiveSms(PHONE, "REL1 IMPULS OK");
        receiveSms(PHONE, "ALARM Doors");
        assertEquals(State.COMPLETED, state());
        assertEquals("Heating completed", label());
        // In COMPLETED the button only resets to STOPPED and unlocks the list.
        button.performClick();
        idle();
        assertEquals(State.STOPPED, state());
        assertTrue(modes.isEnabled());
    }
}

/*
 * Exercises the schedule tab of MainActivity: each test opens tab 1, picks a schedule kind through
 * preference clicks and compares the armed ScheduleOnceAlarm, WorkScheduleAlarm or
 * FloatingScheduleAlarm against a moment computed here from the current clock. Every expected
 * trigger is the scheduled wall time less the 30-minute heating duration, and firing a schedule
 * alarm is checked to send REL1 IMPULS and put HeatingManager in COMMAND_SENT. The week and
 * rotating schedules are edited through their own settings activities, built from the intent their
 * radio preference's settings button starts; rotating rows are read and written through
 * FloatingContentProvider. One test swaps the default time zone and restores it in finally.
 */
package ru.cyvobex.therminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.cyvobex.therminal.alarm.FloatingScheduleAlarm;
import ru.cyvobex.therminal.alarm.ScheduleOnceAlarm;
import ru.cyvobex.therminal.alarm.WorkScheduleAlarm;
import ru.cyvobex.therminal.db.FloatingContentProvider;
import ru.cyvobex.therminal.preference.RadioPreference;
import ru.cyvobex.therminal.preference.SchedulePreference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyvobex.therminal.TestSupport.*;

/** The schedule tab: once on a date, weekly, rotating, and the week preference (jobs 11 to 13, 17). */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private MainActivity main;
    private ScheduleFragment schedule;

    @Before
    public void openSchedule() {
        clearSms();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        idle();
        // idle first lets the tab's fragment transaction complete.
        schedule = (ScheduleFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static long at(int daysAhead, int hour, int minute) {
        // Adding to DATE keeps the wall-clock hour across a summer-time change, so at(1, 7, 30) is
        // 07:30:00.000 tomorrow local time.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private void pickDate(int daysAhead) {
        click(schedule, "byDate_date");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        ((DatePicker) shadowOf(dialog).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickTime(int hour, int minute) {
        click(schedule, "byDate_time");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        // The time dialog must be in 24-hour form.
        assertTrue(picker.is24HourView());
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void onceOnADateArmsItsAlarmLessTheHeatingDuration() {
        readyToHeat();
        // Chooses the once-on-a-date kind before setting its date and time.
        click(schedule, "byDate");
        pickDate(1);
        pickTime(8, 0);
        assertEquals("08:00", schedule.findPreference("byDate_time").getSummary().toString());
        // 08:00 tomorrow less 30 minutes gives 07:30 tomorrow.
        assertEquals(at(1, 7, 30), alarmFor(ScheduleOnceAlarm.class).triggerAtTime);

        pickDate(-1);
        // A date in the past arms nothing.
        assertNull(alarmFor(ScheduleOnceAlarm.class));

        pickDate(2);
        assertEquals(at(2, 7, 30), alarmFor(ScheduleOnceAlarm.class).triggerAtTime);
        fire(ScheduleOnceAlarm.class);
        assertEquals(HeatingManager.State.COMMAND_SENT, HeatingManager.getInstance().getCurrentState());
        assertEquals("REL1 IMPULS", lastSms().getText());
        // The one-shot alarm is gone once it has fired.
        assertNull(alarmFor(ScheduleOnceAlarm.class));
    }

    /** The first start of the default week (10:00 and 18:00, Monday to Friday) still ahead. */
    private static long nextWeekdayStart(int skippedDay) {
        // Walks forward day by day through both daily starts; it ends within a week since weekdays
        // always come. DAY_OF_WEEK runs from 1 to 7, so a skippedDay of 0 skips no day.
        for (int days = 0; ; days++) {
            for (int hour : new int[]{10, 18}) {
                // Each candidate is the start less the 30-minute heating duration, and it counts
                // only if still in the future.
                long start = at(days, hour, 0) - 30 * 60000;
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(start);
                int day = c.get(Calendar.DAY_OF_WEEK);
                if (day != Calendar.SATURDAY && day != Calendar.SUNDAY && day != skippedDay
                        && start > System.currentTimeMillis()) {
                    return start;
                }
            }
        }
    }

    private static int dayOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    private <T extends Activity> T openSettingsOf(String key, Class<T> screen) {
        // The radio row is built in a throwaway ListView just to reach its settings button.
        RadioPreference radio = (RadioPreference) schedule.findPreference(key);
        radio.getView(null, new ListView(main)).findViewById(R.id.radio_settings).performClick();
        // Builds the screen from the intent the button started, so it receives the same extras.
        T activity = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    @Test
    public void weeklyScheduleArmsTheNextEnabledStartAndItsAlarmStartsHeating() {
        readyToHeat();
        click(schedule, "bySchedule");
        click(schedule, "bySchedule_week");
        // The two schedule kinds are exclusive: choosing the week unchecks the rotating one.
        assertFalse(((RadioPreference) schedule.findPreference("bySchedule_slide")).isChecked());
        long start = alarmFor(WorkScheduleAlarm.class).triggerAtTime;
        // 0 skips no day, so this is simply the next weekday start.
        assertEquals(nextWeekdayStart(0), start);

        fire(WorkScheduleAlarm.class);
        assertEquals(HeatingManager.State.COMMAND_SENT, HeatingManager.getInstance().getCurrentState());
        assertEquals("REL1 IMPULS", lastSms().getText());
        // Firing arms the next start of the week.
        assertNotNull(alarmFor(WorkScheduleAlarm.class));
    }

    @Test
    public void aWeekRowEditedInItsScreenMovesTheAlarm() throws Exception {
        click(schedule, "bySchedule");
        click(schedule, "bySchedule_week");
        // Day of week of the start now armed, in Calendar's numbering.
        int day = dayOf(alarmFor(WorkScheduleAlarm.class).triggerAtTime);
        PreferenceSettingsActivity week = openSettingsOf("bySchedule_week", PreferenceSettingsActivity.class);
        ListView list = week.getListView();
        // Waits until the week's seven rows are in the list before reading them.
        await(list, 7);
        for (int i = 0; i < 7; i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            // The "day" column is compared with Calendar's day-of-week values.
            if (row.getInt(row.getColumnIndexOrThrow("day")) == day) {
                View view = list.getAdapter().getView(i, null, list);
                // Both starts of that day are on in the default week, so toggling both turns the
                // whole day off.
                view.findViewById(R.id.enabled1).performClick();
                view.findViewById(R.id.enabled2).performClick();
            }
        }
        idle();
        // The alarm moves to the first weekday start not on that day.
        assertEquals(nextWeekdayStart(day), alarmFor(WorkScheduleAlarm.class).triggerAtTime);
    }

    /** The first of the given starts that is at least the heating duration ahead, less that duration. */
    private static long firstAhead(long... starts) {
        for (long start : starts) {
            // A start exactly the heating duration ahead still counts.
            if (start - 30 * 60000 >= System.currentTimeMillis()) {
                return start - 30 * 60000;
            }
        }
        throw new AssertionError("no start ahead");
    }

    @Test
    public void rotatingScheduleGeneratesAlarmsFromTodaysRowAndMovesOn() {
        readyToHeat();
        click(schedule, "bySchedule");
        click(schedule, "bySchedule_slide");
        // The two schedule kinds are exclusive.
        assertFalse(((RadioPreference) schedule.findPreference("bySchedule_week")).isChecked());
        // Rows 1 and 3 of the four default rows are enabled: today and the day after tomorrow.
        long[] starts = {at(0, 10, 0), at(0, 18, 0), at(2, 10, 0), at(2, 18, 0)};
        long first = alarmFor(FloatingScheduleAlarm.class).triggerAtTime;
        // The armed alarm is the earliest default start still at least 30 minutes ahead.
        assertEquals(firstAhead(starts), first);

        fire(FloatingScheduleAlarm.class);
        assertEquals(HeatingManager.State.COMMAND_SENT, HeatingManager.getInstance().getCurrentState());
        // The fired alarm is gone and the next generated one is armed.
        int fired = Arrays.binarySearch(starts, first + 30 * 60000);
        assertEquals(starts[fired + 1] - 30 * 60000, alarmFor(FloatingScheduleAlarm.class).triggerAtTime);
    }

    private int rows(android.net.Uri uri) {
        // Counts every row the provider returns for the URI, with no selection.
        Cursor c = main.getContentResolver().query(uri, null, null, null, null);
        return c.getCount();
    }

    @Test
    public void rotatingRowsAddedDeletedOrPickedAsTodayChangeTheAlarms() throws Exception {
        click(schedule, "bySchedule");
        click(schedule, "bySchedule_slide");
        FloatingSettingsActivity rotating = openSettingsOf("bySchedule_slide", FloatingSettingsActivity.class);
        ListView list = rotating.getListView();
        await(list, 4);
        // The checked row marks today's row; by default it is the first.
        assertEquals(0, list.getCheckedItemPosition());
        // Baseline for the alarm rows generated so far.
        int alarms = rows(FloatingContentProvider.ALARMS_URI);

        shadowOf(rotating).clickMenuItem(R.id.add_schedule_item);
        await(list, 5);
        // The new row is enabled and four days ahead: its two starts are added.
        assertEquals(alarms + 2, rows(FloatingContentProvider.ALARMS_URI));

        // Today is the disabled second row: the first start is tomorrow's, from the third row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        idle();
        // 10:00 tomorrow less 30 minutes.
        assertEquals(at(1, 9, 30), alarmFor(FloatingScheduleAlarm.class).triggerAtTime);

        // Without the third row, the next enabled one is the added fifth, two days ahead.
        list.getAdapter().getView(2, null, list).findViewById(R.id.delete).performClick();
        await(list, 4);
        // 10:00 two days ahead less 30 minutes.
        assertEquals(at(2, 9, 30), alarmFor(FloatingScheduleAlarm.class).triggerAtTime);
    }

    @Test
    public void aRecycledRowWritesNothingIntoTheRowItShowedBefore() throws Exception {
        // No schedule kind is chosen; only the row views are exercised.
        FloatingSettingsActivity rotating = openSettingsOf("bySchedule_slide", FloatingSettingsActivity.class);
        ListView list = rotating.getListView();
        await(list, 4);
        // The first row's view, both times enabled, is reused for the disabled second row.
        View view = list.getAdapter().getView(0, null, list);
        // Rebinds the first row's view for position 1, as the list does when it recycles views.
        list.getAdapter().getView(1, view, list);
        // Reads row 1 straight from the provider, bypassing the adapter.
        Cursor first = main.getContentResolver().query(FloatingContentProvider.CONTENT_URI, null, "_id=1", null, null);
        first.moveToFirst();
        // Both flags are still 1, so rebinding with row 2's disabled values wrote nothing into row
        // 1.
        assertEquals(1, first.getInt(first.getColumnIndexOrThrow("enabled1")));
        assertEquals(1, first.getInt(first.getColumnIndexOrThrow("enabled2")));
    }

    @Test
    public void aRotatingStartTooSoonToHeatForIsSkipped() {
        ContentValues off = new ContentValues();
        off.put("enabled1", 0);
        off.put("enabled2", 0);
        // Turns off both starts of each of the four default rows.
        for (int id = 1; id <= 4; id++) {
            main.getContentResolver().update(Uri.parse(FloatingContentProvider.CONTENT_URI + "/" + id), off, null, null);
        }
        // Today's only start is a minute ahead, less than the heating duration.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 1);
        ContentValues today = new ContentValues();
        // Times are stored as hour × 100 + minute; 14:05 is 1405.
        today.put("time1", soon.get(Calendar.HOUR_OF_DAY) * 100 + soon.get(Calendar.MINUTE));
        today.put("enabled1", 1);
        main.getContentResolver().update(Uri.parse(FloatingContentProvider.CONTENT_URI + "/1"), today, null, null);
        click(schedule, "bySchedule");
        click(schedule, "bySchedule_slide");
        // One minute ahead less 30 minutes lies in the past, so no alarm is armed.
        assertNull(alarmFor(FloatingScheduleAlarm.class));
    }

    @Test
    public void todaysRotatingRowCountsWholeDaysAcrossADaylightSavingChange() {
        TimeZone zone = TimeZone.getDefault();
        // Whichever of the two zones is on summer time today.
        TimeZone summer = TimeZone.getTimeZone("Europe/Berlin");
        if (!summer.inDaylightTime(new Date())) {
            summer = TimeZone.getTimeZone("Australia/Sydney");
        }
        TimeZone.setDefault(summer);
        try {
            int days = 1;
            // Steps back to the most recent midnight still on winter time; days ends as the number
            // of days back to it.
            while (summer.inDaylightTime(new Date(at(-days, 0, 0)))) {
                days++;
            }
            // The first row was picked on the last winter day; the four rows turn one a day.
            FloatingScheduleManager.getInstance().setStartDate(at(-days, 0, 0));
            // Rows are numbered 1 to 4 and turn once per calendar day; winter ending 10 days ago
            // gives 10 % 4 + 1 = 3. Elapsed milliseconds are an hour short of days × 24 h, since
            // the change skipped an hour.
            assertEquals(days % 4 + 1, FloatingScheduleManager.getInstance().getCurrentDateId());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void weekPreferenceListsTheTitlesOfItsValue() {
        // A bare host activity holding only the week settings fragment; commitNow adds it before
        // the lookup below.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WeekSettingsFragment week = new WeekSettingsFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, week).commitNow();
        SchedulePreference preference = (SchedulePreference) week.findPreference("week_schedule");
        // The preference's view is a ListView with one row per entry of its value.
        ListView list = (ListView) preference.getView(null, new ListView(host));
        ListAdapter adapter = list.getAdapter();
        // The default value holds two entries, shown by their titles in order.
        assertEquals(2, adapter.getCount());
        assertEquals("Weekdays", ((android.widget.TextView) adapter.getView(0, null, list).findViewById(R.id.title)).getText().toString());
        assertEquals("Weekend", ((android.widget.TextView) adapter.getView(1, null, list).findViewById(R.id.title)).getText().toString());
    }
}

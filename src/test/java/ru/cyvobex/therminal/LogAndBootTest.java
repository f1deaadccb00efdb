/*
 * Robolectric tests covering three things. Logger calls must land in the log provider. The log
 * screen, opened through the settings tab's "log" preference, must list entries newest first and
 * show one in a dialog. On boot, BootSetter must log its launch, and restarting the application
 * must re-arm the saved AlarmService alarm and its TIMER state.
 */
package ru.cyvobex.therminal;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment.MODES;
import ru.cyvobex.therminal.log.LogActivity;
import ru.cyvobex.therminal.log.LogContentProvider;
import ru.cyvobex.therminal.log.LogTable;
import ru.cyvobex.therminal.log.Logger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyvobex.therminal.TestSupport.*;

/** The log and its screen, and the start on boot (jobs 15 and 16). */
@RunWith(RobolectricTestRunner.class)
public class LogAndBootTest {

    /**
     * Sorts by _id descending, the same order LogActivity uses, so the first row is the newest
     * entry.
     */
    private static Cursor log() {
        return app().getContentResolver().query(LogContentProvider.CONTENT_URI, LogTable.ALL_COLUMNS,
                null, null, LogTable.COLUMN_ID + " DESC");
    }

    @Test
    public void everyLoggerCallIsStored() {
        long before = System.currentTimeMillis();
        // The level is stored as the string given, even one that is not a Logger constant.
        Logger.log(app(), "info", "Stored only");
        Cursor last = log();
        last.moveToFirst();
        assertEquals("Stored only", last.getString(last.getColumnIndexOrThrow(LogTable.COLUMN_MESSAGE)));
        assertEquals("info", last.getString(last.getColumnIndexOrThrow(LogTable.COLUMN_LEVEL)));
        assertTrue(last.getLong(last.getColumnIndexOrThrow(LogTable.COLUMN_TIME)) >= before);
    }

    @Test
    public void theLogScreenListsEntriesNewestFirstAndShowsOne() throws Exception {
        Logger.log(app(), Logger.DEBUG, "First action");
        Logger.log(app(), Logger.ERROR, "Second action");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settings is the tab at index 2. After selecting it and idling, SettingsFragment is the
        // fragment in android.R.id.content.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
        idle();
        Intent open = ((SettingsFragment) main.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("log").getIntent();
        assertEquals(LogActivity.class.getName(), open.getComponent().getClassName());
        LogActivity screen = Robolectric.buildActivity(LogActivity.class, open).setup().get();
        assertEquals("Log", screen.getTitle().toString());
        // The count is read from the provider instead of assumed to be two, because the table can
        // hold other entries. await waits until the list shows that many.
        int entries = log().getCount();
        ListView list = screen.getListView();
        await(list, entries);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Second action", ((TextView) row.findViewById(R.id.log_message)).getText().toString());
        assertEquals("First action", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.log_message)).getText().toString());

        // Clicking row 0 with its adapter id passes that entry's _id to the dialog.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Second action", shadowOf(dialog).getMessage().toString());
        Cursor last = log();
        last.moveToFirst();
        long time = last.getLong(last.getColumnIndexOrThrow(LogTable.COLUMN_TIME));
        // The dialog title includes the year (dd.MM.yy), while the list row's FormatTimeView
        // leaves it out (dd.MM).
        assertEquals(new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date(time)), shadowOf(dialog).getTitle().toString());
        assertEquals(new SimpleDateFormat("dd.MM HH:mm:ss").format(new Date(time)),
                ((TextView) row.findViewById(R.id.log_time)).getText().toString());
    }

    @Test
    public void bootWakesBootSetterAndTheApplicationReArmsSavedAlarms() {
        // After the boot broadcast is handled, BootSetter's launch message is expected as the
        // newest log entry.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Cursor last = log();
        last.moveToFirst();
        assertEquals("BootSetter launched", last.getString(last.getColumnIndexOrThrow(LogTable.COLUMN_MESSAGE)));

        readyToHeat();
        HeatingManager.getInstance().startHeating(MODES.TIMER);
        long saved = alarmFor(AlarmService.class).triggerAtTime;
        // A reboot clears the alarms; the application's start arms the saved one again.
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarmFor(AlarmService.class).operation);
        assertNull(alarmFor(AlarmService.class));
        // Running the application's onCreate again re-arms the alarm at the same saved time and
        // restores the TIMER state.
        app().onCreate();
        assertEquals(saved, alarmFor(AlarmService.class).triggerAtTime);
        assertEquals(HeatingManager.State.TIMER, HeatingManager.getInstance().getCurrentState());
    }
}

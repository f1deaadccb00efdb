/*
 * Lists the weekly schedule rows from WeekContentProvider through a CursorLoader and a
 * WeekScheduleAdapter, and writes picked times back to the provider. The loader is created in
 * onResume and destroyed in onPause. Its cursor is swapped into the adapter when loading finishes
 * and is cleared on reset.
 */
package ru.cyvobex.therminal;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Calendar;

import ru.cyvobex.therminal.db.WeekContentProvider;
import ru.cyvobex.therminal.db.WeekTable;
import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;

public class PreferenceSettingsActivity extends ListActivity implements BaseTimePickerFragment.TimePickedListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private ScheduleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new WeekScheduleAdapter(this, null, getFragmentManager());
        setListAdapter(adapter);
    }

    @Override
    public void onTimePicked(BaseTimePickerFragment.MODES mode, int hour, int minute) {

    }

    /**
     * Encodes the picked time as hour * 100 + minute, so 7:45 becomes 745. Column 0 writes time1
     * and any other column writes time2, on the row whose id is appended to CONTENT_URI.
     * WorkScheduleManager then updates its alarm.
     */
    @Override
    public void onTimePicked(long row, int column, int hour, int minute) {
        ContentValues values = new ContentValues();
        int time = hour * 100 + minute;
        if (column == 0) {
            values.put("time1", time);
        } else {
            values.put("time2", time);
        }
        getContentResolver().update(
                Uri.parse(WeekContentProvider.CONTENT_URI + "/" + String.valueOf(row)), values,
                null, null);
        WorkScheduleManager.getInstance().updateAlarm();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Puts days on or after the locale's first weekday first and then sorts by day ascending;
        // if day holds Calendar weekday numbers and the week starts on Monday (2), the rows come
        // out 2 to 7 and then 1.
        String sort = "day>=" + Calendar.getInstance().getFirstDayOfWeek()
                + " DESC, day ASC";
        return new CursorLoader(this, WeekContentProvider.CONTENT_URI, WeekTable.ALL_COLUMNS, null,
                null, sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getLoaderManager().destroyLoader(0);
    }
}

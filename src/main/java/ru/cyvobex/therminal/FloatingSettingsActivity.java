/*
 * Lists the floating schedule rows through a CursorLoader and lets the user edit them. Tapping a
 * row makes it today's day, and the menu adds a row. Time picks from the row dialogs write time1
 * or time2. After each change FloatingScheduleManager rebuilds its alarms, and when loading
 * finishes the list checks the row it reports as today's. The loader is created in onResume and
 * destroyed in onPause, so the list reloads every time the screen comes back.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.cyvobex.therminal.db.FloatingContentProvider;
import ru.cyvobex.therminal.db.FloatingTable;
import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;

public class FloatingSettingsActivity extends ListActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        BaseTimePickerFragment.TimePickedListener {

    private ScheduleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new FloatingScheduleAdapter(this, null, getFragmentManager());
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The start date must be set together with the start id: the tapped row becomes
                // today's day, and the rotation continues from it.
                FloatingScheduleManager.getInstance().setStartDate(System.currentTimeMillis());
                FloatingScheduleManager.getInstance().setStartDateId(id);
                FloatingScheduleManager.getInstance().generateAlarms();
            }
        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, FloatingContentProvider.CONTENT_URI, FloatingTable.ALL_COLUMNS, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // Re-applied after each load so the checked row follows the day that getCurrentDateId
        // computes.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemChecked(adapter.getPositionById(FloatingScheduleManager.getInstance().getCurrentDateId()), true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rotating_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.add_schedule_item:
                addRecord();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void addRecord() {
        ContentValues values = new ContentValues();
        // New rows start with 10:00 and 18:00, both enabled, in the hhmm format used by the
        // schedule.
        values.put("time1", 1000);
        values.put("enabled1", true);
        values.put("time2", 1800);
        values.put("enabled2", true);
        getContentResolver().insert(FloatingContentProvider.CONTENT_URI, values);
        FloatingScheduleManager.getInstance().generateAlarms();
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

    @Override
    public void onTimePicked(BaseTimePickerFragment.MODES mode, int hour, int minute) {}

    @Override
    public void onTimePicked(long row, int column, int hour, int minute) {
        ContentValues values = new ContentValues();
        int time = hour*100 + minute;
        if (column == 0) {
            values.put("time1", time);
        } else {
            values.put("time2", time);
        }
        getContentResolver().update(Uri.parse(FloatingContentProvider.CONTENT_URI + "/" + row), values, null, null);
        // Rebuilt so that the edited time takes effect in the pending alarms.
        FloatingScheduleManager.getInstance().generateAlarms();
    }
}

/*
 * Binds schedule rows from a cursor into list items, each with a title, start and stop time
 * buttons, and two enable checkboxes. The data source is left to subclasses through the abstract
 * getters for id, title, times, column names and content URI. Tapping a time button opens a time
 * picker tagged with the row id and which time it sets (0 start, 1 stop). Toggling a checkbox
 * writes that column straight to the content provider row and then calls checkBoxUpdated.
 * getPositionById maps a row id back to its list position.
 */
package ru.cyvobex.therminal;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;

/**
 * Subclasses supply every per-table detail; the cursor must contain both enable columns, because
 * bindView reads them with getColumnIndexOrThrow.
 */
public abstract class ScheduleAdapter extends CursorAdapter {
    private Context context;
    private FragmentManager fragmentManager;
    private boolean changeable;

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public ScheduleAdapter(Context context, Cursor c, FragmentManager fragmentManager) {
        // Flags 0 registers no content observer of the adapter's own, so the rows change only when
        // a new cursor is given to the adapter.
        super(context, c, 0);
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return View.inflate(context, R.layout.schedule_item, null);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        TextView textView = ((TextView) view.findViewById(R.id.title));

        String scheduleTitle = getRecordTitle(cursor);
        textView.setText(scheduleTitle);

        final Button timeStartButton = (Button) view.findViewById(R.id.time_start);
        final Button timeStopButton = (Button) view.findViewById(R.id.time_stop);

        int time1 = getRecordTime1(cursor);
        int time2 = getRecordTime2(cursor);

        final long id = getRecordId(cursor);

        // Times are stored as HHMM integers
        final int hh1 = time1 / 100;
        // Example: a stored 730 gives hh1 = 7 and mm1 = 30, shown as "07:30" by the format below.
        final int mm1 = time1 % 100;
        final int hh2 = time2 / 100;
        final int mm2 = time2 % 100;

        String timeStartString = String.format("%02d:%02d", hh1, mm1);
        String timeStopString = String.format("%02d:%02d", hh2, mm2);

        timeStartButton.setText(timeStartString);
        timeStopButton.setText(timeStopString);

        timeStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker gets the row id, 0 for the start time, and the hour and minute
                // captured at this bind as its initial value.
                DialogFragment newFragment = BaseTimePickerFragment.create(id, 0, hh1, mm1);
                newFragment.show(fragmentManager, "timePicker");
            }
        });

        timeStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the start button, with 1 marking the stop time.
                DialogFragment newFragment = BaseTimePickerFragment.create(id, 1, hh2, mm2);
                newFragment.show(fragmentManager, "timePicker");
            }
        });

        CheckBox enabled1 = (CheckBox) view.findViewById(R.id.enabled1);
        // The flag is read as an integer and only 1 counts as checked, so any other stored value
        // shows unchecked.
        boolean enabledValue1 = cursor.getInt(cursor.getColumnIndexOrThrow(getColumnEnabled1())) == 1;
        // The previous bind's listener is removed, so setting the state writes nothing.
        enabled1.setOnCheckedChangeListener(null);
        enabled1.setChecked(enabledValue1);
        enabled1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timeStartButton.setEnabled(isChecked);
                ContentValues t1On = new ContentValues();
                t1On.put(getColumnEnabled1(), isChecked);
                // The row URI is the content URI with the id appended, e.g. base + "/42"; the
                // Boolean is put into ContentValues for that one-row update.
                context.getContentResolver().update(Uri.parse(getContentUri() + "/" + id), t1On, null, null);

                checkBoxUpdated();
            }
        });
        // Needed because setChecked ran with no listener, so a recycled view's button would
        // otherwise keep the previous row's enabled state.
        timeStartButton.setEnabled(enabled1.isChecked());

        CheckBox enabled2 = (CheckBox) view.findViewById(R.id.enabled2);
        boolean enabledValue2 = cursor.getInt(cursor.getColumnIndexOrThrow(getColumnEnabled2())) == 1;
        enabled2.setOnCheckedChangeListener(null);
        enabled2.setChecked(enabledValue2);
        enabled2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timeStopButton.setEnabled(isChecked);
                ContentValues t2On = new ContentValues();
                t2On.put(getColumnEnabled2(), isChecked);
                context.getContentResolver().update(Uri.parse(getContentUri() + "/" + id), t2On, null, null);

                checkBoxUpdated();
            }
        });
        // Same syncing for the stop button, for the same reason as the start button.
        timeStopButton.setEnabled(enabled2.isChecked());
    }

    /**
     * Hook run after each enable-flag write to the provider.
     */
    protected abstract void checkBoxUpdated();

    protected abstract Uri getContentUri();

    protected abstract long getRecordId(Cursor cursor);

    protected abstract String getRecordTitle(Cursor cursor);

    protected abstract int getRecordTime1(Cursor cursor);

    protected abstract int getRecordTime2(Cursor cursor);

    protected abstract String getColumnEnabled1();

    protected abstract String getColumnEnabled2();

    /**
     * Linear scan comparing getItemId at each position; returns the first match, or -1 when no row
     * has the id, which includes an empty cursor.
     */
    public int getPositionById(long id) {
        int i;
        for (i = 0; i < getCount() && getItemId(i) != id; i++) {
        }
        if (i == getCount()) {
            return -1;
        } else {
            return i;
        }
    }
}

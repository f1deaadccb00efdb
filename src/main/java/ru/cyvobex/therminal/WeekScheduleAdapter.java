/*
 * Binds weekly schedule rows to the shared ScheduleAdapter layout. It supplies the week provider
 * URI, the column names for the two times and their enable flags, and a weekday label for each
 * row. After a checkbox change it asks WorkScheduleManager to recompute the alarm.
 */
package ru.cyvobex.therminal;

import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Locale;

import ru.cyvobex.therminal.db.WeekContentProvider;

public class WeekScheduleAdapter extends ScheduleAdapter {

    public WeekScheduleAdapter(Context context, Cursor cursor, FragmentManager fm) {
        super(context, cursor, fm);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // Runs after the base binding, so these hidden views stay hidden whatever the base class
        // set.
        view.findViewById(R.id.delete).setVisibility(View.GONE);
        view.findViewById(R.id.divider).setVisibility(View.GONE);
    }

    @Override
    protected String getRecordTitle(Cursor cursor) {
        int day =
                cursor.getInt(cursor.getColumnIndexOrThrow("day"));
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays is indexed by Calendar day constants starting at 1 (SUNDAY), so a
        // stored day of 2 gives the short name for Monday in the default locale.
        return symbols.getShortWeekdays()[day];
    }

    @Override
    protected int getRecordTime1(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("time1"));
    }

    @Override
    protected int getRecordTime2(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("time2"));
    }

    @Override
    protected Uri getContentUri() {
        return WeekContentProvider.CONTENT_URI;
    }

    @Override
    protected long getRecordId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    protected String getColumnEnabled1() {
        return "enabled1";
    }

    @Override
    protected String getColumnEnabled2() {
        return "enabled2";
    }

    @Override
    protected void checkBoxUpdated() {
        // An enable flag change can move the next start time, so the pending work schedule alarm
        // is rebuilt.
        WorkScheduleManager.getInstance().updateAlarm();
    }
}

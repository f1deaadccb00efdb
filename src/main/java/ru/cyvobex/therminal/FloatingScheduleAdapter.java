/*
 * Specialises ScheduleAdapter for the floating schedule table. It maps the columns _id, time1,
 * time2, enabled1 and enabled2 and numbers the rows by position. It also shows a delete button on
 * each row. Deleting a row or toggling a checkbox makes FloatingScheduleManager rebuild its
 * alarms.
 */
package ru.cyvobex.therminal;

import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import ru.cyvobex.therminal.db.FloatingContentProvider;

public class FloatingScheduleAdapter extends ScheduleAdapter {
    public FloatingScheduleAdapter(Context context, Cursor c, FragmentManager fragmentManager) {
        super(context, c, fragmentManager);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // The row id is captured at each bind, so a recycled view's button deletes the row it now
        // shows.
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        ImageView deleteBtn = (ImageView) view.findViewById(R.id.delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.getContentResolver().delete(Uri.parse(FloatingContentProvider.CONTENT_URI + "/" + id), null, null);
                // Rebuilt after deleting because the row count drives the day rotation in
                // getCurrentDateId, and the deleted row may have had pending alarms.
                FloatingScheduleManager.getInstance().generateAlarms();
            }
        });
        deleteBtn.setVisibility(View.VISIBLE);
        view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
    }

    @Override
    protected String getRecordTitle(Cursor cursor) {
        // Titles are 1-based positions, so the third row in the cursor shows "3".
        return String.valueOf(cursor.getPosition() + 1);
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
        return FloatingContentProvider.CONTENT_URI;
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
        FloatingScheduleManager.getInstance().generateAlarms();
    }
}

/*
 * Shows the log rows in a list, newest first. A CursorLoader over LogContentProvider feeds the
 * rows to a SimpleCursorAdapter. The loader's callbacks swap the adapter's cursor in and out. A
 * tap passes the row's _id to a LogDialogFragment.
 */
package ru.cyvobex.therminal.log;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import ru.cyvobex.therminal.R;
import ru.cyvobex.therminal.widget.FormatTimeView;

/**
 * Lists the stored log, newest first. A tap shows the entry in LogDialogFragment.
 */
public class LogActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no cursor until the loader delivers one. With flags 0 the
        // adapter does not watch for changes itself, so the loader's reload is what refreshes the
        // list.
        adapter = new SimpleCursorAdapter(this, R.layout.log_row, null,
                new String[]{LogTable.COLUMN_TIME, LogTable.COLUMN_MESSAGE},
                new int[]{R.id.log_time, R.id.log_message}, 0);
        // The time column is bound as a number into a FormatTimeView. Returning false for other
        // views lets the adapter set their text itself.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view instanceof FormatTimeView) {
                    ((FormatTimeView) view).setTime(cursor.getLong(columnIndex));
                    return true;
                }
                return false;
            }
        });
        setListAdapter(adapter);
        // initLoader reuses an existing loader with id 0 when the activity is recreated.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        LogDialogFragment dialog = new LogDialogFragment();
        Bundle args = new Bundle();
        // The list's item id is the cursor's _id column, so this is the log row's own id.
        args.putLong(LogDialogFragment.ID, id);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "logDialog");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, LogContentProvider.CONTENT_URI, LogTable.ALL_COLUMNS, null, null,
                LogTable.COLUMN_ID + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor. The loader owns its cursors and closes them.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reference is dropped before the loader closes the cursor.
        adapter.swapCursor(null);
    }
}

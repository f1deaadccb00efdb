/*
 * Shows one stored log entry in a dialog. The row id passed in the arguments under ID selects a
 * row from the log content provider. The row's timestamp becomes the title and its message becomes
 * the body. The cursor is opened and closed inside onCreateDialog, so nothing is held once the
 * dialog exists.
 */
package ru.cyvobex.therminal.log;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogDialogFragment extends DialogFragment {

    public static final String ID = "id";
    private static final SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Callers must put the row id into the arguments as a long under ID; a missing key yields
        // 0.
        long id = getArguments().getLong(ID);
        Cursor c = getActivity().getContentResolver().query(LogContentProvider.CONTENT_URI, LogTable.ALL_COLUMNS, LogTable.COLUMN_ID + "=" + id, null, null);
        c.moveToFirst();
        // When no row matches, the builder is never used and this method returns null.
        if (!c.isAfterLast()) {
            String msg = c.getString(c.getColumnIndexOrThrow(LogTable.COLUMN_MESSAGE));
            long time = c.getLong(c.getColumnIndexOrThrow(LogTable.COLUMN_TIME));
            builder.setMessage(msg)
                    .setTitle(SDF.format(new Date(time)))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
        }
        c.close();

        return dialog;
    }
}

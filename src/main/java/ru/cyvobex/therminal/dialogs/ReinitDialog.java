/*
 * Confirmation dialog whose OK button runs the InitManager singleton's reset and then its start.
 */
package ru.cyvobex.therminal.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.cyvobex.therminal.InitManager;
import ru.cyvobex.therminal.R;

/**
 * Asks before the modem is initialized again. Cancel changes nothing.
 */
public class ReinitDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.initialization)
                .setMessage(R.string.reinit_question)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reset is called before start, so start runs on whatever state reset
                        // leaves.
                        InitManager.getInstance().reset();
                        InitManager.getInstance().start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

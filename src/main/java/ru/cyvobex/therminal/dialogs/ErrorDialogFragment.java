/*
 * Shows an alert whose message is chosen by the error code in the fragment's arguments. Its OK
 * button tells the HeatingManager singleton to stop.
 */
package ru.cyvobex.therminal.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.cyvobex.therminal.HeatingManager;
import ru.cyvobex.therminal.R;

/**
 * Explains the "errorCode" argument. OK leaves the ERROR state through stop(false).
 */
public class ErrorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message;
        // A missing "errorCode" reads as 0. That takes the default branch unless one of the
        // constants is 0.
        switch (getArguments().getInt("errorCode")) {
            case HeatingManager.ERROR_WRONG_PHONE:
                message = R.string.error_wrong_phone;
                break;
            case HeatingManager.ERROR_SMS_NOT_SENT:
                message = R.string.error_sms_sending;
                break;
            case HeatingManager.ERROR_ALARM_HOOD:
                message = R.string.error_hood;
                break;
            case HeatingManager.ERROR_NOT_INITIALIZED:
                message = R.string.error_not_initialized;
                break;
            default:
                message = R.string.error_unknown;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK calls this. Dismissing the dialog with back leaves the heating
                        // state as it was.
                        HeatingManager.getInstance().stop(false);
                    }
                })
                .create();
    }
}

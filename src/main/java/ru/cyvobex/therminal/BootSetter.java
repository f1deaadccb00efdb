/*
 * Handles a broadcast by writing a debug log entry and doing nothing else.
 */
package ru.cyvobex.therminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.cyvobex.therminal.log.Logger;

public class BootSetter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(context, "debug", "BootSetter launched");
    }
}

/*
 * Runs when InitManager's initialization timeout alarm fires: it logs the timeout, shows the
 * initialization error toast and resets InitManager, clearing all its progress flags.
 */
package ru.cyvobex.therminal;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import ru.cyvobex.therminal.log.Logger;

public class InitAlarmService extends IntentService {
    public InitAlarmService() {
        super("ru.cyvobex.therminal.alarm_init");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log(getApplicationContext(), "error",  "Timeout on init sms");
        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.initialization_error), Toast.LENGTH_SHORT).show();
        InitManager.getInstance().reset();
    }
}

/*
 * Starts the app-wide singletons once per process when the Application is created: after a debug
 * log line, HeatingManager, InitManager, ScheduleManager, WorkScheduleManager and
 * FloatingScheduleManager each receive the application context, in that order.
 */
package ru.cyvobex.therminal;

import android.app.Application;

import ru.cyvobex.therminal.log.Logger;

public class PeooApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(getApplicationContext(), "debug", "INITIATING APPLICATION");
        HeatingManager.getInstance().init(getApplicationContext());
        InitManager.getInstance().init(getApplicationContext());
        ScheduleManager.getInstance().init(getApplicationContext());
        WorkScheduleManager.getInstance().init(getApplicationContext());
        FloatingScheduleManager.getInstance().init(getApplicationContext());
    }
}

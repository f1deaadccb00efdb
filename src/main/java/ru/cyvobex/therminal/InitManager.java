/*
 * Takes the modem through an SMS initialization handshake and keeps its progress as flags in
 * shared preferences, so it outlives the process. start marks initialization as running, sets a
 * 15-minute timeout alarm that fires InitAlarmService and sends the first SMS. Each reply handler,
 * such as smsMainReceived, sets a flag and sends the next SMS, and once the main, alarm and
 * internet flags are all set the format SMS goes out. newFormatAccepted, newFormatDeclined or
 * skipInit then mark the modem initialized and cancel the timeout, while a failed send or the
 * timeout runs reset instead. A balance SMS has its own flag and send-result receiver, and init
 * must run first, as it stores the context and registers both receivers.
 */
package ru.cyvobex.therminal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.widget.Toast;

import ru.cyvobex.therminal.log.Logger;
import ru.cyvobex.therminal.sms.SmsSender;

public class InitManager {
    /**
     * Extra key for the status text carried by INIT_UPDATE_ACTION broadcasts.
     */
    public static final String STATUS = "initStatus";
    public static final String INIT_UPDATE_ACTION = "INIT_UPDATE_ACTION";
    /**
     * Result action for every handshake SMS sent through sendSms; BALANCE_SENT_ACTION is used only
     * by activateBalance.
     */
    public static final String SENT_ACTION = "INIT_SMS_SENT_ACTION";
    public static final String BALANCE_SENT_ACTION = "BALANCE_SENT_ACTION";
    public static final String BALANCE_UPDATE_ACTION = "BALANCE_UPDATE_ACTION";
    /**
     * 900000 ms from start until InitAlarmService resets the handshake.
     */
    private static final long TIMEOUT = 15 * 60 * 1000; // 15 minutes

    /**
     * A preferences file of its own, apart from HeatingManager's.
     */
    private static final String FILENAME = "initSettings";
    private static final String INITIALIZED = "initialized";
    private static final String INITIALIZING = "initializing";
    private static final String BALANCE_INIT = "balanceInit";
    private static final String ALARM_TIME = "alarmTime";

    /**
     * Sent in this order: SMS_INIT from start, SMS_ALARM after the main reply, SMS_INTERNET after
     * the alarm reply, then SMS_FORMAT once all three replies are in. SMS_BALANCE is a prefix with
     * the balance code appended.
     */
    private static final String SMS_FORMAT = "Heater Off";
    private static final String SMS_INIT = "123456 INIT";
    private static final String SMS_BALANCE = "ASK BALANCE ";
    private static final String SMS_ALARM = "ALARM SMS";
    private static final String SMS_INTERNET = "INTERNET OFF";

    /**
     * Reply flags; getStatus counts 25 for each one set.
     */
    private static final String SMS_ALARM_RECEIVED = "alarmReceived";
    private static final String SMS_INTERNET_RECEIVED = "internetReceived";
    private static final String SMS_MAIN_RECEIVED = "mainReceived";

    private Context context;

    private static InitManager ourInstance = new InitManager();

    private InitManager() {
    }

    public static InitManager getInstance() {
        return ourInstance;
    }

    /**
     * A stored time above 0 is a timeout set before the process ended, so it is set again; a time
     * already past fires at once.
     */
    public void init(Context context) {
        this.context = context;
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        long alarmTime = sPref.getLong(ALARM_TIME, 0);
        if (alarmTime > 0) {
            setAlarm(alarmTime);
        }
        // Handles the result of every handshake SMS: RESULT_OK returns early, and every failure
        // falls through to the toast and a full reset.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Logger.log(context, "debug", "InitSms successfully sent");
                        return;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Logger.log(context, "error", "InitSms error. Radio off.");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Logger.log(context, "error", "InitSms error. No service.");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    default:
                        Logger.log(context, "error", "InitSms error.");
                        break;
                }
                Toast.makeText(context, context.getString(R.string.initialization_error), Toast.LENGTH_SHORT).show();
                InitManager.this.reset();
            }
        }, new IntentFilter(InitManager.SENT_ACTION));

        // On success the balance flag is stored and announced; on any failure resetBalance clears
        // the flag and the stored balance code.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Logger.log(context, "debug", "BalanceSms successfully sent");
                        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
                        sPref.edit().putBoolean(BALANCE_INIT, true).commit();
                        InitManager.this.notifyBalanceStateUpdate();
                        return;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Logger.log(context, "error", "BalanceSms error. Radio off.");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Logger.log(context, "error", "BalanceSms error. No service.");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    default:
                        Logger.log(context, "error", "BalanceSms error.");
                        break;
                }
                Toast.makeText(context, context.getString(R.string.initialization_error), Toast.LENGTH_SHORT).show();
                InitManager.this.resetBalance();
            }
        }, new IntentFilter(InitManager.BALANCE_SENT_ACTION));
    }

    private void notifyBalanceStateUpdate() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BALANCE_UPDATE_ACTION));
    }

    /**
     * Also blanks the stored balance code, so activateBalance needs a new code to be set first.
     */
    private void resetBalance() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(BALANCE_INIT, false);
        ed.commit();
        SettingsManager.setBalanceCode(context, "");
        notifyBalanceStateUpdate();
    }

    public boolean isInitialized() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sPref.getBoolean(INITIALIZED, false);
    }

    public boolean isInitializing() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sPref.getBoolean(INITIALIZING, false);
    }

    /**
     * INITIALIZED wins over INITIALIZING. While initializing, the percentage is 25 per reply flag,
     * from 0 to 75; main and alarm received gives 50.
     */
    public String getStatus() {
        String result;
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        if (sPref.getBoolean(INITIALIZED, false)) {
            result = context.getString(R.string.initialized);
        } else if (sPref.getBoolean(INITIALIZING, false)) {
            int status = 0;
            SharedPreferences sp = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
            if (sp.getBoolean(SMS_ALARM_RECEIVED, false)) {
                status += 25;
            }
            if (sp.getBoolean(SMS_MAIN_RECEIVED, false)) {
                status += 25;
            }
            if (sp.getBoolean(SMS_INTERNET_RECEIVED, false)) {
                status += 25;
            }
            result = String.format(context.getString(R.string.initializing), status);
        } else {
            result = context.getString(R.string.not_initialized);
        }
        return result;
    }

    /**
     * The status text is computed when the broadcast is sent.
     */
    public void notifyInitStatusUpdate() {
        Intent intent = new Intent(INIT_UPDATE_ACTION);
        intent.putExtra(STATUS, getStatus());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Cancels the timeout first, then clears every progress flag, INITIALIZED included, turns the
     * new-version setting off and resets the balance, which sends its own BALANCE_UPDATE_ACTION
     * broadcast.
     */
    public void reset() {
        cancelAlarm();
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(INITIALIZED, false);
        ed.putBoolean(INITIALIZING, false);
        ed.putBoolean(SMS_MAIN_RECEIVED, false);
        ed.putBoolean(SMS_ALARM_RECEIVED, false);
        ed.putBoolean(SMS_INTERNET_RECEIVED, false);
        ed.commit();
        SettingsManager.setNewVersion(context, false);
        resetBalance();
        notifyInitStatusUpdate();
    }

    /**
     * Stores the format choice before complete marks the modem initialized.
     */
    public void newFormatAccepted() {
        SettingsManager.setNewVersion(context, true);
        complete();
    }

    public void newFormatDeclined() {
        SettingsManager.setNewVersion(context, false);
        complete();
    }

    public boolean isBalanceInitialized() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sPref.getBoolean(BALANCE_INIT, false);
    }

    /**
     * The flag is stored and announced before the next SMS goes out, so a synchronous send failure
     * resets it straight away.
     */
    public void smsMainReceived() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sPref.edit().putBoolean(SMS_MAIN_RECEIVED, true).commit();
        notifyInitStatusUpdate();
        sendSms(SMS_ALARM);
    }

    /**
     * For one reply that covers both alarm and internet: the alarm flag is set, then
     * smsInternetReceived runs, so SMS_INTERNET is never sent.
     */
    public void smsAlarmInternetReceived() {
        markAlarmReceived();
        smsInternetReceived();
    }

    public void smsAlarmReceived() {
        markAlarmReceived();
        sendSms(SMS_INTERNET);
    }

    private void markAlarmReceived() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sPref.edit().putBoolean(SMS_ALARM_RECEIVED, true).commit();
        notifyInitStatusUpdate();
    }

    /**
     * Sends the format SMS only when all three flags are set; otherwise nothing more happens.
     */
    public void smsInternetReceived() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sPref.edit().putBoolean(SMS_INTERNET_RECEIVED, true).commit();
        notifyInitStatusUpdate();
        proceedIfOkay();
    }

    public void start() {
        setAlarm(System.currentTimeMillis() + TIMEOUT);
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sPref.edit().putBoolean(INITIALIZING, true).commit();
        // Sent after INITIALIZING is stored, so a failed send's reset clears it.
        sendSms(SMS_INIT);
        notifyInitStatusUpdate();
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT replaces the previous result PendingIntent on each
     * send, and the result reaches the first receiver from init. A synchronous exception resets at
     * once, without the toast.
     */
    private void sendSms(String body) {
        Intent intent = new Intent(InitManager.SENT_ACTION);
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            SmsSender.sendSms(context, body, sentPI);
        } catch (SmsSender.SmsException e) {
            Logger.log(context, "error", "Error while sending init sms");
            InitManager.this.reset();
        }
    }

    /**
     * Body is the prefix plus the stored code, so a code "5" gives "ASK BALANCE 5". The result
     * goes to the second receiver, and a synchronous exception runs resetBalance.
     */
    public void activateBalance() {
        Intent intent = new Intent(InitManager.BALANCE_SENT_ACTION);
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            SmsSender.sendSms(context, SMS_BALANCE + SettingsManager.getBalanceCode(context), sentPI);
        } catch (SmsSender.SmsException e) {
            Logger.log(context, "error", "Error while sending balance init sms");
            InitManager.this.resetBalance();
        }
    }

    /**
     * Reads all three flags fresh from preferences, so the order the replies arrive in does not
     * matter.
     */
    public void proceedIfOkay() {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        boolean checkMain = sPref.getBoolean(SMS_MAIN_RECEIVED, false);
        boolean checkAlarm = sPref.getBoolean(SMS_ALARM_RECEIVED, false);
        boolean checkInternet = sPref.getBoolean(SMS_INTERNET_RECEIVED, false);
        if (checkMain && checkAlarm && checkInternet) {
            checkFormat();
        }
    }

    public void checkFormat() {
        sendSms(SMS_FORMAT);
    }

    /**
     * complete marks the modem initialized without any handshake, so two toasts are shown.
     */
    public void skipInit() {
        complete();
        Toast.makeText(context, "Modem initialization skipped", Toast.LENGTH_SHORT).show();
        Logger.log(context, "debug", "Modem initialization skipped");
    }

    /**
     * INITIALIZED and INITIALIZING change in one commit; the timeout is cancelled last.
     */
    private void complete() {
        Toast.makeText(context, context.getString(R.string.modem_initialized), Toast.LENGTH_SHORT).show();
        Logger.log(context, "debug", "Modem successfully initialized");
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sPref.edit().putBoolean(INITIALIZED, true).putBoolean(INITIALIZING, false).commit();
        notifyInitStatusUpdate();
        cancelAlarm();
    }

    /**
     * The stored time lets init set the alarm again; request code 0 on the same component replaces
     * any earlier timeout.
     */
    private void setAlarm(long alarmTime) {
        saveAlarm(alarmTime);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, InitAlarmService.class);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntent);
    }

    private void saveAlarm(long alarmTime) {
        SharedPreferences sPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sPref.edit().putLong(ALARM_TIME, alarmTime).commit();
    }

    /**
     * A stored 0 tells init there is no timeout to set again.
     */
    private void cancelAlarm() {
        saveAlarm(0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, InitAlarmService.class);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pIntent);
    }

    /**
     * Inner, not static, so only an InitManager instance can create it; HeatingManager's start
     * methods catch it and record ERROR_NOT_INITIALIZED.
     */
    public class NotInitializedException extends Exception {
    }

    /**
     * Reads the stored flag on each call; nothing is cached.
     */
    public void checkInitialization() throws NotInitializedException {
        if (!isInitialized()) {
            throw new NotInitializedException();
        }
    }
}

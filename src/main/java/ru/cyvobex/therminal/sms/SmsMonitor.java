/*
 * Receives incoming SMS broadcasts and rebuilds the full text from all parts. Only messages whose
 * sender matches the configured phone number are routed, by content: to the open balance or
 * voltage screen through local broadcasts, to HeatingManager or InitManager callbacks, or as a
 * generic SOME_OTHER_SMS broadcast. Recognized and ignored messages abort the broadcast so later
 * receivers do not see them, while generic ones are let through.
 */
package ru.cyvobex.therminal.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import ru.cyvobex.therminal.BalanceActivity;
import ru.cyvobex.therminal.HeatingManager;
import ru.cyvobex.therminal.InitManager;
import ru.cyvobex.therminal.SettingsManager;
import ru.cyvobex.therminal.VoltageActivity;
import ru.cyvobex.therminal.log.Logger;

/**
 * Responsible for receiving messages from Therminal and sending appropriate events with message text.
 *
 */
public class SmsMonitor extends BroadcastReceiver {

    public static final String SMS_TEXT = "smsText";
    public static final String BALANCE_SMS = "balanceSms";
    public static final String VOLTAGE_SMS = "voltageSms";
    public static final String SOME_OTHER_SMS = "someOtherSms";
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String INIT_SMS = "Main";
    private static final String INIT_SMS_ALARM = "SMS";
    private static final String INIT_SMS_INTERNET = "INTERNET";
    private static final String INIT_SMS_ACCEPTED = "accepted";
    private static final String INIT_SMS_DECLINED = "Incorrect";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // The action is compared case-insensitively, and anything other than SMS_RECEIVED is
        // dropped.
        if (ACTION.compareToIgnoreCase(intent.getAction()) != 0) {
            return;
        }
        Bundle bundle = intent.getExtras();
        // Each pdu is one part of a possibly multipart message; the parts are decoded in order so
        // their bodies can be joined.
        Object[] objs = (Object[]) bundle.get("pdus");
        SmsMessage[] messages = new SmsMessage[objs.length];
        for (int i = 0; i < objs.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) objs[i]);
        }

        // The sender is taken from the first part only and matched against the stored number
        // without regard to case.
        String sms_from = messages[0].getDisplayOriginatingAddress();
        if (sms_from.equalsIgnoreCase(SettingsManager.getPhoneNumber(context))) {
            StringBuilder bodyText = new StringBuilder();
            for (SmsMessage message : messages) {
                bodyText.append(message.getMessageBody());
            }
            String sms = bodyText.toString();
            boolean aborted = processSms(context, sms);
            if (aborted) {
                // Stops delivery of this ordered broadcast to lower-priority receivers.
                abortBroadcast();
            }
        }
    }

    private boolean processSms(Context context, String sms) {
        // Starts true, so every branch except the last swallows the message; only the generic
        // branch sets it to false.
        boolean aborted = true;
        Logger.log(context, Logger.DEBUG, "SMS: '" + sms + "'");

        boolean newVersion = SettingsManager.isNewVersion(context);
        // Branch order decides the routing: while the balance screen runs, it receives every text
        // from the device, ahead of all other checks.
        if (BalanceActivity.isRunning) {
            Intent intent = new Intent(BALANCE_SMS);
            intent.putExtra(SMS_TEXT, sms);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (VoltageActivity.isRunning && sms.contains(SmsRecognizer.getVoltageAnswer())) {
            Intent intent = new Intent(VOLTAGE_SMS);
            intent.putExtra(SMS_TEXT, sms);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (sms.contains(SmsRecognizer.getHeaterOnAccepted(newVersion))) {
            HeatingManager.getInstance().rel1Ok();
        } else if (sms.contains(SmsRecognizer.getHeatingTerminated(newVersion))) {
            HeatingManager.getInstance().alarmHood();
        } else if (sms.contains(SmsRecognizer.getHeatingFinished(newVersion))) {
            HeatingManager.getInstance().alarmDoors();
        } else if (InitManager.getInstance().isInitializing() && sms.contains(INIT_SMS)) {
            InitManager.getInstance().smsMainReceived();
        } else if (InitManager.getInstance().isInitializing() && (sms.contains(INIT_SMS_ALARM) || sms.contains(INIT_SMS_INTERNET))) {
            // A text with both markers triggers the combined callback; one marker alone triggers
            // its own callback.
            if (sms.contains(INIT_SMS_ALARM) && sms.contains(INIT_SMS_INTERNET)) {
                InitManager.getInstance().smsAlarmInternetReceived();
            } else if (sms.contains(INIT_SMS_ALARM)) {
                InitManager.getInstance().smsAlarmReceived();
            } else if (sms.contains(INIT_SMS_INTERNET)) {
                InitManager.getInstance().smsInternetReceived();
            }
        } else if (InitManager.getInstance().isInitializing() && sms.contains(INIT_SMS_ACCEPTED)) {
            InitManager.getInstance().newFormatAccepted();
        } else if (InitManager.getInstance().isInitializing() && sms.contains(INIT_SMS_DECLINED)) {
            InitManager.getInstance().newFormatDeclined();
        } else if (!sms.contains(SmsRecognizer.getHeaterOffAccepted(newVersion)) &&
                !SmsRecognizer.isInIgnored(sms)) {
            Intent intent = new Intent(SOME_OTHER_SMS);
            intent.putExtra(SMS_TEXT, sms);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            aborted = false;
        }

        return aborted;
    }
}

/*
 * Sends heater start and stop commands to the number from SettingsManager, picking the command
 * text for the configured protocol version. Each heating command carries a broadcast PendingIntent
 * with action SMS_SENT_ACTION as its sent intent. FLAG_CANCEL_CURRENT cancels any earlier one, so
 * each send gets a fresh intent.
 */
package ru.cyvobex.therminal.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import ru.cyvobex.therminal.SettingsManager;
import ru.cyvobex.therminal.log.Logger;

/**
 * This class is used to send messages to Therminal.
 *
 */
public class SmsSender {

    public static class SmsException extends Exception {
    }

    public static void sendStartSms(Context context) throws SmsException {
        boolean newVersion = SettingsManager.isNewVersion(context);
        sendHeatingSms(context, SmsRecognizer.getHeaterOn(newVersion));
    }

    public static void sendStopSms(Context context) throws SmsException {
        boolean newVersion = SettingsManager.isNewVersion(context);
        sendHeatingSms(context, SmsRecognizer.getHeaterOff(newVersion));
    }

    private static void sendHeatingSms(Context context, String msg) throws SmsException {
        Intent intent = new Intent("SMS_SENT_ACTION");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        sendSms(context, msg, pi);
    }

    public static void sendSms(Context context, String msg, PendingIntent sentPendingIntent) throws SmsException {
        try {
            // Logging comes before the send, so a failed attempt is still recorded as sent.
            Logger.log(context, Logger.DEBUG, "Sms sent: '" + msg + "'");
            SmsManager sm = SmsManager.getDefault();
            sm.sendTextMessage(SettingsManager.getPhoneNumber(context), null, msg, sentPendingIntent, null);
        } catch (IllegalArgumentException e) {
            throw new SmsException();
        }
    }

}

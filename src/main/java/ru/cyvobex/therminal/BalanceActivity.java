/*
 * Shows the account balance. It sends a balance query SMS when the screen is created, then waits
 * for either the reply or a send failure. The reply text arrives as a local "balanceSms"
 * broadcast. The radio's send result arrives as a system broadcast for the "sms_error" action,
 * through the PendingIntent handed to SmsSender. Either receiver replaces the progress indicator
 * with text. Both receivers are registered in onCreate and removed in onDestroy because they reach
 * into this activity's views. isRunning is true only between those two callbacks.
 */
package ru.cyvobex.therminal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import ru.cyvobex.therminal.log.Logger;
import ru.cyvobex.therminal.sms.SmsSender;

public class BalanceActivity extends Activity {

    /**
     * Static, so code outside this activity can check whether the balance screen currently exists.
     */
    public static boolean isRunning = false;
    private static final String SMS_BALANCE = "BALANCE?";
    private static final String SMS_ERROR = "sms_error";

    /**
     * Reads the reply from the "smsText" extra and shows it in place of the progress indicator.
     */
    private BroadcastReceiver balanceSmsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            TextView smsText = (TextView) findViewById(R.id.sms_text);
            smsText.setText(intent.getStringExtra("smsText"));
            smsText.setVisibility(View.VISIBLE);
            findViewById(R.id.sms_progress).setVisibility(View.GONE);
        }
    };

    /**
     * Despite the action name, this receiver gets every send result, success included. It tells
     * them apart by the broadcast's result code.
     */
    private BroadcastReceiver smsStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.log(context, "debug", "Sms successfully sent");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Logger.log(context, "error", "Sms error. No service.");
                    setErrorState();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.log(context, "error", "Sms error. Radio off.");
                    setErrorState();
                    break;
                default:
                    Logger.log(context, "error", "Sms error.");
                    setErrorState();
                    break;
            }
        }

        // Gives the same layout change as a reply, but shows the error string instead of SMS text.
        private void setErrorState() {
            TextView smsText = (TextView) findViewById(R.id.sms_text);
            smsText.setText(getString(R.string.sms_error));
            smsText.setVisibility(View.VISIBLE);
            findViewById(R.id.sms_progress).setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);
        // Keeps the screen on while the reply is awaited.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceSmsReceiver, new IntentFilter("balanceSms"));
        registerReceiver(smsStateReceiver, new IntentFilter(SMS_ERROR));
        Logger.log(this, "debug", "BalanceActivity created");
        isRunning = true;
        Intent smsError = new Intent(SMS_ERROR);
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for the same action, so each send
        // gets a new one.
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, smsError, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            SmsSender.sendSms(this, SMS_BALANCE, sentIntent);
        } catch (SmsSender.SmsException e) {
            // The ordered broadcast starts with RESULT_ERROR_GENERIC_FAILURE as its result code,
            // so smsStateReceiver takes its default branch.
            e.printStackTrace();
            // The error text is shown through the same receiver as a failed send result.
            sendOrderedBroadcast(smsError, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        Logger.log(this, "debug", "BalanceActivity destroyed");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceSmsReceiver);
        unregisterReceiver(smsStateReceiver);
    }
}

/*
 * Shows the voltage reported by a remote device on a screen kept awake. On creation it registers
 * two receivers, marks itself running and sends a voltage request SMS. smsStateReceiver reports
 * the send result, and voltageSmsReceiver decodes the reply text handed over by a local broadcast.
 * On an error, or once the reply arrives, the progress view is hidden and the text view shows the
 * outcome; onDestroy unregisters both receivers.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cyvobex.therminal.log.Logger;
import ru.cyvobex.therminal.sms.SmsRecognizer;
import ru.cyvobex.therminal.sms.SmsSender;

public class VoltageActivity extends Activity {

    /**
     * Action used both for the sent-result PendingIntent and for the fallback broadcast when
     * sending throws, so both paths reach smsStateReceiver.
     */
    private static final String SMS_ERROR = "voltage_sms_error";
    /**
     * The whole reply must match: it starts with "STATUS?" and carries "U=" followed by exactly
     * two hex digits and a comma, with group 1 capturing the digits.
     */
    private static final Pattern voltagePattern =
            Pattern.compile("STATUS\\?.*U=([A-Fa-f0-9]{2}),.*");
    /**
     * Static flag that is true between onCreate and onDestroy, so other code can tell whether this
     * screen is open.
     */
    public static boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voltage_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager.getInstance(this).registerReceiver(voltageSmsReceiver,
                new IntentFilter("voltageSms"));
        registerReceiver(smsStateReceiver, new IntentFilter(SMS_ERROR));
        Logger.log(this, "debug", "VoltageActivity created");
        isRunning = true;

        Intent intent = new Intent(SMS_ERROR);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same action, so each send
        // gets a fresh one.
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // A send that throws reaches the error text through the same receiver as a failed result.
        try {
            SmsSender.sendSms(this, SmsRecognizer.getVoltageRequest(), sentIntent);
        } catch (SmsSender.SmsException e) {
            e.printStackTrace();
            // The initial result code passed here becomes getResultCode() in smsStateReceiver,
            // which falls into its default branch and shows the error text.
            sendOrderedBroadcast(intent, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        Logger.log(this, "debug", "VoltageActivity destroyed");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(voltageSmsReceiver);
        // Both receivers are unregistered here because they were registered in onCreate; each one
        // has its own manager, local and global.
        unregisterReceiver(smsStateReceiver);
    }

    /**
     * Handles the sent-status broadcast: RESULT_OK is only logged, and any other code shows the
     * error.
     */
    private BroadcastReceiver smsStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.log(context, "debug", "Sms successfully sent");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.log(context, "error", "Sms error. Radio off.");
                    setErrorState();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Logger.log(context, "error", "Sms error. No service.");
                    setErrorState();
                    break;
                default:
                    Logger.log(context, "error", "Sms error.");
                    setErrorState();
                    break;
            }
        }

        // Replaces the spinner with the error text in the same views that a successful reply would
        // fill.
        private void setErrorState() {
            TextView smsText = (TextView) findViewById(R.id.sms_text);

            smsText.setText(getString(R.string.sms_error));
            smsText.setVisibility(View.VISIBLE);
            findViewById(R.id.sms_progress).setVisibility(View.GONE);
        }
    };

    /**
     * Receives the forwarded reply through LocalBroadcastManager under the "voltageSms" action,
     * with the message body in the "smsText" extra.
     */
    private BroadcastReceiver voltageSmsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Matcher m = voltagePattern.matcher(intent.getStringExtra("smsText"));
            String answer;
            if (m.matches()) {
                // The two hex digits are read in base 16, so U=4C gives 76, and 76 / 7.665 gives
                // about 9.9, shown with one decimal.
                Integer rawValue = Integer.parseInt(m.group(1), 16);
                Float voltage = rawValue / 7.665f;
                answer = String.format("%.1f %s", voltage, getString(R.string.volt));
            } else {
                // Any reply that doesn't fit voltagePattern ends up here, but it still replaces
                // the spinner so the screen doesn't wait forever.
                answer = "Error parsing voltage SMS";
            }
            TextView smsText = (TextView) findViewById(R.id.sms_text);

            smsText.setText(answer);
            smsText.setVisibility(View.VISIBLE);
            findViewById(R.id.sms_progress).setVisibility(View.GONE);
        }
    };
}

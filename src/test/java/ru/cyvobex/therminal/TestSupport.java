package ru.cyvobex.therminal;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: the controller's replies as incoming SMS, and the sent results. */
public class TestSupport {
    public static final String PHONE = "+79001234567";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    /** A ringtone that the media player can open, chosen for the given preference. */
    public static void setRingtone(String key, String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        setPref(key, uri);
    }

    /** A phone number and a modem marked initialized, so that heating can start. */
    public static void readyToHeat() {
        setPref("phone_number", PHONE);
        InitManager.getInstance().skipInit();
    }

    public static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    public static void clearSms() {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The radio's answer to the last send, through the PendingIntent the app handed over. */
    public static void sentResult(int resultCode) throws PendingIntent.CanceledException {
        lastSms().getSentIntent().send(app(), resultCode, null);
        idle();
    }

    /** The alarm armed for the given service, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm armed for the given service: the service handles the alarm's intent. */
    public static <T extends IntentService> void fire(Class<T> service) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(service);
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarm.operation);
        Robolectric.buildIntentService(service, shadowOf(alarm.operation).getSavedIntent()).create().handleIntent();
        idle();
    }

    /** A tap on a preference's row, as its screen's list passes it on. */
    public static void click(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        idle();
    }

    /** Waits for a list's loader to deliver the given number of rows. */
    public static void await(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    /** Delivers an SMS from the given number as the system does: an ordered SMS_RECEIVED broadcast. */
    public static void receiveSms(String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{deliverPdu(from, body)});
        intent.putExtra("format", "3gpp");
        app().sendOrderedBroadcast(intent, null);
        idle();
    }

    /** A GSM SMS-DELIVER PDU with an international sender and a UCS-2 body. */
    private static byte[] deliverPdu(String from, String body) {
        String digits = from.substring(1);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        byte[] stamp = {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }
}

/*
 * Static accessors over the default shared preferences that give typed values with defaults for
 * the keys the settings screens write. Durations and times come back in milliseconds, and the two
 * setters write synchronously with commit.
 */
package ru.cyvobex.therminal;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

public class SettingsManager {

    public static long getHeatingDuration(Context context) {
        // Stored as a string of minutes; the default "30" gives 1,800,000 ms, and a non-numeric
        // value makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("heat_duration", "30")) * 1000 * 60;
    }

    public static String getPhoneNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("phone_number", "");
    }

    public static String getBalanceCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_balance_code", "");
    }

    public static void setBalanceCode(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("pref_balance_code", value).commit();
    }

    public static Ringtone getHeatRingtone(Context context) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString("heat_ringtone", "");
        // An empty stored string parses to an empty URI; the returned ringtone can be null, as
        // matchSummary in SettingsFragment allows for.
        return RingtoneManager.getRingtone(context, Uri.parse(uri));
    }

    public static Ringtone getErrorRingtone(Context context) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString("error_ringtone", "");
        return RingtoneManager.getRingtone(context, Uri.parse(uri));
    }

    public static long getScheduledTime(Context context) {
        // byDate_date is a millisecond timestamp and byDate_time an int count of minutes added to
        // it; for example, 480 adds 28,800,000 ms. The product is computed in long because time is
        // declared long, and both values default to 0.
        long date = PreferenceManager.getDefaultSharedPreferences(context).getLong("byDate_date", 0);
        long time = PreferenceManager.getDefaultSharedPreferences(context).getInt("byDate_time", 0);
        date += time*1000*60;
        return date;
    }

    public static boolean isSingleScheduleEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("byDate", false);
    }

    public static boolean isWorkScheduleEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bySchedule", false);
    }

    public static boolean isWeekScheduleEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bySchedule_week", false);
    }

    public static boolean isFloatingScheduleEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bySchedule_slide", false);
    }

    public static boolean isStopBySmsEnabled(Context context) {
        // Any stop_mode other than "auto" counts as stopping by SMS; an unset value defaults to
        // "auto", so the result is false.
        return !PreferenceManager.getDefaultSharedPreferences(context).getString("stop_mode", "auto").equals("auto");
    }

    public static boolean isNewVersion(Context context) {
        // Written by setNewVersion; SettingsFragment reads it to decide whether to show the
        // voltage item.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("new_version", false);
    }

    public static void setNewVersion(Context context, boolean newVersion) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("new_version", newVersion).commit();
    }
}

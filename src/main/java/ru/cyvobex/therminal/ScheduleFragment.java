/*
 * Shows the schedule preference screen and keeps alarms in step with it. While the fragment is
 * resumed it listens to shared preference changes and asks the matching schedule manager to
 * recompute its alarm. The week and sliding schedule options are kept as opposites of each other,
 * and each has a settings button that opens its own activity.
 */
package ru.cyvobex.therminal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import ru.cyvobex.therminal.preference.RadioPreference;

public class ScheduleFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    RadioPreference weekPref;
    RadioPreference slidePref;
    CheckBoxPreference datePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.schedule);

        // These keys must exist in R.xml.schedule with these preference types, as the results are
        // cast and used without checks.
        weekPref = (RadioPreference) findPreference("bySchedule_week");
        slidePref = (RadioPreference) findPreference("bySchedule_slide");
        datePref = (CheckBoxPreference) findPreference("byDate");

        weekPref.setSettingsClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PreferenceSettingsActivity.class);
                startActivity(intent);
            }
        });

        slidePref.setSettingsClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FloatingSettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so changes made while the screen is hidden
        // trigger no alarm update from here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String requestedKey) {
        // The master switch covers both the work and floating schedules, so both managers
        // recompute.
        if (requestedKey.equals("bySchedule")) {
            WorkScheduleManager.getInstance().updateAlarm();
            FloatingScheduleManager.getInstance().updateAlarm();
        } else if (requestedKey.equals("bySchedule_week")) {
            // Keeps the pair exclusive: checking week unchecks slide, and unchecking week checks
            // slide; the branch below mirrors this.
            slidePref.setChecked(weekPref.isChecked() ? false : true);
            WorkScheduleManager.getInstance().updateAlarm();
        } else if (requestedKey.equals("bySchedule_slide")) {
            weekPref.setChecked(slidePref.isChecked() ? false : true);
            FloatingScheduleManager.getInstance().updateAlarm();
        } else if (requestedKey.equals("byDate") || requestedKey.equals("byDate_date") || requestedKey.equals("byDate_time")) {
            // A change to the one-off switch, its date or its time recomputes the single alarm.
            ScheduleManager.getInstance().updateAlarm();
        }
    }
}

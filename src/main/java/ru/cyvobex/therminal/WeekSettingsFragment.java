/*
 * Shows the week schedule preferences from the week_schedule XML resource.
 */
package ru.cyvobex.therminal;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class WeekSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.week_schedule);
    }
}

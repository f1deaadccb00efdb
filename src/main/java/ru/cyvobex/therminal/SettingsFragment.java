/*
 * Main settings screen that shows the state of initialization, balance checking and heating on its
 * preferences. Three local broadcast receivers, active only between onResume and onPause, and the
 * shared preference listener all lead into updateInitPref and updateBalancePref. Those two
 * recompute enabled states and summaries from InitManager, HeatingManager and SettingsManager.
 * Summaries are filled from the stored values at creation and refreshed on each change. Changing
 * the phone number or the balance code restarts the related InitManager work.
 */
package ru.cyvobex.therminal;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.Map;

import ru.cyvobex.therminal.dialogs.ReinitDialog;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Preference initPref;
    private Preference skipInitPref;
    private Preference balancePref;
    private EditTextPreference balanceCodePref;
    private Preference voltagePref;

    /**
     * The intent's initStatus string becomes the initialize item's summary before the enabled
     * states are recomputed.
     */
    private BroadcastReceiver stateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String initStatus = intent.getStringExtra("initStatus");
            updateInitStatus(initStatus);
            updateInitPref();
            updateBalancePref();
        }
    };

    /**
     * Heating updates change only the balance items, since those depend on the heater being
     * stopped.
     */
    private BroadcastReceiver heatingStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBalancePref();
        }
    };

    /**
     * Balance status changes affect only the balance items.
     */
    private BroadcastReceiver balanceInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBalancePref();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // These keys must be defined in R.xml.preferences; the lookups are used without null
        // checks.
        skipInitPref = getPreferenceManager().findPreference("skip_init");
        skipInitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                InitManager.getInstance().skipInit();
                return true;
            }
        });
        initPref = getPreferenceManager().findPreference("initialize");
        initPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When a run is done or in progress, the user confirms through ReinitDialog;
                // otherwise initialization is reset and started at once.
                if (InitManager.getInstance().isInitialized() || InitManager.getInstance().isInitializing()) {
                    DialogFragment newFragment = new ReinitDialog();
                    newFragment.show(getFragmentManager(), "reinitDialog");
                } else {
                    InitManager.getInstance().reset();
                    InitManager.getInstance().start();
                }
                return true;
            }
        });
        updateInitStatus(InitManager.getInstance().getStatus());
        updateInitPref();

        balancePref = getPreferenceManager().findPreference("pref_balance_check");
        balanceCodePref = (EditTextPreference) getPreferenceManager().findPreference("pref_balance_code");

        voltagePref = getPreferenceManager().findPreference("pref_voltage_check");
        // Hidden at first; updateBalancePref adds it back only when its conditions hold.
        getPreferenceScreen().removePreference(voltagePref);

        updateBalancePref();

        // Every stored key gets its summary filled, including keys with no matching preference,
        // which matchSummary ignores.
        Map<String, ?> keys = getPreferenceManager().getSharedPreferences().getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            matchSummary(
                    getPreferenceManager().getSharedPreferences(),
                    entry.getKey());
        }

        // Unlike the broadcast receivers, this listener is registered in onCreate and is removed
        // in onDestroy, not in onPause.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    private void updateInitPref() {
        // Without a phone number neither initialization item can be used, and skipping is also off
        // once initialized.
        boolean hasNumber = !TextUtils.isEmpty(SettingsManager.getPhoneNumber(getActivity()));
        initPref.setEnabled(hasNumber);

        skipInitPref.setEnabled(hasNumber && !InitManager.getInstance().isInitialized());
    }

    private void updateBalancePref() {
        // The balance check needs full initialization, balance initialization and a stopped
        // heater; for example, initialized but heating gives disabled.
        balancePref.setEnabled(InitManager.getInstance().isInitialized()
                && InitManager.getInstance().isBalanceInitialized() && isRightStateForBalance());
        balanceCodePref.setEnabled(InitManager.getInstance().isInitialized());
        // Text and summary come from the stored code, so a value written through setBalanceCode
        // shows up on the next refresh.
        balanceCodePref.setText(SettingsManager.getBalanceCode(getActivity()));
        balanceCodePref.setSummary(SettingsManager.getBalanceCode(getActivity()));

        // The voltage item is shown only for an initialized device with new_version set, and is
        // usable only while heating is stopped.
        if (InitManager.getInstance().isInitialized() && SettingsManager.isNewVersion(getActivity())) {
            getPreferenceScreen().addPreference(voltagePref);
            voltagePref.setEnabled(isRightStateForBalance());
        } else {
            getPreferenceScreen().removePreference(voltagePref);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(stateChangedReceiver,
                        new IntentFilter("INIT_UPDATE_ACTION"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(heatingStateReceiver,
                        new IntentFilter("peoo_state_update"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(balanceInitReceiver,
                        new IntentFilter("BALANCE_UPDATE_ACTION"));
        // Refreshes from the current state because broadcasts sent while paused were not received.
        updateInitStatus(InitManager.getInstance().getStatus());
        updateInitPref();
        updateBalancePref();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(heatingStateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(balanceInitReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void matchSummary(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for a key with no preference, and null fails every instanceof
        // check, so nothing happens.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) { // Set Summary to be the user-description for the selected value
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        } else if (preference instanceof RingtonePreference) {
            RingtonePreference ringtonePreference = (RingtonePreference) preference;
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(sharedPreferences.getString(key, "")));
            // An empty stored URI, or one RingtoneManager cannot resolve, gives a blank summary
            // instead of a title.
            if (sharedPreferences.getString(key, "").equals("") || ringtone == null) {
                ringtonePreference.setSummary("");
            } else {
                ringtonePreference.setSummary(ringtone.getTitle(getActivity()));
            }
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) preference;
            preference.setSummary(editTextPref.getText());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        matchSummary(sharedPreferences, key);
        // A new phone number resets initialization, and the items are refreshed to match.
        if (key.equals("phone_number")) {
            InitManager.getInstance().reset();
            updateInitPref();
            updateBalancePref();
        } else if (key.equals("pref_balance_code")) {
            updateBalancePref();
            // The items are refreshed first, then InitManager is asked to activate balance.
            InitManager.getInstance().activateBalance();
        }
    }


    private void updateInitStatus(String status) {
        initPref.setSummary(status);
    }

    /**
     * Only STOPPED counts; every other heating state returns false.
     */
    private boolean isRightStateForBalance() {
        HeatingManager.State currentState = HeatingManager.getInstance().getCurrentState();
        if (currentState == HeatingManager.State.STOPPED) {
            return true;
        } else {
            return false;
        }
    }

}

/*
 * Drives the settings tab, tab 2 of MainActivity, and the balance and voltage screens it opens. It
 * checks preference summaries and enabled states against the InitManager singleton,
 * SettingsManager values and the SMS exchange. Initialization runs as a chain: clicking initialize
 * sends the first command, each expected reply raises the progress by 25% and sends the next
 * command, and an InitAlarmService alarm bounds the whole run. Replies are injected with
 * receiveSms and send outcomes with sentResult, so each test plays both sides of the exchange. The
 * settings screen is reopened after changes that alter which preferences it contains.
 */
package ru.cyvobex.therminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static ru.cyvobex.therminal.TestSupport.*;

/** The settings tab: initialization, balance, voltage and summaries (jobs 8, 9, 10, 14). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingsFragment settings;
    /**
     * Singleton shared by the app and the tests; tests read it after acting.
     */
    private final InitManager init = InitManager.getInstance();

    @Before
    public void clear() {
        clearSms();
    }

    private void openSettings() {
        // A new activity each time, so the fragment is built from the current stored values.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
        idle();
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    private String summary(String key) {
        // String.valueOf turns a missing summary into "null" rather than throwing.
        return String.valueOf(pref(key).getSummary());
    }

    @Test
    public void initializationFollowsTheControllerReplies() {
        setPref("phone_number", PHONE);
        openSettings();
        assertEquals("Not initialized", summary("initialize"));
        click(settings, "initialize");
        // The first command goes out on the click, with progress at 0% and a timeout alarm armed.
        assertEquals("123456 INIT", lastSms().getText());
        assertEquals("Initializing: 0%", summary("initialize"));
        assertNotNull(alarmFor(InitAlarmService.class));

        // Each confirmation raises the progress by 25% and triggers the next command.
        receiveSms(PHONE, "Main phone set");
        assertEquals("Initializing: 25%", summary("initialize"));
        assertEquals("ALARM SMS", lastSms().getText());
        receiveSms(PHONE, "ALARM SMS");
        assertEquals("Initializing: 50%", summary("initialize"));
        assertEquals("INTERNET OFF", lastSms().getText());
        receiveSms(PHONE, "INTERNET OFF");
        assertEquals("Initializing: 75%", summary("initialize"));
        assertEquals("Heater Off", lastSms().getText());
        // The reply to "Heater Off" completes the run: initialized, new-version flag on, timeout
        // alarm cancelled.
        receiveSms(PHONE, "New format accepted");
        assertEquals("Initialized", summary("initialize"));
        assertTrue(init.isInitialized());
        assertTrue(SettingsManager.isNewVersion(app()));
        assertNull(alarmFor(InitAlarmService.class));
    }

    @Test
    public void oneReplyCanConfirmAlarmAndInternetAndTheFormatCanBeDeclined() {
        setPref("phone_number", PHONE);
        openSettings();
        click(settings, "initialize");
        receiveSms(PHONE, "Main phone set");
        clearSms();
        // One reply carrying both confirmations skips straight to the format step.
        receiveSms(PHONE, "ALARM SMS, INTERNET OFF");
        assertEquals("Heater Off", lastSms().getText());
        // A refused format still completes the initialization but leaves the new-version flag off.
        receiveSms(PHONE, "Incorrect command");
        assertTrue(init.isInitialized());
        assertFalse(SettingsManager.isNewVersion(app()));
    }

    @Test
    public void theTimeoutResetsTheInitialization() {
        setPref("phone_number", PHONE);
        openSettings();
        click(settings, "initialize");
        receiveSms(PHONE, "Main phone set");
        // The timeout alarm firing midway resets the run and shows a toast.
        fire(InitAlarmService.class);
        assertFalse(init.isInitializing());
        assertEquals("Not initialized", summary("initialize"));
        assertEquals("Modem initialization failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInitSmsThatCannotBeSentLeavesNothingInitializing() {
        // No phone number is set, so the send throws.
        init.start();
        assertFalse(init.isInitializing());
        assertEquals("Not initialized", init.getStatus());
        assertNull(alarmFor(InitAlarmService.class));
    }

    @Test
    public void skipInitializesAndANewPhoneNumberResets() {
        openSettings();
        // Without a phone number, neither initializing nor skipping is offered.
        assertFalse(pref("initialize").isEnabled());
        assertFalse(pref("skip_init").isEnabled());
        ((EditTextPreference) pref("phone_number")).setText(PHONE);
        idle();
        assertTrue(pref("skip_init").isEnabled());
        click(settings, "skip_init");
        assertTrue(init.isInitialized());
        assertEquals("Initialized", summary("initialize"));
        // Skip is offered only while the modem is not initialized.
        assertFalse(pref("skip_init").isEnabled());

        ((EditTextPreference) pref("phone_number")).setText("+79005554433");
        idle();
        assertFalse(init.isInitialized());
        assertEquals("Not initialized", summary("initialize"));
    }

    @Test
    public void aNewPhoneNumberAfterRotationResetsWithoutTheOldScreen() {
        readyToHeat();
        openSettings();
        settings.getActivity().recreate();
        idle();
        // The stored number is changed outside the recreated screen, and the reset must still
        // happen.
        setPref("phone_number", "+79005554433");
        assertFalse(init.isInitialized());
    }

    @Test
    public void reinitializingAsksFirst() {
        readyToHeat();
        openSettings();
        click(settings, "initialize");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining keeps the modem initialized and sends nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(init.isInitialized());
        assertNull(lastSms());

        click(settings, "initialize");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("123456 INIT", lastSms().getText());
        assertFalse(init.isInitialized());
        assertTrue(init.isInitializing());
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, String key) {
        Intent intent = pref(key).getIntent();
        // The preference must target the expected screen before that screen is launched with its
        // intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private String shownText(Activity screen) {
        // A hidden progress bar means the result is already shown.
        assertEquals(View.GONE, screen.findViewById(R.id.sms_progress).getVisibility());
        return ((TextView) screen.findViewById(R.id.sms_text)).getText().toString();
    }

    @Test
    public void balanceIsActivatedByItsCodeThenChecked() throws Exception {
        readyToHeat();
        openSettings();
        // The balance check stays disabled until a code has been activated.
        assertFalse(pref("pref_balance_check").isEnabled());
        ((EditTextPreference) pref("pref_balance_code")).setText("*100#");
        idle();
        // Saving the code sends ASK BALANCE followed by that code.
        assertEquals("ASK BALANCE *100#", lastSms().getText());
        assertFalse(pref("pref_balance_check").isEnabled());
        sentResult(Activity.RESULT_OK);
        // The check is enabled only after the send is reported as successful.
        assertTrue(pref("pref_balance_check").isEnabled());

        ActivityController<BalanceActivity> balance = open(BalanceActivity.class, "pref_balance_check");
        // Opening the screen sends BALANCE? and shows progress until a reply comes.
        assertEquals("BALANCE?", lastSms().getText());
        assertEquals(View.VISIBLE, balance.get().findViewById(R.id.sms_progress).getVisibility());
        receiveSms(PHONE, "Balance: 120.50 rub");
        // The reply text is shown unchanged.
        assertEquals("Balance: 120.50 rub", shownText(balance.get()));
        balance.pause().stop().destroy();

        balance = open(BalanceActivity.class, "pref_balance_check");
        // A send failure shows the generic message rather than a reply.
        sentResult(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("The SMS could not be sent", shownText(balance.get()));
        balance.pause().stop().destroy();
    }

    @Test
    public void aFailedActivationClearsTheBalanceCodeWhateverTheTab() throws Exception {
        readyToHeat();
        openSettings();
        ((EditTextPreference) pref("pref_balance_code")).setText("*100#");
        idle();
        // The answer comes while another tab is shown.
        MainActivity activity = (MainActivity) settings.getActivity();
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(0));
        idle();
        // The failure is reported while tab 0 is shown, yet the code is still cleared.
        sentResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertFalse(init.isBalanceInitialized());
        assertEquals("", SettingsManager.getBalanceCode(app()));
        assertFalse(pref("pref_balance_check").isEnabled());
    }

    @Test
    public void voltageIsShownFromTheReplyOrItsParseError() throws Exception {
        readyToHeat();
        openSettings();
        // The voltage preference does not exist for the old version.
        assertNull(pref("pref_voltage_check"));

        SettingsManager.setNewVersion(app(), true);
        // Reopened because the preference set is built when the screen opens.
        openSettings();
        ActivityController<VoltageActivity> voltage = open(VoltageActivity.class, "pref_voltage_check");
        assertEquals("STATUS?", lastSms().getText());
        // A reply with a readable U field is shown in volts; one with an unreadable U field shows
        // the parse error.
        receiveSms(PHONE, "STATUS? T=21, U=A0, B=1");
        assertEquals("20.9 V", shownText(voltage.get()));
        receiveSms(PHONE, "STATUS? T=21, U=?, B=1");
        assertEquals("Error parsing voltage SMS", shownText(voltage.get()));
        voltage.pause().stop().destroy();

        voltage = open(VoltageActivity.class, "pref_voltage_check");
        sentResult(SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals("The SMS could not be sent", shownText(voltage.get()));
        voltage.pause().stop().destroy();
    }

    @Test
    public void summariesShowTheStoredValues() {
        setPref("phone_number", PHONE);
        // The ringtone summary is the file name at the end of the URI.
        setRingtone("heat_ringtone", "file:///sdcard/ding.ogg");
        openSettings();
        assertEquals(PHONE, summary("phone_number"));
        // The default heating duration is 30 minutes.
        assertEquals("30 minutes", summary("heat_duration"));
        assertEquals("ding.ogg", summary("heat_ringtone"));
        ((ListPreference) pref("stop_mode")).setValue("sms");
        // Choosing "sms" updates the summary and turns on stopping by SMS.
        assertEquals("By SMS", summary("stop_mode"));
        assertTrue(SettingsManager.isStopBySmsEnabled(app()));
    }
}

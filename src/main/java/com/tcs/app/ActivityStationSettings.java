/*
 * Shows the selected command station's settings as six protocol pages that share one preference
 * store. onCreate copies the device's current values into the default SharedPreferences under
 * settingsTcs* keys, hides the JMRI choice for older hardware and shows the basic page first. A
 * radio group then swaps the chosen fragment into the R.id.settings container. Each fragment
 * inflates its XML, fills summaries and check states from the stored values through the static
 * helpers, and disables entries by hardware version or device type. While resumed, each fragment
 * forwards edited keys to the TcsManager session or the selected Device, often followed by a
 * config read-back.
 */
package com.tcs.app;

import app.core.Device;
import app.core.TcsManager;
import app.ui.AppSettings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.util.Objects;

public class ActivityStationSettings extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Assigned in onCreate and read by every static load helper, so a helper called before the
     * first onCreate leaves its preference untouched.
     */
    private static SharedPreferences preferences = null;
    /**
     * Only loadListSummaryFromArray needs this; onDestroy clears it, after which that helper
     * silently skips the summary update.
     */
    private static Resources resources = null;

    /**
     * Set near the end of onCreate; showProtocolFragment dereferences it without a check, so
     * protocol switches must not reach it before then.
     */
    private static FragmentManager fragmentManager = null;
    /**
     * Kept as a field so onProtocolChanged can read the checked id from it instead of from its
     * arguments.
     */
    private RadioGroup protocolGroup = null;

    /**
     * Sets the enable state of a preference by key.
     * @param screen the preference manager holding the preference
     * @param key the key of the preference
     * @param enabled the enabled state
     */
    private static void setPreferenceEnabled(PreferenceManager screen, String key, boolean enabled) {
        // findPreference yields null when the key is not in the current fragment's XML, so callers
        // can pass a key without knowing which page is shown.
        Preference pref = screen.findPreference(key);
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    private void onCloseClicked(View v) {
        finish();
    }

    /**
     * Both arguments are ignored; the checked id is read again from the stored group, which is the
     * same widget that raised the event.
     */
    private void onProtocolChanged(RadioGroup radioGroup, int checkedId) {
        showProtocolFragment(this.protocolGroup);
    }

    /**
     * An absent key reads as false, so the box shows unchecked rather than failing.
     */
    private static void loadCheckBox(PreferenceManager screen, String key) {
        CheckBoxPreference checkBoxPreference = screen.findPreference(key);
        if (checkBoxPreference != null) {
            if (preferences != null) {
                checkBoxPreference.setChecked(preferences.getBoolean(key, false));
            }
        }
    }

    /**
     * Summary and text both come from the same stored string, so the visible summary mirrors the
     * edited value; an absent key gives an empty summary and empty field.
     */
    private static void loadEditText(PreferenceManager screen, String key) {
        EditTextPreference editTextPreference = screen.findPreference(key);
        if (editTextPreference != null) {
            if (preferences != null) {
                editTextPreference.setSummary(preferences.getString(key, ""));
                editTextPreference.setText(preferences.getString(key, ""));
            }
        }
    }

    /**
     * Builds the summary as value, space, unit: a stored "12" with unit "V" shows "12 V", and an
     * empty unit leaves a trailing space such as "12 ". An absent key shows just " V".
     */
    private static void loadSummaryWithUnit(PreferenceManager screen, String key, String unit) {
        ListPreference listPreference = screen.findPreference(key);
        if (listPreference != null) {
            if (preferences != null) {
                String value = preferences.getString(key, "");
                listPreference.setSummary(value + " " + unit);
            }
        }
    }

    /**
     * The stored string is an index into a string array resource: a stored "1" shows the second
     * array entry plus the unit. Integer.parseInt throws NumberFormatException for text that is
     * not a number, including the empty default for an absent key. An index at or beyond the array
     * length leaves the old summary in place.
     */
    private static void loadListSummaryFromArray(PreferenceManager screen, String key, int arrayResID, String unit) {
        ListPreference listPreference = screen.findPreference(key);
        if (listPreference != null) {
            if (preferences != null && resources != null) {
                String valueStr = preferences.getString(key, "");
                Objects.requireNonNull(valueStr);
                int valueIdx = Integer.parseInt(valueStr);
                String[] names = resources.getStringArray(arrayResID);
                if (valueIdx < names.length) {
                    listPreference.setSummary(names[valueIdx] + " " + unit);
                }
            }
        }
    }

    /**
     * Each recognised radio id replaces the container's content with a freshly built fragment; an
     * unrecognised id changes nothing.
     */
    private static void showProtocolFragment(RadioGroup protocolGroup) {
        if (protocolGroup.getCheckedRadioButtonId() == R.id.proto_basic) {
            fragmentManager.beginTransaction().replace(R.id.settings, new BasicSettingsFragment()).commit();
        } else if (protocolGroup.getCheckedRadioButtonId() == R.id.proto_dcc) {
            fragmentManager.beginTransaction().replace(R.id.settings, new DccSettingsFragment()).commit();
        } else if (protocolGroup.getCheckedRadioButtonId() == R.id.proto_xnet) {
            fragmentManager.beginTransaction().replace(R.id.settings, new XnetSettingsFragment()).commit();
        } else if (protocolGroup.getCheckedRadioButtonId() == R.id.proto_ln) {
            fragmentManager.beginTransaction().replace(R.id.settings, new LocoNetSettingsFragment()).commit();
        } else if (protocolGroup.getCheckedRadioButtonId() == R.id.proto_z21) {
            fragmentManager.beginTransaction().replace(R.id.settings, new Z21SettingsFragment()).commit();
        } else if (protocolGroup.getCheckedRadioButtonId() == R.id.proto_jmri) {
            // With no selected device, or hardware below 10300, the JMRI branch returns without a
            // transaction, so the previously shown page stays.
            if (TcsManager.getSelectedDevice() == null) {
                return;
            }
            if (TcsManager.getSelectedDevice().getHardwareVersion() < 10300L) {
                return;
            }
            fragmentManager.beginTransaction().replace(R.id.settings, new JmriSettingsFragment()).commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_settings);

        Button btnClose = findViewById(R.id.btnClose);
        // Close only finishes the activity; values already sent through the fragments are not
        // reverted.
        btnClose.setOnClickListener(v -> onCloseClicked(v));

        this.protocolGroup = findViewById(R.id.rgProtocols);
        // Checking the default before the listener is attached means this call fires no protocol
        // change, so no transaction runs while fragmentManager may not be set yet.
        this.protocolGroup.check(R.id.proto_basic);
        this.protocolGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onProtocolChanged(radioGroup, checkedId));

        // Refreshed on each creation because onDestroy clears it.
        resources = getResources();
        // The result is dereferenced below without a null check, so a selected device is a
        // precondition for opening this screen.
        Device device = TcsManager.getSelectedDevice();
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // This copy must come before any fragment is added, because the fragments' loaders read
        // these keys. No fragment listener is registered yet, so these writes are not echoed back
        // to the device. Numeric values are stored as strings to match what list and edit-text
        // preferences hold. apply() updates the in-memory values at once and persists them in the
        // background.
        preferences.edit().putString("settingsTcsVoltage", String.valueOf(device.getDccVoltage())).
                putString("settingsTcsCutDelayMs", String.valueOf(device.getCurrent())).
                putString("settingsTcsCutCurrent", String.valueOf(device.getVoltage())).
                putBoolean("settingsTcsCutHw", device.isFirmwareUpdate()).
                putBoolean("settingsTcsRailcomEnable", device.isTestMode()).
                putBoolean("settingsTcsDccProgOutAcc", device.isProxyMode()).
                putString("settingsTcsDeviceDisconnectAction", String.valueOf(device.getFlags())).
                putBoolean("settingsTcsLogging", device.isPendingPreferences()).
                putBoolean("settingsTcsUpdateAcc", device.isPowerOn()).
                putBoolean("settingsTcsAllTrainsUsers", device.isExtended()).
                putBoolean("settingsTcsXnetEn", device.isXnetEnabled()).
                putBoolean("settingsTcsXnetAdd", device.isXnetAutoAdd()).
                putBoolean("settingsTcsXnetAdmin", device.isXnetPermissions()).
                putBoolean("settingsTcsXnetAllowCV", device.isXnetAllowCv()).
                putBoolean("settingsTcsXnetDisabledDuplicityAcc", device.isXnetDisableAccDuplicity()).
                putString("settingsTcsXnetSensors", device.getXnetSensors()).
                putString("settingsTcsXnetSensorsStart", String.valueOf(device.getXnetSensorsStart())).
                putBoolean("settingsTcsLnEn", device.isLocoNetEnabled()).
                putBoolean("settingsTcsLnAdd", device.isLocoNetAutoAdd()).
                putBoolean("settingsTcsLnAdmin", device.isLocoNetPermissions()).
                putBoolean("settingsTcsLnAllowCV", device.isLocoNetAllowCv()).
                putString("settingsTcsLnSensors", device.getLocoNetSensors()).
                putBoolean("settingsTcsZ21En", device.isZ21Enabled()).
                putBoolean("settingsTcsZ21Add", device.isZ21AutoAdd()).
                putBoolean("settingsTcsZ21Admin", device.isZ21Permissions()).
                putBoolean("settingsTcsZ21AllowCV", device.isZ21AllowCv()).
                putString("settingsTcsZ21Sensors", device.getZ21Sensors()).
                putBoolean("settingsTcsJMRIEn", device.isJmriEnabled()).
                putBoolean("settingsTcsJMRIAdd", device.isJmriAutoAdd()).
                putBoolean("settingsTcsJMRIAdmin", device.isJmriPermissions()).
                putBoolean("settingsTcsJMRIAllowCV", device.isJmriAllowCv()).
                putString("settingsTcsJMRISensors", device.getJmriSensors()).apply();

        // Hidden for hardware below 10300, the same limit showProtocolFragment applies, so the
        // JMRI page cannot be picked on older hardware from this group.
        RadioButton jmriButton = findViewById(R.id.proto_jmri);
        if (TcsManager.getSelectedDevice().getHardwareVersion() < 10300L) {
            jmriButton.setVisibility(View.GONE);
        }

        fragmentManager = getSupportFragmentManager();
        // The basic page matches the radio button checked above, so the shown page and the
        // selection agree at start.
        fragmentManager.beginTransaction().replace(R.id.settings, new BasicSettingsFragment()).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only resources is cleared here; preferences and fragmentManager keep the values from the
        // last onCreate.
        resources = null;
    }

    /**
     * Each fragment registers itself as a preference listener in onResume and removes itself in onPause.
     * Edits are forwarded to the device only between those two calls.
     */
    public static class BasicSettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Clears the wait dialog, then restarts the app into its device list from whatever
         * activity ActivityWait reports as current.
         */
        private static void restartStationAfterPass(AppSettings appSettings) {
            ActivityWait.reset();
            appSettings.restartToDevices(ActivityWait.getCurrentActivity());
        }

        /**
         * The restart command goes to the session first, if one exists; the app-side restart runs
         * 500 ms later on the Handler of the calling thread, which for a click is the main thread.
         */
        private static void onPassWarningClick(AppSettings appSettings, View v) {
            if (TcsManager.getSession() != null)
                TcsManager.getSession().sendRestart();
            new Handler().postDelayed(() -> restartStationAfterPass(appSettings), 500);
        }

        /**
         * Same steps as restartStationAfterPass, used by the user-password flow.
         */
        private static void restartStationAfterUserPass(AppSettings appSettings) {
            ActivityWait.reset();
            appSettings.restartToDevices(ActivityWait.getCurrentActivity());
        }

        /**
         * Same flow as onPassWarningClick: restart command if a session exists, then the app
         * restart after 500 ms.
         */
        private static void onUserPassWarningClick(AppSettings appSettings, View v) {
            if (TcsManager.getSession() != null)
                TcsManager.getSession().sendRestart();
            new Handler().postDelayed(() -> restartStationAfterUserPass(appSettings), 500);
        }

        /**
         * Loads values first, then disables entries by hardware version: up to 427 disables
         * logging, below 10200 disables update-accessory and all-trains-users, and below 10300
         * disables the disconnect action. For example, version 10250 keeps logging and both
         * switches enabled but disables the disconnect action. With no selected device nothing is
         * disabled.
         */
        private void loadBasicSettings() {
            Device device = TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.loadEditText(screen, "settingsTcsName");
            ActivityStationSettings.loadEditText(screen, "settingsTcsPass");
            ActivityStationSettings.loadEditText(screen, "settingsTcsUserPass");
            ActivityStationSettings.loadCheckBox(screen, "settingsTcsUpdateAcc");
            ActivityStationSettings.loadCheckBox(screen, "settingsTcsAllTrainsUsers");
            ActivityStationSettings.loadCheckBox(screen, "settingsTcsLogging");
            ActivityStationSettings.loadListSummaryFromArray(screen, "settingsTcsDeviceDisconnectAction", R.array.arrayTcsDeviceDisconnectAction, "");
            if (device != null && device.getHardwareVersion() <= 427L)
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsLogging", false);
            if (device != null && device.getHardwareVersion() < 10200L) {
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsUpdateAcc", false);
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsAllTrainsUsers", false);
            }
            if (device != null && (TcsManager.getSelectedDevice().getHardwareVersion() < 10300L)) {
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsDeviceDisconnectAction", false);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with onResume so changes made while this page is not resumed, such as those
            // written by the loaders, are not forwarded to the device.
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Runs before onResume registers the listener, so setText and setChecked in the
            // loaders cannot trigger onSharedPreferenceChanged.
            setPreferencesFromResource(R.xml.command_station_settings_basic, rootKey);
            loadBasicSettings();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            PreferenceManager screen = getPreferenceManager();
            AppSettings appSettings = new AppSettings(this.getContext());
            if (key.equals("settingsTcsPass")) {
                // false marks the main password and true the user password in sendChangePassword;
                // the new password is sent before the summary refresh and the restart prompt.
                TcsManager.getSession().sendChangePassword(Objects.requireNonNull(sharedPreferences.getString("settingsTcsPass", "")), false);
                ActivityStationSettings.loadEditText(screen, "settingsTcsPass");
                ActivityWait.showWaitWithButton(getString(R.string.warning), getString(R.string.warning_after_reset),
                        ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON,
                        v -> onPassWarningClick(appSettings, v), getString(R.string.btnRestart), null);
            } else if (key.equals("settingsTcsUserPass")) {
                // Same flow as the main password, with true as the second argument of
                // sendChangePassword.
                TcsManager.getSession().sendChangePassword(Objects.requireNonNull(sharedPreferences.getString("settingsTcsUserPass", "")), true);
                ActivityStationSettings.loadEditText(screen, "settingsTcsUserPass");
                ActivityWait.showWaitWithButton(getString(R.string.warning), getString(R.string.warning_after_reset),
                        ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON,
                        v -> onUserPassWarningClick(appSettings, v), getString(R.string.btnRestart), null);
            } else if (key.equals("settingsTcsName")) {
                // Only sends the name and refreshes the summary; no restart prompt follows.
                TcsManager.getSession().sendChangeName(Objects.requireNonNull(sharedPreferences.getString("settingsTcsName", "")));
                ActivityStationSettings.loadEditText(screen, "settingsTcsName");
            } else if (key.equals("settingsTcsAllTrainsUsers")) {
                // Switches go out as config values 1 or 0 under the ids 2 and 1 given in these two
                // calls.
                TcsManager.getSession().sendSetConfig((byte) 2, sharedPreferences.getBoolean("settingsTcsAllTrainsUsers", false) ? 1 : 0);
            } else if (key.equals("settingsTcsUpdateAcc")) {
                TcsManager.getSession().sendSetConfig((byte) 1, sharedPreferences.getBoolean("settingsTcsUpdateAcc", false) ? 1 : 0);
            } else if (key.equals("settingsTcsLogging")) {
                // On hardware up to 427 the change is not applied: a notice is shown, the device's
                // pending flag is set to false and the method returns before storing the chosen
                // value.
                if (TcsManager.getSelectedDevice().getHardwareVersion() <= 427L) {
                    ActivityWait.showWaitWithButton(getString(R.string.warning), getString(R.string.warning_version),
                            ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityWait.reset();
                                }
                            }, getString(R.string.warning_ok), null);
                    TcsManager.getSelectedDevice().setPendingPreferences(false, false);
                    return;
                }
                // Stores the chosen logging value as pending, then offers a restart; unlike the
                // password flow the restart button sends the command and restarts the app at once,
                // with no delay.
                TcsManager.getSelectedDevice().setPendingPreferences(sharedPreferences.getBoolean("settingsTcsLogging", false), true);
                ActivityWait.showWaitWithButton(getString(R.string.warning), getString(R.string.warning_after_reset),
                        ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (TcsManager.getSession() != null)
                                    TcsManager.getSession().sendRestart();
                                ActivityWait.reset();
                                appSettings.restartToDevices(ActivityWait.getCurrentActivity());
                            }
                        }, getString(R.string.btnRestart), null);
            } else if (key.equals("settingsTcsDeviceDisconnectAction")) {
                // The list stores an index as a string, with "0" as the default; it is sent as
                // config id 7, the summary is refreshed from the array, and the value is then
                // requested back from the device.
                TcsManager.getSession().sendSetConfig((byte) 7, Integer.parseInt(Objects.requireNonNull(sharedPreferences.getString("settingsTcsDeviceDisconnectAction", "0"))));
                ActivityStationSettings.loadListSummaryFromArray(screen, "settingsTcsDeviceDisconnectAction", R.array.arrayTcsDeviceDisconnectAction, "");
                TcsManager.getSession().sendGetConfig((byte) 7);
            }
        }
    }

    public static class DccSettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Only closes the warning dialog; no value is changed.
         */
        private static void dismissWarning(View v) {
            ActivityWait.reset();
        }

        /**
         * Cut delay is disabled on hardware up to 431; cut current, hardware cut and
         * programming-output accessory are disabled when the device is not type seven. RailCom
         * stays enabled in both cases.
         */
        private void loadDccSettings() {
            Device device = TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsVoltage", "V");
            ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsCutDelayMs", "ms");
            ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsCutCurrent", "A");
            ActivityStationSettings.loadCheckBox(screen, "settingsTcsCutHw");
            ActivityStationSettings.loadCheckBox(screen, "settingsTcsDccProgOutAcc");
            ActivityStationSettings.loadCheckBox(screen, "settingsTcsRailcomEnable");

            if (device != null && (device.getHardwareVersion() <= 431L)) {
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsCutDelayMs", false);
            }

            if (device != null && !device.isTypeSeven()) {
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsCutCurrent", false);
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsCutHw", false);
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsDccProgOutAcc", false);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflation happens before loadDccSettings, so the loaded summaries replace the ones
            // declared in XML.
            setPreferencesFromResource(R.xml.command_station_settings_dcc, rootKey);
            loadDccSettings();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            PreferenceManager screen = getPreferenceManager();
            if (key.equals("settingsTcsVoltage")) {
                // A stored voltage is parsed as an integer, with "10" as the default; non-numeric
                // text throws NumberFormatException before anything is sent.
                int value = Integer.parseInt(Objects.requireNonNull(sharedPreferences.getString("settingsTcsVoltage", "10")));
                TcsManager.getSession().sendDccVoltage(value);
                ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsVoltage", "V");
                // The warning appears only for hardware below 4290, after the new voltage has
                // already been sent.
                if ((TcsManager.getSelectedDevice()) != null && (TcsManager.getSelectedDevice().getHardwareVersion() < 4290L)) {
                    ActivityWait.showWaitWithButton(getString(R.string.warning), getString(R.string.warning_changed_voltage),
                            ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON,
                            ActivityStationSettings.DccSettingsFragment::dismissWarning, getString(R.string.warning_ok), null);
                }
                // The byte cast keeps the low eight bits. Values up to 127 pass unchanged, while
                // 200 would become -56. onCreate copies this voltage back into settingsTcsVoltage.
                TcsManager.getSelectedDevice().setDccVoltage((byte) value);
            } else if (key.equals("settingsTcsCutDelayMs")) {
                // The pattern for the remaining DCC keys: send the new value under a config id,
                // refresh the shown value, then request that same id back from the device.
                TcsManager.getSession().sendSetConfig((byte) 0, Integer.parseInt(Objects.requireNonNull(sharedPreferences.getString("settingsTcsCutDelayMs", "0"))));
                ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsCutDelayMs", "ms");
                TcsManager.getSession().sendGetConfig((byte) 0);
            } else if (key.equals("settingsTcsCutCurrent")) {
                // The current is stored in amps and sent as an integer in thousandths, truncated:
                // "2.5" becomes 2500, and "0.0015" becomes 1 because the fraction of 1.5 is
                // dropped.
                TcsManager.getSession().sendSetConfig((byte) 3, (int) (Double.parseDouble(Objects.requireNonNull(sharedPreferences.getString("settingsTcsCutCurrent", "2.0"))) * 1000));
                ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsCutCurrent", "A");
                TcsManager.getSession().sendGetConfig((byte) 3);
            } else if (key.equals("settingsTcsCutHw")) {
                // A checked box sends 1 and an unchecked one 0, under config id 4; RailCom and the
                // programming-output switch below use ids 5 and 6 the same way.
                TcsManager.getSession().sendSetConfig((byte) 4, sharedPreferences.getBoolean("settingsTcsCutHw", false) ? 1 : 0);
                ActivityStationSettings.loadCheckBox(screen, "settingsTcsCutHw");
                TcsManager.getSession().sendGetConfig((byte) 4);
            } else if (key.equals("settingsTcsRailcomEnable")) {
                TcsManager.getSession().sendSetConfig((byte) 5, sharedPreferences.getBoolean("settingsTcsRailcomEnable", false) ? 1 : 0);
                ActivityStationSettings.loadCheckBox(screen, "settingsTcsRailcomEnable");
                TcsManager.getSession().sendGetConfig((byte) 5);
            } else if (key.equals("settingsTcsDccProgOutAcc")) {
                TcsManager.getSession().sendSetConfig((byte) 6, sharedPreferences.getBoolean("settingsTcsDccProgOutAcc", false) ? 1 : 0);
                ActivityStationSettings.loadCheckBox(screen, "settingsTcsDccProgOutAcc");
                TcsManager.getSession().sendGetConfig((byte) 6);
            }
        }
    }

    public static class XnetSettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * On hardware below 10300 the sensor, sensor-start and allow-CV entries are disabled;
         * other versions, or no device, leave them as setXnetEnabled set them.
         */
        private void loadXnetSettings() {
            Device device = TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsXnetSensors", "");
            ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsXnetSensorsStart", "");
            if (device != null && (TcsManager.getSelectedDevice().getHardwareVersion() < 10300L)) {
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsXnetSensors", false);
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsXnetSensorsStart", false);
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsXnetAllowCV", false);
            }
        }

        /**
         * Enables or disables the dependent entries together with the master switch; the master
         * switch itself is not touched.
         */
        private void setXnetEnabled(boolean enabled) {
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsXnetAdd", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsXnetAdmin", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsXnetDisabledDuplicityAcc", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsXnetSensors", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsXnetSensorsStart", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsXnetAllowCV", enabled);
        }

        @Override
        public void onPause() {
            super.onPause();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.command_station_settings_xnet, rootKey);
            // Reads the master switch from the default store that onCreate filled. setXnetEnabled
            // runs before loadXnetSettings so the hardware-version disabling has the last word; in
            // the reverse order the master switch could re-enable those entries.
            SharedPreferences prefsSwitch = PreferenceManager.getDefaultSharedPreferences(getPreferenceManager().getContext());
            setXnetEnabled(prefsSwitch.getBoolean("settingsTcsXnetEn", false));
            loadXnetSettings();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // dev is dereferenced without a check in every branch except the master switch, which
            // fetches the selected device again.
            Device dev = TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            if (key.equals("settingsTcsXnetEn")) {
                boolean enabled = sharedPreferences.getBoolean("settingsTcsXnetEn", false);
                TcsManager.getSelectedDevice().setXnetEnabled(enabled, true);
                // After storing the switch on the device, the page enables or disables its
                // dependent entries to match.
                setXnetEnabled(enabled);
            } else if (key.equals("settingsTcsXnetAdd")) {
                dev.setXnetAutoAdd(sharedPreferences.getBoolean("settingsTcsXnetAdd", false), true);
            } else if (key.equals("settingsTcsXnetAdmin")) {
                dev.setXnetPermissions(sharedPreferences.getBoolean("settingsTcsXnetAdmin", false), true);
            } else if (key.equals("settingsTcsXnetDisabledDuplicityAcc")) {
                dev.setXnetDisableAccDuplicity(sharedPreferences.getBoolean("settingsTcsXnetDisabledDuplicityAcc", false), true);
            } else if (key.equals("settingsTcsXnetSensors")) {
                dev.setXnetSensors(sharedPreferences.getString("settingsTcsXnetSensors", ""), true);
                ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsXnetSensors", "");
            } else if (key.equals("settingsTcsXnetSensorsStart")) {
                // The start value is stored as text and parsed to an int, with "0" as the default;
                // text that is not a number throws NumberFormatException before the device is
                // updated.
                dev.setXnetSensorsStart(Integer.parseInt(Objects.requireNonNull(sharedPreferences.getString("settingsTcsXnetSensorsStart", "0"))), true);
                ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsXnetSensorsStart", "");
            } else if (key.equals("settingsTcsXnetAllowCV")) {
                dev.setXnetAllowCv(sharedPreferences.getBoolean("settingsTcsXnetAllowCV", false), true);
            }
        }
    }

    public static class LocoNetSettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * The returned device is not used; this page has no hardware-version gating.
         * settingsTcsLnSensorsStart is not written by onCreate, so its summary shows whatever
         * value, or empty string, the store already holds.
         */
        private void loadLocoNetSettings() {
            TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsLnSensors", "");
            ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsLnSensorsStart", "");
        }

        /**
         * Four entries follow the master switch here; no sensor-start entry is included.
         */
        private void setLocoNetEnabled(boolean enabled) {
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsLnAdd", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsLnAdmin", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsLnSensors", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsLnAllowCV", enabled);
        }

        @Override
        public void onPause() {
            super.onPause();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.command_station_settings_loconet, rootKey);
            // As on the XpressNet page, the master switch is applied before loading, though this
            // load step disables nothing.
            SharedPreferences prefsSwitch = PreferenceManager.getDefaultSharedPreferences(getPreferenceManager().getContext());
            setLocoNetEnabled(prefsSwitch.getBoolean("settingsTcsLnEn", false));
            loadLocoNetSettings();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each branch except the master switch uses dev directly, so a selected device must
            // exist while this page is resumed.
            Device dev = TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            if (key.equals("settingsTcsLnEn")) {
                boolean enabled = sharedPreferences.getBoolean("settingsTcsLnEn", false);
                // The device setter is called before the page's entries are enabled or disabled to
                // match the new switch value.
                TcsManager.getSelectedDevice().setLocoNetEnabled(enabled, true);
                setLocoNetEnabled(enabled);
            } else if (key.equals("settingsTcsLnAdd")) {
                dev.setLocoNetAutoAdd(sharedPreferences.getBoolean("settingsTcsLnAdd", false), true);
            } else if (key.equals("settingsTcsLnAdmin")) {
                dev.setLocoNetPermissions(sharedPreferences.getBoolean("settingsTcsLnAdmin", false), true);
            } else if (key.equals("settingsTcsLnSensors")) {
                // The sensors value is stored on the device as the raw string, with an empty
                // default, then the summary is refreshed from the store.
                dev.setLocoNetSensors(sharedPreferences.getString("settingsTcsLnSensors", ""), true);
                ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsLnSensors", "");
            } else if (key.equals("settingsTcsLnAllowCV")) {
                dev.setLocoNetAllowCv(sharedPreferences.getBoolean("settingsTcsLnAllowCV", false), true);
            }
        }
    }

    public static class Z21SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Sensors and allow-CV are disabled on hardware below 10300, after setZ21Enabled has run,
         * so that limit overrides the master switch when the page opens.
         */
        private void loadZ21Settings() {
            Device device = TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsZ21Sensors", "");
            if (device != null && (TcsManager.getSelectedDevice().getHardwareVersion() < 10300L)) {
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsZ21Sensors", false);
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsZ21AllowCV", false);
            }
        }

        /**
         * Four dependent entries follow the Z21 master switch.
         */
        private void setZ21Enabled(boolean enabled) {
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsZ21Add", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsZ21Admin", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsZ21Sensors", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsZ21AllowCV", enabled);
        }

        @Override
        public void onPause() {
            super.onPause();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.command_station_settings_z21, rootKey);
            SharedPreferences prefsSwitch = PreferenceManager.getDefaultSharedPreferences(getPreferenceManager().getContext());
            // Order matters as on the other protocol pages: master switch first, version gating
            // second.
            setZ21Enabled(prefsSwitch.getBoolean("settingsTcsZ21En", false));
            loadZ21Settings();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Unlike the XpressNet and LocoNet pages, the master-switch branch also uses dev, so a
            // missing selected device fails in every branch here.
            Device dev = TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            if (key.equals("settingsTcsZ21En")) {
                boolean enabled = sharedPreferences.getBoolean("settingsTcsZ21En", false);
                dev.setZ21Enabled(enabled, true);
                setZ21Enabled(enabled);
            } else if (key.equals("settingsTcsZ21Add")) {
                dev.setZ21AutoAdd(sharedPreferences.getBoolean("settingsTcsZ21Add", false), true);
            } else if (key.equals("settingsTcsZ21Admin")) {
                dev.setZ21Permissions(sharedPreferences.getBoolean("settingsTcsZ21Admin", false), true);
            } else if (key.equals("settingsTcsZ21Sensors")) {
                // The sensors string is passed to the device as stored, with an empty default, and
                // the summary is refreshed.
                dev.setZ21Sensors(sharedPreferences.getString("settingsTcsZ21Sensors", ""), true);
                ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsZ21Sensors", "");
            } else if (key.equals("settingsTcsZ21AllowCV")) {
                dev.setZ21AllowCv(sharedPreferences.getBoolean("settingsTcsZ21AllowCV", false), true);
            }
        }
    }

    public static class JmriSettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Mirrors the Z21 load: sensors summary, then sensors and allow-CV disabled on hardware
         * below 10300.
         */
        private void loadJmriSettings() {
            Device device = TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsJMRISensors", "");
            if (device != null && (TcsManager.getSelectedDevice().getHardwareVersion() < 10300L)) {
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsJMRISensors", false);
                ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsJMRIAllowCV", false);
            }
        }

        /**
         * Four dependent entries follow the JMRI master switch.
         */
        private void setJmriEnabled(boolean enabled) {
            PreferenceManager screen = getPreferenceManager();
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsJMRIAdd", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsJMRIAdmin", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsJMRISensors", enabled);
            ActivityStationSettings.setPreferenceEnabled(screen, "settingsTcsJMRIAllowCV", enabled);
        }

        @Override
        public void onPause() {
            super.onPause();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // This page is reached only through showProtocolFragment, which builds it only when a
            // selected device reports hardware 10300 or newer.
            setPreferencesFromResource(R.xml.command_station_settings_jmri, rootKey);
            SharedPreferences prefsSwitch = PreferenceManager.getDefaultSharedPreferences(getPreferenceManager().getContext());
            // Master switch first, version gating second, so the gating is what the page shows
            // when it opens.
            setJmriEnabled(prefsSwitch.getBoolean("settingsTcsJMRIEn", false));
            loadJmriSettings();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // dev is used unchecked in each branch, including the master switch.
            Device dev = TcsManager.getSelectedDevice();
            PreferenceManager screen = getPreferenceManager();
            if (key.equals("settingsTcsJMRIEn")) {
                boolean enabled = sharedPreferences.getBoolean("settingsTcsJMRIEn", false);
                dev.setJmriEnabled(enabled, true);
                setJmriEnabled(enabled);
            } else if (key.equals("settingsTcsJMRIAdd")) {
                dev.setJmriAutoAdd(sharedPreferences.getBoolean("settingsTcsJMRIAdd", false), true);
            } else if (key.equals("settingsTcsJMRIAdmin")) {
                dev.setJmriPermissions(sharedPreferences.getBoolean("settingsTcsJMRIAdmin", false), true);
            } else if (key.equals("settingsTcsJMRISensors")) {
                // The sensors string is stored on the device as entered, with an empty default,
                // and its summary is refreshed with an empty unit.
                dev.setJmriSensors(sharedPreferences.getString("settingsTcsJMRISensors", ""), true);
                ActivityStationSettings.loadSummaryWithUnit(screen, "settingsTcsJMRISensors", "");
            } else if (key.equals("settingsTcsJMRIAllowCV")) {
                dev.setJmriAllowCv(sharedPreferences.getBoolean("settingsTcsJMRIAllowCV", false), true);
            }
        }
    }
}

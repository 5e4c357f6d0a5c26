/*
 * Shows the app-level preference screen loaded from the app_preferences resource and reacts to
 * edits only while the fragment is resumed. The change listener is attached in onResume and
 * detached in onPause, so edits made while the screen is hidden cause no reload.
 */
package com.tcs.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import app.ui.AppSettings;

/**
 * The app's own settings in the drawer. A change is loaded into the app's state at once and the
 * station list is rebuilt, so the DEMO entry and the discovery mode follow it.
 */
public class AppPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // the station's settings share the file; only the app's own keys are read here
        if (key == null || !key.startsWith("settingsApp")) return;
        // A fresh AppSettings reads the stored values, then the device list is refreshed and the
        // devices are reloaded. getActivity() is non-null here because the listener is registered
        // only between onResume and onPause.
        AppSettings settings = new AppSettings(getActivity());
        settings.loadSettings();
        ActivityDevices.refreshDeviceListOnUi();
        settings.loadDevices();
    }
}

/*
 * Shows the general preferences, bound to the "shared_preferences" file, and reacts to two of
 * them. A change to the Bluetooth auto-reconnect key makes the injected BluetoothSyncManager
 * refresh auto-connect. Tapping the change-PIN entry starts that preference's intent for a result,
 * and an OK result then opens the credential list with a PIN-changed intent. The change listener
 * is registered only between onResume and onPause.
 */
package com.elrero.android.pivd.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;

import shared.AppInjector;
import app.core.BluetoothSyncManager;

public final class GeneralSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    public BluetoothSyncManager bluetoothSyncManager;

    public GeneralSettingsFragment() {
        // Fills bluetoothSyncManager at construction, before any preference callback can use it.
        AppInjector.get().inject(this);
    }

    /**
     * Unregisters the change listener registered in onResume, so the two calls stay paired.
     */
    @Override public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Must run before setPreferencesFromResource so the preferences read and write this named
        // file.
        getPreferenceManager().setSharedPreferencesName("shared_preferences");
        setPreferencesFromResource(R.xml.preferences_general, rootKey);
        // findPreference returns null if the XML lacks this key, and the call here would then
        // throw.
        findPreference("pref_change_pin").setOnPreferenceClickListener(this::startChangePin);
    }

    @Override
    public void setPreferenceScreen(final PreferenceScreen preferenceScreen) {
        super.setPreferenceScreen(preferenceScreen);
        if (preferenceScreen != null) {
            // Turns icon space reservation off on every top-level preference of the screen. A null screen is skipped.
            for (int i = 0; i != preferenceScreen.getPreferenceCount(); ++i) {
                final Preference p = preferenceScreen.getPreference(i);
                p.setIconSpaceReserved(false);
            }
        }
    }

    @Override public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // TextUtils.equals accepts a null key, and changes to any other key are ignored.
        if (TextUtils.equals(key, "pref_bluetooth_autoreconnect")) {
            bluetoothSyncManager.refreshAutoConnect();
        }
    }

    private boolean startChangePin(Preference preference) {
        // The request code 1001 must match the one checked in onActivityResult.
        startActivityForResult(preference.getIntent(), 1001);
        // Returning true tells the preference framework the click was handled.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or any other request code starts nothing.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            startActivity(CredentialListActivity.createPinChangedIntent(getActivity()));
        }
    }
}

package com.elrero.android.pivd.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.d;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;

import common.AppInjector;
import common.BluetoothSyncManager;

/**
 * Preference screen for general settings. It relays auto-reconnect changes to the Bluetooth sync
 * manager.
 */
public final class GeneralSettingsFragment extends d implements SharedPreferences.OnSharedPreferenceChangeListener {
    public BluetoothSyncManager bluetoothSyncManager;

    /**
     * The sync manager field is filled here, so it is set before any preference callback runs.
     */
    public GeneralSettingsFragment() {
        AppInjector.getComponent().inject(this);
    }

    /**
     * Unregisters the change listener registered in K0, so the two calls stay paired.
     */
    @Override public void F0() {
        super.F0();
        O1().j().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override public void K0() {
        super.K0();
        O1().j().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void T1(final Bundle savedInstanceState, final String rootKey) {
        // Uses the "shared_preferences" name, so the listener watches the same store the XML
        // preferences write to.
        O1().q("shared_preferences");
        b2(R.xml.preferences_general, rootKey);
        // Tapping the change-PIN entry first starts the preference's own intent with request code
        // 1001.
        b("pref_change_pin").C0(this::pickCredential);
    }

    @Override
    public void a2(final PreferenceScreen preferenceScreen) {
        super.a2(preferenceScreen);
        if (preferenceScreen != null) {
            // Turns y0 off on every top-level preference of the screen. A null screen is skipped.
            for (int i = 0; i != preferenceScreen.T0(); ++i) {
                final Preference p = preferenceScreen.S0(i);
                p.y0(false);
            }
        }
    }

    @Override public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Only the auto-reconnect key is acted on; all other keys are ignored.
        if (TextUtils.equals(key, "pref_bluetooth_autoreconnect")) {
            bluetoothSyncManager.onAutoReconnectSettingChanged();
        }
    }

    private boolean pickCredential(Preference preference) {
        // The request code 1001 must match the one checked in k0.
        I1(preference.y(), 1001);
        return true;
    }

    @Override
    public void k0(int requestCode, int resultCode, Intent data) {
        // Opens the credential list only when the PIN step returned RESULT_OK; cancelled or other
        // results do nothing.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            G1(CredentialListActivity.createIntent(n()));
        }
    }
}

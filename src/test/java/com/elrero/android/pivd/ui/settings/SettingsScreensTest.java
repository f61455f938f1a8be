/*
 * Checks the settings screens under Robolectric: the buttons and rows that open other activities,
 * the auto-reconnect switch that is saved to shared preferences and applied to the SDK options
 * store, and the text on the About, Licenses and Privacy screens. Small helpers read the class of
 * the next started activity, the list that holds the general settings rows and the text inside a
 * screen's scroll view. General rows are addressed by position: 0 is auto-reconnect, 1 paired
 * devices, 2 change PIN and 3 reset PIN, so reordering the rows breaks these tests.
 */
package com.elrero.android.pivd.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.bluetooth.PairedDevicesActivity;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;
import com.elrero.android.pivd.ui.ChangePinActivity;
import com.elrero.android.pivd.ui.ResetPinFirstStepActivity;
import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Removes the intent from the shadow's queue, so successive calls see successive starts;
     * nothing started gives a NullPointerException.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Each general setting is one child row of this list, in display order.
     */
    private static ViewGroup rows(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * The content view's first child has to be a ScrollView whose first child is the TextView
     * holding the whole text.
     */
    private static String shownText(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", settings.getActionBar().getTitle());
        // Buttons and screens pair up by index; next consumes each intent, so every iteration
        // reads only its own click.
        int[] buttons = {R.id.general_button, R.id.about_button, R.id.licenses_button, R.id.privacy_button};
        Class<?>[] screens = {GeneralSettingsActivity.class, AboutActivity.class, LicensesActivity.class, PrivacyActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), next(settings));
        }
    }

    @Test
    public void autoReconnectIsStoredAppliedAndReadBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric does not connect bindService by itself; registering the binder of a real
        // BluetoothService lets the fragment's bind reach a working service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        GeneralSettingsFragment fragment = (GeneralSettingsFragment)
                general.getFragmentManager().findFragmentById(R.id.general_settings_fragment);
        // After the start call, idling the main looper delivers the connection callbacks before
        // the default auto-connect is checked.
        assertTrue(fragment.bluetoothSyncManager.startBluetoothService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DataStore.getOptionsStore().isAutoConnect());

        // Clicking row 0 toggles auto-reconnect from its default of on; idling lets the change be
        // handled.
        rows(general).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default passed to getBoolean is true, so this assertion fails if the key was never
        // written.
        assertFalse(app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
                .getBoolean("pref_bluetooth_autoreconnect", true));
        assertFalse(DataStore.getOptionsStore().isAutoConnect());

        // A new activity has to read the stored value back; the row's switch is its last child.
        GeneralSettingsActivity again = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        ViewGroup row = (ViewGroup) rows(again).getChildAt(0);
        assertFalse(((Switch) row.getChildAt(row.getChildCount() - 1)).isChecked());
    }

    @Test
    public void generalEntriesOpenTheirScreensAndPinChangeShowsList() {
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        assertEquals("General", general.getActionBar().getTitle());
        rows(general).getChildAt(1).performClick();
        assertEquals(PairedDevicesActivity.class.getName(), next(general));
        // Row 3 is clicked before row 2 because row 2 goes on to handle a returned result.
        rows(general).getChildAt(3).performClick();
        assertEquals(ResetPinFirstStepActivity.class.getName(), next(general));

        rows(general).getChildAt(2).performClick();
        Intent changePin = shadowOf(general).getNextStartedActivity();
        assertEquals(ChangePinActivity.class.getName(), changePin.getComponent().getClassName());
        // Answering the change-PIN request with RESULT_OK makes the general screen start the
        // credential list with a pin_state extra.
        shadowOf(general).receiveResult(changePin, Activity.RESULT_OK, null);
        Intent list = shadowOf(general).getNextStartedActivity();
        assertEquals(CredentialListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.hasExtra("pin_state"));
    }

    @Test
    public void aboutShowsVersionAndSecureAppsLine() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.6.3-ae", ((TextView) about.findViewById(R.id.version_text_field)).getText().toString());
        // Outside a wrapped process the secure apps line reads "unknown".
        assertEquals("unknown", ((TextView) about.findViewById(R.id.secure_apps_text_field)).getText().toString());

        // In a wrapped (secondary) process the line is the version of the package the graph names.
        System.setProperty("com.elrero.wrapped", "true");
        // The property is cleared in finally so that it cannot leak into later tests even if
        // showVersionInfo throws.
        try {
            about.showVersionInfo();
        } finally {
            System.clearProperty("com.elrero.wrapped");
        }
        assertEquals("1.6.3-ae", ((TextView) about.findViewById(R.id.secure_apps_text_field)).getText().toString());
    }

    @Test
    public void licensesShowTheShippedLibraries() {
        LicensesActivity licenses = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        assertEquals("Licenses", licenses.getActionBar().getTitle());
        assertTrue(shownText(licenses).startsWith("Licences\n"));
        assertTrue(shownText(licenses).contains("OpenSSL 3"));
    }

    @Test
    public void privacyShowsWhatIsSent() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertEquals("Privacy", privacy.getActionBar().getTitle());
        assertTrue(shownText(privacy).startsWith("Privacy\n"));
        assertTrue(shownText(privacy).contains("registration server named in the activation code"));
    }
}

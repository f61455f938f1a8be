/*
 * Robolectric tests for the password screen that opens on a password-protected activation code.
 * open() starts the activity with a "url" extra built by CredentialFactoryTest.protectedCode under
 * the password "pw", and next() runs pending main-looper work before reporting which screen was
 * started, or null. Each test opens a fresh activity, types into passwordField or clicks a
 * control, then checks button state, error and network views, the snackbar and the started screen.
 */
package com.elrero.android.pivd.certsretreival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.qr.ScanQrActivity;
import com.elrero.android.pivd.ui.settings.SettingsActivity;
import com.google.android.material.snackbar.Snackbar;

import app.core.CredentialFactoryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnterPasswordActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so listeners on the
     * field and buttons are attached before a test types.
     */
    private EnterPasswordActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterPasswordActivity.class).putExtra("url",
                CredentialFactoryTest.protectedCode("pw", "url=http%3A%2F%2Fh%2Fr&id=c9&name=n&password=p"));
        return Robolectric.buildActivity(EnterPasswordActivity.class, intent).setup().get();
    }

    private static String next(EnterPasswordActivity activity) {
        // Idling first lets navigation that was posted after a click run before the queue is read;
        // getNextStartedActivity consumes the intent, so each started screen is seen once.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void emptyDisablesAndWrongPasswordShowsErrorUntilEdited() throws Exception {
        EnterPasswordActivity activity = open();
        assertFalse(activity.activationButton.isEnabled());
        activity.passwordField.setText("wrong");
        assertTrue(activity.activationButton.isEnabled());
        // With a wrong password the click shows the error and starts nothing.
        activity.activationButton.performClick();
        assertEquals(View.VISIBLE, activity.errorMessage.getVisibility());
        assertEquals(null, next(activity));
        // Any edit hides the error, even one that only shortens the text to "wron".
        activity.passwordField.setText("wron");
        assertEquals(View.GONE, activity.errorMessage.getVisibility());
        activity.passwordField.setText("");
        assertFalse(activity.activationButton.isEnabled());
    }

    @Test
    public void rightPasswordOnDoneOpensActivationOrTellsOfNoNetwork() throws Exception {
        EnterPasswordActivity activity = open();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network info is saved and then cleared, so the activity sees no active
        // connection; it is restored later in this test.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.passwordField.setText("pw");
        // DONE submits like the button: the credential id is set from the code, but without a
        // network the explanation and snackbar show and no screen starts.
        activity.passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("c9", activity.credentialsProvider.getCredentialInfo().getCredentialId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_network_explanatory_message).getVisibility());
        assertEquals("No network connection", Snackbar.getShown().getText().toString());
        assertEquals(null, next(activity));

        // With the network back, the activation button retries and opens the activation screen.
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.activationButton.performClick();
        assertEquals(ActivationScreenActivity.class.getName(), next(activity));
    }

    @Test
    public void nextKeyDoesNotSubmit() throws Exception {
        EnterPasswordActivity activity = open();
        activity.passwordField.setText("pw");
        // NEXT is not a submit action, so nothing is started even with the right password.
        activity.passwordField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(null, next(activity));
    }

    @Test
    public void scanButtonAndMenu() throws Exception {
        EnterPasswordActivity activity = open();
        activity.scanButton.performClick();
        assertEquals(ScanQrActivity.class.getName(), next(activity));
        // The settings item sits in the options menu, which clickMenuItem drives directly.
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), next(activity));
    }
}

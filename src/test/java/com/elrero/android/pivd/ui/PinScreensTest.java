/*
 * Runs the PIN screens under Robolectric against credentials enrolled through
 * ActivatedCredentials, and checks their validation messages, the activities they start and the
 * PIN the card accepts afterwards. Each test enrols a credential with a known PIN, builds a
 * screen, fills its fields by resource name through submit and presses OK. Screens that work off
 * the main thread are awaited with waitFor, which keeps running the main looper until a condition
 * holds. At the end verifies asks the credential itself whether a PIN is accepted, so a passing
 * test shows the change reached the card and not only the UI.
 */
package com.elrero.android.pivd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.credentialinfo.ActivatedCredentials;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;
import com.google.android.material.textfield.TextInputLayout;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import core.EntrustCredential;

@RunWith(RobolectricTestRunner.class)
public class PinScreensTest {
    private Context context;

    @Before
    public void setUp() {
        // The application context serves enrolment, the SDK store lookups and the JavaScript
        // credential calls in every test.
        context = RuntimeEnvironment.getApplication();
    }

    /** The SDK's store outlives the test: its activated credentials would open the list for later tests. */
    @After
    public void tearDown() {
        SmartCredentialStore store = SmartCredentialStore.getInstance(context);
        for (SmartCredential credential : store.getSmartCredentials()) {
            // Only activated credentials are deleted; credentials in any other activation state
            // stay in the store.
            if (credential.getActivationStatus(context) == SmartCredentialActivationStatus.ACTIVATED) {
                store.deleteSmartCredential(credential);
            }
        }
    }

    /**
     * Polls for up to 60000 ms. Each round runs every task queued on the main looper, so callbacks
     * posted by background work get delivered, then sleeps 2 ms to give other threads time.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        // The condition is checked once more because the loop also ends at the deadline; a timeout
        // therefore fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Arguments come in pairs of view id name and text, e.g. "editTextNew", "12345" sets
     * R.id.editTextNew to "12345". An odd count throws on the last pair, and an unknown name
     * yields id 0, a null view and a NullPointerException.
     */
    private static void submit(Activity screen, String... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            int id = screen.getResources().getIdentifier(idsAndTexts[i], "id", screen.getPackageName());
            ((EditText) screen.findViewById(id)).setText(idsAndTexts[i + 1]);
        }
        // OK is clicked once, after every listed field is filled; fields not listed keep the text
        // they already had.
        screen.findViewById(R.id.buttonOk).performClick();
    }

    /**
     * Takes the layout's last child as the line that carries the error text.
     */
    private static String error(Activity screen, int layoutId) {
        TextInputLayout layout = screen.findViewById(layoutId);
        TextView line = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        // An error line that is not visible counts as no error and gives null, so a cleared error
        // compares equal to assertNull.
        return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
    }

    /**
     * Runs verifyPin through ActivatedCredentials.onCard, parses the JSON string it returns and
     * reads "success"; a reply without that key throws JSONException instead of giving false.
     */
    private boolean verifies(EntrustCredential credential, String pin) throws Exception {
        return new JSONObject(ActivatedCredentials.onCard(() -> credential.smartCredential.getJavaScriptSmartCredential(context)
                .verifyPin(pin))).getBoolean("success");
    }

    /**
     * The start may be recorded on the activity's shadow or on the application's, depending on
     * which context started it; the activity is checked first and null comes back if neither has
     * one.
     */
    private static Intent started(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : intent;
    }

    @Test
    public void newPinMustMeetTheLengthRuleAndMatchItsConfirmation() throws Exception {
        ActivatedCredentials.enrol(context, "Rules", "11223344");
        SetPinActivity screen = Robolectric.buildActivity(SetPinActivity.class).setup().get();
        // Five digits is one below the minimum of six.
        submit(screen, "editTextNew", "12345", "editTextConfirm", "12345");
        assertEquals("The PIN must have at least 6 digits", error(screen, R.id.editTextNewLayout));
        // OK is disabled while the length error is showing.
        assertFalse(screen.okButton.isEnabled());
        // Nine digits is one above the maximum of eight.
        submit(screen, "editTextNew", "123456789", "editTextConfirm", "123456789");
        assertEquals("The PIN must have at most 8 digits", error(screen, R.id.editTextNewLayout));
        // Eight digits passes the length rule, so the new-PIN error clears and the mismatch is
        // reported on the confirmation field instead.
        submit(screen, "editTextNew", "24681012", "editTextConfirm", "24681013");
        assertNull(error(screen, R.id.editTextNewLayout));
        assertEquals("PINs do not match", error(screen, R.id.editTextConfirmLayout));

        ChangePinActivity change = Robolectric.buildActivity(ChangePinActivity.class).setup().get();
        // Old, new and confirmation are all the enrolled PIN, so only the must-differ rule can
        // fail.
        submit(change, "editTextOld", "11223344", "editTextNew", "11223344", "editTextConfirm", "11223344");
        assertEquals("The new PIN must differ from the old PIN", error(change, R.id.editTextNewLayout));
    }

    @Test
    public void setPinReplacesTheActivationPinAndOpensTheList() throws Exception {
        EntrustCredential credential = ActivatedCredentials.enrol(context, "Set", "11223344");
        SetPinActivity screen = Robolectric.buildActivity(SetPinActivity.class).setup().get();
        submit(screen, "editTextNew", "246810", "editTextConfirm", "246810");
        // peekNextStartedActivity leaves the intent queued so that started can still take it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent list = started(screen);
        assertEquals(CredentialListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(CredentialListActivity.PinState.SET, list.getSerializableExtra("pin_state"));
        // The activation PIN is rejected once the new one is set, which shows the PIN was replaced
        // rather than added.
        assertFalse(verifies(credential, "11223344"));
        assertTrue(verifies(credential, "246810"));
    }

    @Test
    public void changePinNeedsTheCurrentPin() throws Exception {
        EntrustCredential credential = ActivatedCredentials.enrol(context, "Change", "11223344");
        ChangePinActivity screen = Robolectric.buildActivity(ChangePinActivity.class).setup().get();
        // The old PIN is checked on the card asynchronously, so the error can only be awaited.
        submit(screen, "editTextOld", "99999999", "editTextNew", "246810", "editTextConfirm", "246810");
        waitFor(() -> "Incorrect PIN".equals(error(screen, R.id.editTextOldLayout)));
        // Only the old PIN is re-entered; the new and confirmation fields still hold 246810.
        submit(screen, "editTextOld", "11223344");
        // On success the screen finishes with RESULT_OK rather than starting the list itself.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(verifies(credential, "11223344"));
        assertTrue(verifies(credential, "246810"));
    }

    @Test
    public void resetPinTakesTheUnblockResponseToTheCardsChallenge() throws Exception {
        EntrustCredential credential = ActivatedCredentials.enrol(context, "Reset", "11223344");
        ResetPinFirstStepActivity first = Robolectric.buildActivity(ResetPinFirstStepActivity.class).setup().get();
        // The challenge arrives asynchronously; the test waits until all 16 characters are shown
        // before copying it.
        waitFor(() -> first.challengeTextView.getText().length() == 16);
        String challenge = first.challengeTextView.getText().toString();

        ResetPinSecondStepActivity second = Robolectric.buildActivity(ResetPinSecondStepActivity.class).setup().get();
        // A well-formed 16-character response that does not answer the challenge is rejected on
        // the unblock field.
        submit(second, "editTextUnblock", "00112233AABBCCDD", "editTextNew", "975310", "editTextConfirm", "975310");
        waitFor(() -> "Incorrect unblock response".equals(error(second, R.id.editTextUnblockLayout)));
        // The right response is derived from the displayed challenge; the new and confirmation
        // fields keep 975310 from the first try.
        submit(second, "editTextUnblock", ActivatedCredentials.unblockResponse(challenge));
        waitFor(second::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        // The two steps were built separately, so the second step's result is delivered to the
        // first by hand, and the first step then starts the list.
        first.onActivityResult(1002, Activity.RESULT_OK, null);
        assertEquals(CredentialListActivity.PinState.RESET, started(first).getSerializableExtra("pin_state"));
        assertFalse(verifies(credential, "11223344"));
        assertTrue(verifies(credential, "975310"));
    }

    @Test
    public void withoutAnActiveCredentialThePinScreensSaySo() throws Exception {
        // No credential is enrolled here and tearDown removed the activated ones, so no credential
        // is active.
        ChangePinActivity change = Robolectric.buildActivity(ChangePinActivity.class).setup().get();
        submit(change, "editTextOld", "123456", "editTextNew", "654321", "editTextConfirm", "654321");
        // The change screen reports the missing credential in a toast.
        waitFor(() -> "No active credential".equals(ShadowToast.getTextOfLatestToast()));
        ResetPinFirstStepActivity first = Robolectric.buildActivity(ResetPinFirstStepActivity.class).setup().get();
        // The reset step writes the message where the challenge would appear; contentEquals is
        // used because getText gives a CharSequence.
        waitFor(() -> "No active credential".contentEquals(first.challengeTextView.getText()));
    }
}

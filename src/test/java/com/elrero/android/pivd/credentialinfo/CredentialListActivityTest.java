/*
 * Tests for the credential list, credential info and certificate info screens, run against
 * credentials that ActivatedCredentials activates on the card with certificates that expire after
 * a chosen number of days. Most tests enrol first, then open the list through the splash screen,
 * so they follow the app's real launch path. shown() turns the recycler rows into a string that
 * assertions compare. offered() rebuilds the options menu before reading it, and confirmDelete()
 * accepts the delete dialog. Deletion is checked on screen, and also by clearing the SDK store
 * singleton so that the store is read back from its persisted state.
 */
package com.elrero.android.pivd.credentialinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.SplashScreenActivity;
import com.elrero.android.pivd.qr.ScanQrActivity;
import com.google.android.material.snackbar.Snackbar;
import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;

import app.core.DcCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.MessageDigest;
import java.time.Duration;

/** The credential list, credential info and certificate info screens on credentials activated on the card. */
@RunWith(RobolectricTestRunner.class)
public class CredentialListActivityTest {

    /**
     * idleFor advances the looper clock as well as running tasks, so delayed posts up to that time
     * fire.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A negative days value sets the certificates' end date in the past, which makes the
     * credential expired.
     */
    private static SmartCredential enrol(String name, int days) throws Exception {
        return ActivatedCredentials.enrol(RuntimeEnvironment.getApplication(), name, days);
    }

    /**
     * Each call removes the intent it returns, so a later call sees only screens started after it.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the app's splash and the list it opens. */
    private static ActivityController<CredentialListActivity> openList() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // 2000 ms of looper time passes before the splash's started intent is read.
        idle(2000);
        Intent list = next(splash);
        assertEquals(CredentialListActivity.class.getName(), list.getComponent().getClassName());
        // The list is built from the splash's own intent, so any extras the splash sets reach it.
        return Robolectric.buildActivity(CredentialListActivity.class, list).setup();
    }

    private static ViewGroup rows(Activity list) {
        return list.findViewById(R.id.credentials_recycler_view);
    }

    /** Each row: a header's title, or a credential's name, expiry and "*" when marked active. */
    private static String shown(Activity list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows(list).getChildCount(); i++) {
            View row = rows(list).getChildAt(i);
            // Section headers are plain TextViews, while credential rows are layouts holding
            // several views.
            if (row instanceof TextView) {
                out.append('[').append(((TextView) row).getText()).append("] ");
            } else {
                // A row renders as its name, then "*" when the active indicator is visible, then "
                // " when an expiry date is shown or "?" when it is empty; for example "Beta* ".
                out.append(((TextView) row.findViewById(R.id.credential_name_text_view)).getText())
                        .append(row.findViewById(R.id.active_credential_indicator).getVisibility() == View.VISIBLE ? "*" : "")
                        .append(((TextView) row.findViewById(R.id.expiration_date_text_view)).getText().length() > 0 ? " " : "?");
            }
        }
        // trim removes the trailing space that the last row leaves.
        return out.toString().trim();
    }

    private static boolean offered(Activity activity, int item) {
        // Invalidating and then idling makes the activity prepare its menu again, so visibility
        // reflects the current selection.
        activity.invalidateOptionsMenu();
        idle(10);
        return shadowOf(activity).getOptionsMenu().findItem(item).isVisible();
    }

    private static void confirmDelete(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void splashOpensListGroupedUnderActiveAndExpiredHeaders() throws Exception {
        enrol("Gamma", 30);
        enrol("Alpha", -10);
        enrol("Beta", 365);
        CredentialListActivity list = openList().get();
        assertEquals(CredentialListActivity.ListState.CREDENTIALS_LIST, list.listState);
        // Beta, with 365 days, comes ahead of Gamma and is the only row marked active; Alpha, with
        // -10 days, sits under the expired header, whatever the enrolment order was.
        assertEquals("[Active credentials] Beta* Gamma [Expired credentials] Alpha", shown(list));

        list.findViewById(R.id.floating_scan_qr_code_button).performClick();
        assertEquals(ScanQrActivity.class.getName(), next(list).getComponent().getClassName());
    }

    @Test
    public void infoShowsTheCardsCertificates() throws Exception {
        SmartCredential beta = enrol("Beta", 365);
        CredentialListActivity list = openList().get();
        // Child 0 is the active header, so child 1 is the first credential row, Beta.
        rows(list).getChildAt(1).performClick();
        CredentialInfoActivity info = Robolectric.buildActivity(CredentialInfoActivity.class, next(list)).setup().get();
        assertEquals(beta.getSerialNumber(), ((TextView) info.findViewById(R.id.serial_number_text_view)).getText().toString());
        for (int button : new int[] {R.id.authentication_certificate_button, R.id.signing_certificate_button,
                R.id.encryption_certificate_button}) {
            assertEquals(View.VISIBLE, info.findViewById(button).getVisibility());
        }

        info.findViewById(R.id.signing_certificate_button).performClick();
        CertificateInfoActivity cert = Robolectric.buildActivity(CertificateInfoActivity.class, next(info)).setup().get();
        // The signing screen is compared against the card's digital signature certificate, whose
        // subject is CN=Beta and whose issuer OU is Test Issuing CA.
        byte[] encoded = beta.getCertificate(PIVKeyAndCertType.DIGITAL_SIGNATURE);
        assertEquals("Signing certificate", cert.getActionBar().getTitle());
        assertEquals("Beta", ((TextView) cert.findViewById(R.id.subject_name_text_field)).getText().toString());
        assertEquals("Test Issuing CA", ((TextView) cert.findViewById(R.id.issuer_text_field)).getText().toString());
        // The fingerprint is the SHA-256 of the encoded certificate, in the app's hex form.
        assertEquals(DcCertificate.toHex(MessageDigest.getInstance("SHA-256").digest(encoded)),
                ((TextView) cert.findViewById(R.id.fingerprint_text_field)).getText().toString());
    }

    @Test
    public void longPressSelectsForDeleteAndTheLastDeleteStaysAfterRestart() throws Exception {
        enrol("Alpha", 10);
        enrol("Beta", 20);
        CredentialListActivity list = openList().get();
        assertTrue(offered(list, R.id.settings));
        // Child 2 is the second credential row; the later result "Alpha*" shows that it was Beta.
        rows(list).getChildAt(2).performLongClick();
        assertTrue(offered(list, R.id.delete));
        assertFalse(offered(list, R.id.settings));
        // Back while a row is selected clears the selection and does not close the list.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertFalse(offered(list, R.id.delete));

        rows(list).getChildAt(2).performLongClick();
        confirmDelete(list);
        assertEquals("[Active credentials] Alpha*", shown(list));
        // Two long presses on the same row toggle its selection off again.
        rows(list).getChildAt(1).performLongClick();
        rows(list).getChildAt(1).performLongClick();
        assertFalse("a second long press clears the selection", offered(list, R.id.delete));
        rows(list).getChildAt(1).performLongClick();
        confirmDelete(list);
        // With the last credential deleted, the list switches to the empty layout.
        assertEquals(CredentialListActivity.ListState.NO_CREDENTIALS, list.listState);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_credentials_layout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.credential_list_layout).getVisibility());

        // A new process reads the SDK's store from its file.
        java.lang.reflect.Field store = SmartCredentialStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        assertNull(SmartCredentialStore.getInstance(list).getSmartCredentialWithName("Alpha"));
        assertNull(SmartCredentialStore.getInstance(list).getSmartCredentialWithName("Beta"));
    }

    @Test
    public void deleteFromInfoClosesItAndTheListFollows() throws Exception {
        enrol("Alpha", 10);
        enrol("Beta", 20);
        ActivityController<CredentialListActivity> controller = openList();
        CredentialListActivity list = controller.get();
        rows(list).getChildAt(1).performClick();
        CredentialInfoActivity info = Robolectric.buildActivity(CredentialInfoActivity.class, next(list)).setup().get();
        // The list is paused while the info screen deletes and resumed afterwards, so its refresh
        // on resume is what the test checks.
        controller.pause();
        confirmDelete(info);
        assertTrue(info.isFinishing());
        assertNull(SmartCredentialStore.getInstance(list).getSmartCredentialWithName("Alpha"));
        controller.resume();
        // The remaining credential, Beta, is now the one marked active.
        assertEquals("[Active credentials] Beta*", shown(list));
    }

    @Test
    public void listWithoutStoredCredentialsWaitsForTheFetch() throws Exception {
        ActivityController<CredentialListActivity> controller = Robolectric.buildActivity(CredentialListActivity.class,
                CredentialListActivity.createHomeIntent(RuntimeEnvironment.getApplication())).create();
        CredentialListActivity empty = controller.get();
        assertEquals(CredentialListActivity.ListState.WAITING_CREDENTIALS, empty.listState);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.retrieve_credentials_spinner).getVisibility());
        controller.start().resume().visible();
        idle(100);
        // With no stored credentials, the fetch ends in the empty state and the spinner hides.
        assertEquals(CredentialListActivity.ListState.NO_CREDENTIALS, empty.listState);
        assertEquals(View.GONE, empty.findViewById(R.id.retrieve_credentials_spinner).getVisibility());
        empty.findViewById(R.id.scan_qr_code_button).performClick();
        assertEquals(ScanQrActivity.class.getName(), next(empty).getComponent().getClassName());

        enrol("Alpha", 10);
        CredentialListActivity list = Robolectric.buildActivity(CredentialListActivity.class,
                CredentialListActivity.createPinChangedIntent(RuntimeEnvironment.getApplication())).setup().get();
        idle(100);
        assertEquals("[Active credentials] Alpha*", shown(list));
        assertEquals("PIN changed", Snackbar.getShown().getText().toString());
    }
}

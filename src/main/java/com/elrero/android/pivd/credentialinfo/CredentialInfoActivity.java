/*
 * Shows one activated credential: its serial number, its expiry date, and a button for each
 * certificate type it holds. Each button opens CertificateInfoActivity. launch passes the
 * credential's name and id. onCreate injects dependencies, uses the name as the title, and looks
 * the credential up by id through CredentialsProvider. The delete menu item shows a
 * DialogHelper.confirm dialog whose callback asks CertRetrievalManager to delete by id. When
 * onCredentialRemoved arrives, the activity unregisters, passes local removal to CredentialActions
 * and finishes.
 */
package com.elrero.android.pivd.credentialinfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.ui.BaseActionBarActivity;
import com.elrero.android.pivd.ui.settings.SettingsActivity;

import shared.AppInjector;
import app.core.CertRetrievalManager;
import app.core.CredentialActions;
import app.core.Credential;
import app.core.CredentialsProvider;
import app.core.DialogHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TreeSet;

import javax.inject.Inject;

public class CredentialInfoActivity extends BaseActionBarActivity
    implements View.OnClickListener, CertRetrievalManager.CertRetrievalListener {

    @Inject
    public CertRetrievalManager credentialManager;

    @Inject
    public CredentialsProvider credentialsProvider;

    /**
     * Set in onCreate by findCredential, which throws rather than return null. It is read by
     * showDetails, the button handlers and deleteCredential.
     */
    public Credential credential;

    /**
     * Starts activity.
     *
     * @param context         the context
     * @param credentialName  the name of the credential
     * @param credentialId id of the credential
     */
    public static void launch(final Context context, final String credentialName, final String credentialId) {
        final Intent intent = new Intent(context, CredentialInfoActivity.class);
        intent.putExtra("credential_name", credentialName);
        intent.putExtra("credential_id", credentialId);
        context.startActivity(intent);
    }

    public final void confirmDelete() {
        DialogHelper.confirm(this, (dialog, which) -> deleteCredential(dialog, which)).show();
    }

    /**
     * Both dialog arguments are unused, and the id comes from the credential loaded in onCreate.
     */
    private void deleteCredential(final DialogInterface dialog, final int which) {
        credentialManager.getOperations(this).delete(credential.getId());
    }

    /**
     * Only a shown button gets this activity as its click listener. A hidden button uses GONE, so
     * it takes no layout space.
     */
    public final void setCertButton(int buttonId, boolean show) {
        View view = findViewById(buttonId);
        if (show) {
            view.setOnClickListener(this);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A button is shown only when the credential has a certificate of that type. The matching
     * launch call in onClick therefore receives that certificate.
     */
    public final void updateCertButtons() {
        setCertButton(R.id.authentication_certificate_button,
            credential.getCertificate(Credential.CertType.AUTH_CERT) != null);
        setCertButton(R.id.encryption_certificate_button,
            credential.getCertificate(Credential.CertType.ENCRYPT_CERT) != null);
        setCertButton(R.id.signing_certificate_button,
            credential.getCertificate(Credential.CertType.DIGITAL_SIGN_CERT) != null);
    }

    public final Credential findCredential(String credentialId) {
        final Credential credential = credentialsProvider.findCredential(credentialId);
        // Throws IllegalStateException for a credential that is missing or not activated, so the
        // screen does not open with one.
        if (credential == null || credential.getStatus() != Credential.CredentialStatus.STATUS_ACTIVATED) {
            throw new IllegalStateException("Credential for provided name must exist and must be activated");
        }
        return credential;
    }

    public final void showDetails() {
        ((TextView) findViewById(R.id.serial_number_text_view)).setText(credential.getSerialNumber());

        final DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        final String dateString = dateFormat.format(credential.getExpiryDate());
        ((TextView) findViewById(R.id.expiration_date_text_view)).setText(dateString);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must happen before findCredential reads credentialsProvider.
        AppInjector.get().inject(this);

        setContentView(R.layout.activity_credential_info);
        final String credentialName = getIntent().getStringExtra("credential_name");
        setupActionBarWithTitle(credentialName, true);
        // launch always writes this extra, but the value it writes can be null, and that case
        // throws here.
        if (credentialName == null) {
            throw new IllegalArgumentException("credentialName shouldn't be null");
        }

        final String credentialId = getIntent().getStringExtra("credential_id");
        credential = findCredential(credentialId);

        // Both calls read credential, so they must run after findCredential.
        showDetails();
        updateCertButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The shared main menu contains a bluetooth item, which this screen hides.
        MenuItem bluetoothItem = menu.findItem(R.id.bluetooth);
        bluetoothItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                confirmDelete();
                return true;
            case R.id.settings:
                SettingsActivity.start(this);
                return true;
            default:
                // Any other item is logged and passed on to the superclass.
                Log.w("CredentialInfoActivity", "Unimplemented item was clicked: " + item.getTitle());
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.authentication_certificate_button:
                CertificateInfoActivity.launch(this, credential.getCertificate(Credential.CertType.AUTH_CERT),
                    Credential.CertType.AUTH_CERT);
                break;
            case R.id.encryption_certificate_button:
                CertificateInfoActivity.launch(this, credential.getCertificate(Credential.CertType.ENCRYPT_CERT),
                    Credential.CertType.ENCRYPT_CERT);
                break;
            case R.id.signing_certificate_button:
                CertificateInfoActivity.launch(this, credential.getCertificate(Credential.CertType.DIGITAL_SIGN_CERT),
                    Credential.CertType.DIGITAL_SIGN_CERT);
                break;
            default:
                Log.w("CredentialInfoActivity", "Unknown view was clicked: " + view);
                break;
        }
    }

    @Override
    public void onCredentialRemoved(final Credential credential, final boolean removeLocalCopy,
                                    final boolean removeFromDevice) {
        // Unregisters this activity from the manager, passes both removal flags on to
        // CredentialActions, and then closes the screen.
        credentialManager.unregister(this);

        CredentialActions.removeCredential(credential, removeLocalCopy, removeFromDevice, this,
            credentialsProvider);
        finish();
    }

    @Override
    public void onCredentialsLoaded(final TreeSet<Credential> credentials) {
        //Intentionally left empty.
    }

    @Override
    public void onCredentialChanged(final Credential credential, final Credential.CredentialState newState) {
        // Intentionally left empty.
    }
}

/*
 * Shows the details of one certificate on its own screen. launch copies the certificate type and
 * the certificate's subject, issuer, validity dates and fingerprint into intent extras, and
 * onCreate reads them back. onCreate sets the layout, picks the action bar title from the type,
 * and then calls showDetails to fill the text fields. The layout must be set before showDetails
 * looks up its views, and the extra keys written in launch must match the ones read here.
 */
package com.elrero.android.pivd.credentialinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.ui.BaseActionBarActivity;

import app.core.ArgumentChecks;
import app.core.Credential;
import app.core.DcCertificate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CertificateInfoActivity extends BaseActionBarActivity {

    /**
     * Only plain values from the certificate travel in the intent, not the certificate object. The
     * dates go in as Serializable extras, and showDetails casts them back to Date.
     */
    public static void launch(final Context context, final DcCertificate cert, final Credential.CertType certType) {
        ArgumentChecks.checkNotNull(cert);
        final Intent intent = new Intent(context, CertificateInfoActivity.class);
        intent.putExtra("cert_type", certType);
        intent.putExtra("subject_name", cert.getSubjectCn());
        intent.putExtra("issuer", cert.getIssuerOu());
        intent.putExtra("not_valid_before", cert.getStartDate());
        intent.putExtra("not_valid_after", cert.getExpiryDate());
        intent.putExtra("fingerprint", cert.getFingerprint());
        context.startActivity(intent);
    }

    /**
     * Maps each of the three handled certificate types to its title string, and any other value
     * throws IllegalArgumentException. A null type fails earlier, with a NullPointerException from
     * the enum switch itself.
     */
    @StringRes
    public final int certificateTitle(final Credential.CertType certType) {
        switch (certType) {
            case AUTH_CERT:
                return R.string.authentication_certificate;
            case ENCRYPT_CERT:
                return R.string.encryption_certificate;
            case DIGITAL_SIGN_CERT:
                return R.string.signing_certificate;
            default:
                throw new IllegalArgumentException("Unsupported certificate type " + certType);
        }
    }

    public final void showDetails() {
        ((TextView) findViewById(R.id.subject_name_text_field)).setText(getIntent()
            .getStringExtra("subject_name"));
        ((TextView) findViewById(R.id.issuer_text_field)).setText(getIntent().getStringExtra("issuer"));

        Date notValidBefore = (Date) getIntent().getSerializableExtra("not_valid_before");
        Date notValidAfter = (Date) getIntent().getSerializableExtra("not_valid_after");
        // Both dates use the same pattern in the device locale: abbreviated month name, two-digit
        // day and four-digit year.
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        ((TextView) findViewById(R.id.not_valid_before_text_field)).setText(dateFormat.format(notValidBefore));
        ((TextView) findViewById(R.id.not_valid_after_text_field)).setText(dateFormat.format(notValidAfter));

        ((TextView) findViewById(R.id.fingerprint_text_field)).setText(getIntent().getStringExtra("fingerprint"));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cert_info);
        // launch stored the type as a Serializable enum, so it is cast back here. It must be read
        // before setupActionBar because it decides the title.
        Credential.CertType certType = (Credential.CertType) getIntent().getSerializableExtra("cert_type");
        setupActionBar(certificateTitle(certType), true);
        showDetails();
    }
}

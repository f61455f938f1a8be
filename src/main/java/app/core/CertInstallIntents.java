package app.core;

import android.content.Intent;
import android.security.KeyChain;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

/**
 * Builds the system's intent that installs one of a credential's certificates, with its key, from
 * a PKCS#12 file.
 */
public final class CertInstallIntents {
    private CertInstallIntents() {
    }

    /**
     * Returns null when the credential holds no certificate of that type.
     */
    public static Intent createIntent(Credential.CertType certType, Credential credential)
            throws KeyStoreException, NoSuchAlgorithmException, InvalidKeySpecException,
            CertificateException, IOException {
        final DcCertificate certificate = credential.getCertificate(certType);
        if (certificate == null) {
            return null;
        }
        final String alias = credential.getName() + " " + certType.name();
        final Intent intent = KeyChain.createInstallIntent();
        intent.putExtra(KeyChain.EXTRA_PKCS12, certificate.buildKeystore(alias));
        intent.putExtra(KeyChain.EXTRA_NAME, alias);
        return intent;
    }
}

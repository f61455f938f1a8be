package app.core;

import java.util.Date;

/**
 * A credential of the app, as the list, info and activation screens see it.
 */
public interface Credential extends Comparable<Credential> {
    enum CredentialStatus {
        STATUS_NOT_ACTIVATED,
        STATUS_ACTIVATED
    }

    enum CredentialState {
        ACTIVATION,
        ACTIVATION_CERT_INSTALL_PENDING,
        ACTIVATED,
        ACTIVATION_ERROR
    }

    enum CertType {
        AUTH_CERT,
        DIGITAL_SIGN_CERT,
        ENCRYPT_CERT
    }

    String getId();

    String getCredentialId();

    String getName();

    String getSerialNumber();

    CredentialStatus getStatus();

    Date getExpiryDate();

    DcCertificate getCertificate(CertType certType);

    KeyBundle getActivationPin();
}

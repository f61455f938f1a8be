package core;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;

import app.core.Credential;
import app.core.DcCertificate;
import app.core.KeyBundle;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * A credential of the app backed by a credential of the SDK, whose card holds its certificates.
 */
public class EntrustCredential implements Credential {
    public final Context context;
    public final SmartCredential smartCredential;
    public final KeyBundle pin;
    public final Map<CertType, DcCertificate> certificates;

    public EntrustCredential(Context context, SmartCredential smartCredential, KeyBundle pin,
                             Map<CertType, DcCertificate> certificates) {
        this.context = context;
        this.smartCredential = smartCredential;
        this.pin = pin;
        this.certificates = certificates != null ? certificates : new EnumMap<>(CertType.class);
    }

    @Override
    public String getId() {
        return getCredentialId();
    }

    @Override
    public String getCredentialId() {
        String id = smartCredential.getSmartCredentialId();
        return id != null ? id : smartCredential.getName();
    }

    @Override
    public String getName() {
        return smartCredential.getName();
    }

    @Override
    public String getSerialNumber() {
        return smartCredential.getSerialNumber();
    }

    @Override
    public CredentialStatus getStatus() {
        if (smartCredential.getActivationStatus(context) != SmartCredentialActivationStatus.ACTIVATED) {
            return CredentialStatus.STATUS_NOT_ACTIVATED;
        }
        return smartCredential.hasExpired() ? CredentialStatus.STATUS_EXPIRED : CredentialStatus.STATUS_ACTIVATED;
    }

    @Override
    public Date getExpiryDate() {
        Date expiry = smartCredential.getExpiryDate();
        return expiry != null ? expiry : new Date(0);
    }

    @Override
    public DcCertificate getCertificate(CertType certType) {
        return certificates.get(certType);
    }

    @Override
    public KeyBundle getPinCert() {
        return pin;
    }

    @Override
    public int compareTo(Credential other) {
        int byName = getName().compareTo(other.getName());
        return byName != 0 ? byName : getCredentialId().compareTo(other.getCredentialId());
    }
}

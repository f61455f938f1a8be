package core;

import android.content.Context;
import android.util.Log;

import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;

import app.core.Credential;
import app.core.DcCertificate;
import app.core.KeyBundle;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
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
        this.certificates = certificates != null ? certificates : readCertificates();
    }

    /**
     * The certificates on the card, each with its private key, from the PIV slot of its type (in CertType order:
     * authentication, digital signature, key management).
     */
    public final Map<CertType, DcCertificate> readCertificates() {
        final Map<CertType, DcCertificate> read = new EnumMap<>(CertType.class);
        if (smartCredential.getActivationStatus(context) != SmartCredentialActivationStatus.ACTIVATED) {
            return read;
        }
        final List<PIVKeyAndCertType> slots = Arrays.asList(PIVKeyAndCertType.PIV_AUTHENTICATION,
                PIVKeyAndCertType.DIGITAL_SIGNATURE, PIVKeyAndCertType.KEY_MANAGEMENT);
        final Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> pairs =
                smartCredential.getPIVKeyAndCertPairsWithTypes(slots);
        for (CertType type : CertType.values()) {
            final PIVKeyAndCertType slot = slots.get(type.ordinal());
            final byte[] encoded = smartCredential.getCertificate(slot);
            final Map<List<byte[]>, List<byte[]>> pair = pairs.get(slot);
            try {
                if (encoded != null) {
                    read.put(type, DcCertificate.create(encoded,
                            pair == null ? null : pair.keySet().iterator().next().get(0), pin));
                }
            } catch (GeneralSecurityException e) {
                Log.e("EntrustCredential", "Unreadable certificate in " + slot, e);
            }
        }
        return read;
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
        // An expired credential stays activated: the list shows it under its expired header.
        return CredentialStatus.STATUS_ACTIVATED;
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

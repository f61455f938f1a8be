/*
 * Adapts an SDK smart credential to the app's Credential interface, passing names, serial number,
 * status and expiry through to the SDK object. The certificates are either supplied by the caller
 * or, when none are given, read once from the card at construction into an EnumMap keyed by
 * certificate type. Credentials are ordered by name, then by credential id.
 */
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
    /** The card's key slots of AUTH_CERT, DIGITAL_SIGN_CERT and ENCRYPT_CERT, in that order. */
    private static final List<PIVKeyAndCertType> SLOTS = Arrays.asList(PIVKeyAndCertType.PIV_AUTHENTICATION,
            PIVKeyAndCertType.DIGITAL_SIGNATURE, PIVKeyAndCertType.KEY_MANAGEMENT);

    public final Context context;
    public final SmartCredential smartCredential;
    public final KeyBundle pin;
    /**
     * Never null, because the constructor falls back to the card's certificates; that map can
     * still be empty.
     */
    public final Map<CertType, DcCertificate> certificates;

    public EntrustCredential(Context context, SmartCredential smartCredential, KeyBundle pin,
                             Map<CertType, DcCertificate> certificates) {
        this.context = context;
        this.smartCredential = smartCredential;
        this.pin = pin;
        // A null map triggers the card read, which uses smartCredential and context, so those two
        // assignments must stay above this one.
        this.certificates = certificates != null ? certificates : cardCertificates();
    }

    /** The certificates on an activated card, each with its private key. */
    private Map<CertType, DcCertificate> cardCertificates() {
        Map<CertType, DcCertificate> found = new EnumMap<>(CertType.class);
        // A credential that is not activated yields an empty map, so getCertificate returns null
        // for every type.
        if (smartCredential.getActivationStatus(context) != SmartCredentialActivationStatus.ACTIVATED) {
            return found;
        }
        Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> pairs = smartCredential.getPIVKeyAndCertPairsWithTypes(SLOTS);
        // Index i pairs each slot with CertType.values()[i], so the order of SLOTS must match the
        // declaration order of CertType's first three constants; for example, i = 1 maps
        // DIGITAL_SIGNATURE to the second constant.
        for (int i = 0; i < SLOTS.size(); i++) {
            Map<List<byte[]>, List<byte[]>> pair = pairs.get(SLOTS.get(i));
            // A slot that is missing from the SDK's result is skipped, so that certificate type
            // gets no entry.
            if (pair == null) {
                continue;
            }
            // Only the first entry of the slot's map is read. From it, the first element of the
            // value list and the first element of the key list go to DcCertificate.create,
            // together with the PIN.
            Map.Entry<List<byte[]>, List<byte[]>> keyAndCert = pair.entrySet().iterator().next();
            try {
                found.put(CertType.values()[i], DcCertificate.create(keyAndCert.getValue().get(0), keyAndCert.getKey().get(0), pin));
            } catch (GeneralSecurityException e) {
                // A certificate that fails to load is logged and left out, and the remaining slots
                // are still read.
                Log.e("EntrustCredential", "Invalid certificate on the card", e);
            }
        }
        return found;
    }

    @Override
    public String getId() {
        return getCredentialId();
    }

    @Override
    public String getCredentialId() {
        String id = smartCredential.getSmartCredentialId();
        // Falls back to the name when the SDK reports no id.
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
        // A missing expiry becomes the epoch, time 0, so callers never receive null and every real
        // date is after it.
        return expiry != null ? expiry : new Date(0);
    }

    @Override
    public DcCertificate getCertificate(CertType certType) {
        return certificates.get(certType);
    }

    @Override
    public KeyBundle getActivationPin() {
        return pin;
    }

    @Override
    public int compareTo(Credential other) {
        int byName = getName().compareTo(other.getName());
        // Ties on name are broken by credential id; for example, two cards both named "PIV" are
        // ordered by their ids.
        return byName != 0 ? byName : getCredentialId().compareTo(other.getCredentialId());
    }
}

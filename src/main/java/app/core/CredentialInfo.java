package app.core;

import android.net.Uri;
import android.text.TextUtils;

import com.solrator.identityGuard.mobilesc.sdk.EncryptedRegistrationLaunchUrlParams;

/**
 * The credential an activation code names: where to register it, its id and name, and the
 * registration password. A password-protected code holds them encrypted until matchesPassword.
 */
public class CredentialInfo {
    public String activationUrl;
    public String providerUrl;
    public String credentialId;
    public String name;
    public String registrationPassword;
    public boolean passwordProtected;
    public EncryptedRegistrationLaunchUrlParams encryptedParams;

    public String getActivationUrl() {
        return activationUrl;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public String getName() {
        return name;
    }

    public String getRegistrationPassword() {
        return registrationPassword;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    /**
     * A protected code is valid while its fields are still encrypted; otherwise the fields must
     * follow the rules CredentialFactory describes.
     */
    public boolean isValid() {
        return passwordProtected && providerUrl == null ? encryptedParams != null : hasValidFields();
    }

    private boolean hasValidFields() {
        Uri url = providerUrl == null ? null : Uri.parse(providerUrl);
        return url != null && ("http".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme()))
                && !TextUtils.isEmpty(url.getHost()) && !TextUtils.isEmpty(credentialId)
                && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(registrationPassword);
    }

    /**
     * A plain code needs no password. A protected one is decrypted with the password; on success
     * this info holds the decrypted fields and true is returned if they are valid.
     */
    public boolean matchesPassword(String password) {
        if (!passwordProtected) {
            return true;
        }
        if (!encryptedParams.matchesPassword(password)) {
            return false;
        }
        providerUrl = encryptedParams.getRegistrationUrl();
        credentialId = encryptedParams.getSmartCredentialId();
        name = encryptedParams.getName();
        registrationPassword = encryptedParams.getRegistrationPassword();
        return hasValidFields();
    }
}

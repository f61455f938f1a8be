/*
 * The interface stores the credential set and the one CredentialInfo being activated. Callers
 * find, add or remove credentials by id or by activation URL. They then pass a CredentialInfo to
 * activate, and CredentialCallback reports whether it failed or succeeded.
 */
package app.core;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the app's credentials and the activation code being activated, and activates it.
 */
public interface CredentialsProvider {
    interface CredentialCallback {
        void onActivationFailed(int errorCode, String errorMessage);

        void onActivationSucceeded(Credential credential);
    }

    Credential findCredential(String credentialId);

    void removeCredential(String credentialId);

    Set<String> getActivationUrls();

    void activate(CredentialInfo credentialInfo, CredentialCallback callback);

    CredentialIdentity getIdentity();

    Credential getActiveCredential();

    void saveActivationUrl(String activationUrl);

    CredentialInfo getCredentialInfo();

    void setCredentialInfo(CredentialInfo credentialInfo);

    void addCredential(Credential credential);

    TreeSet<Credential> getCredentials();

    void setCredentials(TreeSet<Credential> credentials);

    void removeByUrl(String activationUrl);

    /**
     * Builds a new set from getCredentials on every call, so changes to it never reach the
     * provider, and duplicate ids collapse into one entry.
     */
    default Set<String> getCredentialIds() {
        Set<String> ids = new HashSet<>();
        for (Credential credential : getCredentials()) {
            ids.add(credential.getCredentialId());
        }
        return ids;
    }
}

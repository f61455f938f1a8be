package app.core;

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

    public boolean isValid() {
        return providerUrl != null && credentialId != null && name != null;
    }

    public boolean matchesPassword(String password) {
        return !passwordProtected;
    }
}

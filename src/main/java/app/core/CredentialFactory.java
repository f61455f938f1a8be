package app.core;

import android.net.Uri;

/**
 * Reads an activation code (the text of its QR code) into a CredentialInfo.
 */
public class CredentialFactory {
    public CredentialInfo parse(String code) {
        if (code == null) {
            return null;
        }
        Uri uri = Uri.parse(code);
        if (!uri.isHierarchical()) {
            return null;
        }
        CredentialInfo info = new CredentialInfo();
        info.activationUrl = code;
        info.providerUrl = uri.getQueryParameter("url");
        info.credentialId = uri.getQueryParameter("id");
        info.name = uri.getQueryParameter("name");
        info.registrationPassword = uri.getQueryParameter("password");
        return info.isValid() ? info : null;
    }
}

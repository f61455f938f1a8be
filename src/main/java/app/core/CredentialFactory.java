package app.core;

import android.net.Uri;

import com.solrator.identityGuard.mobilesc.sdk.EncryptedRegistrationLaunchUrlParams;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Base64Codec;

/**
 * Reads an activation code (the text of its QR code) into a CredentialInfo. The code is a URI with
 * the scheme "pivd" and the host "activate" (both in any case), in one of two forms:
 * <ul>
 * <li>plain: {@code pivd://activate?url=..&id=..&name=..&password=..} with URL-encoded values; the
 * registration URL must be http or https with a host, and id, name and password must be non-empty;
 * <li>password-protected: {@code pivd://activate?data=..}, the SDK's EncryptedLaunchUrlParams data
 * (Base64, URL-encoded or in the URL-safe alphabet) long enough to hold salt, IV, tag and text.
 * When present, data decides the form and the other parameters are ignored; the fields it holds
 * follow the plain form's rules once CredentialInfo.matchesPassword has decrypted them.
 * </ul>
 * Anything else is no activation code: parse returns null.
 */
public class CredentialFactory {
    private static final int MIN_DATA_LENGTH = 16 + 12 + 16 + 1;

    public CredentialInfo parse(String code) {
        if (code == null) {
            return null;
        }
        Uri uri = Uri.parse(code);
        if (!uri.isHierarchical() || !"pivd".equalsIgnoreCase(uri.getScheme())
                || !"activate".equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        CredentialInfo info = new CredentialInfo();
        info.activationUrl = code;
        String data = uri.getQueryParameter("data");
        if (data != null) {
            try {
                if (Base64Codec.decode(data).length < MIN_DATA_LENGTH) {
                    return null;
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
            info.passwordProtected = true;
            info.encryptedParams = new EncryptedRegistrationLaunchUrlParams();
            info.encryptedParams.setEncryptedData(data);
            return info;
        }
        info.providerUrl = uri.getQueryParameter("url");
        info.credentialId = uri.getQueryParameter("id");
        info.name = uri.getQueryParameter("name");
        info.registrationPassword = uri.getQueryParameter("password");
        return info.isValid() ? info : null;
    }
}

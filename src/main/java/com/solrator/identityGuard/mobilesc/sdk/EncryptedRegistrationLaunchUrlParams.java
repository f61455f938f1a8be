/*
 * Registration-specific subtype of EncryptedLaunchUrlParams that declares no members of its own.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class EncryptedRegistrationLaunchUrlParams extends EncryptedLaunchUrlParams {
    public EncryptedRegistrationLaunchUrlParams() {
    }
}

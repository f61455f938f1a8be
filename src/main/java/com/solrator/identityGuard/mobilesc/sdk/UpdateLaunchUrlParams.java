/*
 * LaunchUrlParams subtype that holds the registration URL and password, credential id, name and
 * serial number for an update. Each setter stores its argument as given, null included, and each
 * getter returns it unchanged. The same five fields appear in SmartCredentialLaunchUrlParams,
 * which also has device, app and hardware ids and a PIN but declares only setters.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class UpdateLaunchUrlParams extends LaunchUrlParams {
    private String registrationUrl;
    private String smartCredentialId;
    private String name;
    private String registrationPassword;
    private String serialNumber;

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public void setSmartCredentialId(String smartCredentialId) {
        this.smartCredentialId = smartCredentialId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = registrationPassword;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return this.name;
    }

    public String getRegistrationPassword() {
        return this.registrationPassword;
    }

    public String getRegistrationUrl() {
        return this.registrationUrl;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getSmartCredentialId() {
        return this.smartCredentialId;
    }
}

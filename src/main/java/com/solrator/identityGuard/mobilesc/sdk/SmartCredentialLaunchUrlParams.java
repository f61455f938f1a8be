/*
 * LaunchUrlParams subtype that holds a smart credential's launch-URL fields: registration URL and
 * password, credential id, name, serial number, device, app and hardware ids, and PIN. Only
 * setters are declared here. Each stores its argument unchanged, null included, with no checks on
 * format or length.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class SmartCredentialLaunchUrlParams extends LaunchUrlParams {
    private String registrationUrl;
    private String smartCredentialId;
    private String name;
    private String registrationPassword;
    private String serialNumber;
    private String deviceId;
    private String appId;
    private String hardwareId;
    private String pin;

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

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}

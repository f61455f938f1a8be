/*
 * Mutable update input holding a registration password, a credential id, device, app and hardware
 * ids, an EncodingListener, and flags for encoding, notifications and skipping the PIN update.
 * Every field is stored exactly as given, without validation. The strings and the listener start
 * null and the booleans start false. Nothing here links the encode flag to whether a listener is
 * set.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class UpdateParms {
    private String registrationPassword;
    private String deviceId;
    private String hardwareId;
    private String appId;
    private String smartCredentialId;
    private EncodingListener encodingListener;
    private boolean encode;
    private boolean notificationsEnabled;
    private boolean skipPinUpdate;

    public UpdateParms() {
    }

    public String getAppId() {
        return this.appId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public EncodingListener getEncodingListener() {
        return this.encodingListener;
    }

    public String getHardwareId() {
        return this.hardwareId;
    }

    public String getRegistrationPassword() {
        return this.registrationPassword;
    }

    public String getSmartCredentialId() {
        return this.smartCredentialId;
    }

    public boolean isEncode() {
        return this.encode;
    }

    public boolean isNotificationsEnabled() {
        return this.notificationsEnabled;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEncode(boolean encode) {
        this.encode = encode;
    }

    public void setEncodingListener(EncodingListener encodingListener) {
        this.encodingListener = encodingListener;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public void setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = registrationPassword;
    }

    public void setSkipPinUpdate(boolean skipPinUpdate) {
        this.skipPinUpdate = skipPinUpdate;
    }

    public void setSmartCredentialId(String smartCredentialId) {
        this.smartCredentialId = smartCredentialId;
    }

    /**
     * Named after the field rather than isSkipPinUpdate, so tools that look for JavaBeans is/get
     * accessors do not treat it as a property.
     */
    public boolean skipPinUpdate() {
        return this.skipPinUpdate;
    }
}

/*
 * Plain mutable holder for device, app and hardware ids and a notifications flag, with a getter
 * and setter for each. The ids start null and the flag false; setters store any value without
 * checks.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class ToolkitBridge {
    private String deviceId;
    private String appId;
    private String hardwareId;
    private boolean notificationsEnabled;

    public ToolkitBridge() {
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getHardwareId() {
        return this.hardwareId;
    }

    public String getAppId() {
        return this.appId;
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

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
}

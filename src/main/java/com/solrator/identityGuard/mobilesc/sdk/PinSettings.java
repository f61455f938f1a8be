/*
 * Mutable holder for PIN options: the prompt policy, the PIN string, a session timeout and whether
 * an unsecured device is allowed. Only allowUnsecuredDevice is set explicitly, to false. Until
 * their setters run, the policy and PIN are null and the timeout is zero; setters store any value,
 * null included, without checks.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class PinSettings {
    private PinPromptPolicy pinPromptPolicy;
    private String pin;
    private int pinSessionTimeout;
    private boolean allowUnsecuredDevice = false;

    public PinSettings() {
    }

    public PinPromptPolicy getPinPromptPolicy() {
        return this.pinPromptPolicy;
    }

    public void setPinSessionTimeout(int pinSessionTimeout) {
        this.pinSessionTimeout = pinSessionTimeout;
    }

    public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy) {
        this.pinPromptPolicy = pinPromptPolicy;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
        this.allowUnsecuredDevice = allowUnsecuredDevice;
    }

    public int getPinSessionTimeout() {
        return this.pinSessionTimeout;
    }

    public String getPin() {
        return this.pin;
    }

    public boolean isAllowUnsecuredDevice() {
        return this.allowUnsecuredDevice;
    }
}

/*
 * Mutable result of an update: the PIN, prompt policy and session timeout, plus flags for
 * encoding, allowing an unsecured device and requiring a PIN change. The constructor sets
 * allowUnsecuredDevice to false, so every boolean starts false, the PIN and policy start null and
 * the timeout starts zero.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class UpdateResult {
    private String pin;
    private PinPromptPolicy pinPromptPolicy;
    private int pinSessionTimeout;
    private boolean encode;
    private boolean allowUnsecuredDevice;
    private boolean pinChangeRequired;

    public UpdateResult() {
        this.allowUnsecuredDevice = false;
    }

    /**
     * Uses a get prefix, while PinSettings exposes the same flag as isAllowUnsecuredDevice; code
     * copying between the two must use both names.
     */
    public boolean getAllowUnsecuredDevice() {
        return this.allowUnsecuredDevice;
    }

    public String getPin() {
        return this.pin;
    }

    public PinPromptPolicy getPinPromptPolicy() {
        return this.pinPromptPolicy;
    }

    public int getPinSessionTimeout() {
        return this.pinSessionTimeout;
    }

    public boolean isEncode() {
        return this.encode;
    }

    public boolean isPinChangeRequired() {
        return this.pinChangeRequired;
    }

    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
        this.allowUnsecuredDevice = allowUnsecuredDevice;
    }

    public void setEncode(boolean encode) {
        this.encode = encode;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPinChangeRequired(boolean pinChangeRequired) {
        this.pinChangeRequired = pinChangeRequired;
    }

    public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy) {
        this.pinPromptPolicy = pinPromptPolicy;
    }

    public void setPinSessionTimeout(int pinSessionTimeout) {
        this.pinSessionTimeout = pinSessionTimeout;
    }
}

package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Told of each encode command the server sends to the card during an activation.
 */
public interface EncodingListener {
    void onEncodeCommand(String command);
}

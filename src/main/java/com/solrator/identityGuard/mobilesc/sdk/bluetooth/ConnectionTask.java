package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

/**
 * One attempt to connect to the bound computer and serve it; run blocks for the session.
 */
public abstract class ConnectionTask implements Runnable {
    /**
     * Stops the attempt or the session; true when it was stopped.
     */
    public abstract boolean abort();
}

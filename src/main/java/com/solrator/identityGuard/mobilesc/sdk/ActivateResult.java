package com.solrator.identityGuard.mobilesc.sdk;

/**
 * What the server returns when an activation ends: the PIN and the PIN settings, as for an
 * update.
 */
public class ActivateResult extends UpdateResult {
}

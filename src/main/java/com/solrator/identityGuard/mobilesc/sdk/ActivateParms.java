package com.solrator.identityGuard.mobilesc.sdk;

/**
 * What the device sends to register and activate a smart credential; the same fields as an
 * update.
 */
public class ActivateParms extends UpdateParms {
}

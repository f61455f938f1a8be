/*
 * Empty package-private class used as the parameter type of SmartCredentialProviderBuilder's
 * public constructor.
 */
package com.solrator.identityGuard.mobilesc.sdk;

class ProviderBuilderMarker {
}

/*
 * Empty package-private class used as the parameter type of ShellCommandRunner's public
 * constructor.
 */
package com.solrator.identityGuard.mobilesc.sdk;

class ShellRunnerMarker {
}

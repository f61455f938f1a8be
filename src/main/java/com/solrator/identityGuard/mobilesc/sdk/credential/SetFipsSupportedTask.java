/*
 * Writes the boolean into the page's fipsSupported flag by loading a javascript: URL. Java
 * concatenation turns the boolean into the text true or false, which JS reads as a boolean
 * literal.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SetFipsSupportedTask implements Runnable {

    final JavaScriptCardChannel owner;
    final boolean fipsSupported;

    public SetFipsSupportedTask(JavaScriptCardChannel owner, boolean value) {
        this.owner = owner;
        this.fipsSupported = value;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(owner).loadUrl("javascript:EntrustSC.fipsSupported=" + fipsSupported);
    }
}

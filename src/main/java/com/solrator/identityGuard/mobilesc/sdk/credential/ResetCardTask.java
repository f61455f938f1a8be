/*
 * Runnable that asks the page to reset its card by loading a fixed javascript: URL that calls
 * resetCard with no arguments.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ResetCardTask implements Runnable {

    final JavaScriptCardChannel owner;

    public ResetCardTask(JavaScriptCardChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(owner).loadUrl("javascript:EntrustSC.resetCard()");
    }
}

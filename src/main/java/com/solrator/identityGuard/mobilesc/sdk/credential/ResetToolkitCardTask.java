/*
 * Like ResetCardTask, but it passes "toolkit" to resetCard, so the page resets the toolkit
 * session's card through a fixed URL.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ResetToolkitCardTask implements Runnable {

    final JavaScriptCardChannel owner;

    public ResetToolkitCardTask(JavaScriptCardChannel javaScriptCardChannel) {
        this.owner = javaScriptCardChannel;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(owner).loadUrl("javascript:EntrustSC.resetCard(\"toolkit\")");
    }
}

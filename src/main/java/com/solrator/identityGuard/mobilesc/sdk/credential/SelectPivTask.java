/*
 * Runnable that loads a fixed javascript: URL calling SmartcardToolkit.selectPIV() in the
 * channel's WebView, so it can be posted to the WebView's thread.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SelectPivTask implements Runnable {

    final JavaScriptCardChannel owner;

    public SelectPivTask(JavaScriptCardChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(owner).loadUrl("javascript:SmartcardToolkit.selectPIV()");
    }
}

/*
 * Runnable that verifyGlobalPin posts to the main-thread handler; it loads the
 * SmartcardToolkit.verifyPin URL that carries pinType into the channel's WebView.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class VerifyGlobalPinTask implements Runnable{
    final JavaScriptCardChannel channel;
    final String script;

    public VerifyGlobalPinTask(JavaScriptCardChannel channel, String script) {
        this.channel = channel;
        this.script = script;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(this.channel).loadUrl(this.script);
    }
}

/*
 * Runnable that signDataWithTag posts to the main-thread handler; it loads the caller-built
 * SmartcardToolkit.signData URL into the channel's WebView.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SignDataTagTask implements  Runnable {
    final JavaScriptCardChannel channel;
    final String script;

    public SignDataTagTask(JavaScriptCardChannel channel, String script) {
        this.channel = channel;
        this.script = script;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(this.channel).loadUrl(this.script);
    }
}

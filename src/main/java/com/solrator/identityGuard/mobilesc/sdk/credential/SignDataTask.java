/*
 * Runnable that signData posts to the main-thread handler; it loads the built
 * SmartcardToolkit.signData javascript: URL into the channel's WebView.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SignDataTask implements Runnable {
    final JavaScriptCardChannel channel;
    final String script;

    public SignDataTask(JavaScriptCardChannel channel, String script) {
        this.channel = channel;
        this.script = script;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(this.channel).loadUrl(this.script);
    }
}

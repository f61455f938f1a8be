/*
 * Runnable that changePin posts to the main-thread handler; it loads the built
 * SmartcardToolkit.changePin javascript: URL into the channel's WebView.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ChangePinTask implements Runnable {
    final JavaScriptCardChannel channel;
    final String script;

    public ChangePinTask(JavaScriptCardChannel channel, String script) {
        this.channel = channel;
        this.script = script;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(this.channel).loadUrl(this.script);
    }
}

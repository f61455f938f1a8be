/*
 * Posted by JavascriptBridge.runJavascript from threads other than the main thread. When the
 * handler runs it, it loads the already-prefixed javascript: URL in the channel's WebView.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class PostJavascriptTask implements Runnable {

    final JavascriptBridge bridge;
    final String script;

    public PostJavascriptTask(JavascriptBridge bridge, String script) {
        this.bridge = bridge;
        this.script = script;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(bridge.owner).loadUrl(script);
    }
}

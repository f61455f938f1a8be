/*
 * Runnable that loads the stored script, unchanged, in the channel's WebView. It adds no
 * javascript: prefix, so the caller must include one.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class EvaluateScriptTask implements Runnable {

    final JavaScriptCardChannel owner;
    final String script;

    public EvaluateScriptTask(JavaScriptCardChannel owner, String script) {
        this.owner = owner;
        this.script = script;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(owner).loadUrl(script);
    }
}

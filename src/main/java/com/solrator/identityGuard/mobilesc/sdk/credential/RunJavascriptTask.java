/*
 * Loads the stored script in the channel's WebView when run. The caller supplies the full URL,
 * including any javascript: prefix, because none is added.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class RunJavascriptTask implements Runnable {

    final JavaScriptCardChannel owner;
    final String script;

    public RunJavascriptTask(JavaScriptCardChannel owner, String script) {
        this.owner = owner;
        this.script = script;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(owner).loadUrl(script);
    }
}

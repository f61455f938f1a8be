/*
 * Runnable that loadCredential posts when it is called off the main thread. It builds the
 * channel's WebView on the main thread, enables JavaScript, registers the bridge and loads the
 * card page, and it installs a ToolkitChromeClient as the chrome client.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.webkit.WebView;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

class CreateWebViewTask implements Runnable {
    final JavaScriptCardChannel channel;
    final Context context;

    public CreateWebViewTask(JavaScriptCardChannel channel, Context context) {
        this.channel = channel;
        this.context = context;
    }

    @Override
    public void run() {
        SdkLog.logInfo("JavaScriptSC", "Loading URL from handler.post");
        // The WebView is stored through the setter first because every following line reads it
        // back through getWebView.
        JavaScriptCardChannel.setWebView(this.channel, new WebView(this.context));
        JavaScriptCardChannel.getWebView(this.channel).setWebChromeClient(new ToolkitChromeClient(this));
        JavaScriptCardChannel.getWebView(this.channel).getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before loadUrl because Android exposes an added interface only
        // to pages loaded after the call.
        JavaScriptCardChannel.getWebView(this.channel).addJavascriptInterface(JavaScriptCardChannel.getJsInterface(this.channel), "Android");
        JavaScriptCardChannel.getWebView(this.channel).loadUrl("file:///android_asset/www/androidsc.html");
    }
}

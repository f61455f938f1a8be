/*
 * Chrome client that loadCredential installs on a WebView it builds on the main thread; it only
 * stores the channel.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.webkit.WebChromeClient;

class CardChromeClient extends WebChromeClient {
    final JavaScriptCardChannel cardChannel;

    public CardChromeClient(JavaScriptCardChannel channel) {
        this.cardChannel = channel;
    }
}

/*
 * WebChromeClient that overrides no callbacks and keeps a reference to the CreateWebViewTask that
 * created it.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.webkit.WebChromeClient;

class ToolkitChromeClient extends WebChromeClient {
    final CreateWebViewTask host;

    public ToolkitChromeClient(CreateWebViewTask createWebViewTask) {
        this.host = createWebViewTask;
    }
}

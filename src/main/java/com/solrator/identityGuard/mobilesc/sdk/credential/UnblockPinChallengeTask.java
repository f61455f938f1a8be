/*
 * Runnable that unblockPinChallenge posts; on the main thread it loads the fixed
 * SmartcardToolkit.unblockPinChallenge() javascript: URL into the channel's WebView.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class UnblockPinChallengeTask implements Runnable {
    final JavaScriptCardChannel channel;

    public UnblockPinChallengeTask(JavaScriptCardChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(this.channel).loadUrl("javascript:SmartcardToolkit.unblockPinChallenge()");
    }
}

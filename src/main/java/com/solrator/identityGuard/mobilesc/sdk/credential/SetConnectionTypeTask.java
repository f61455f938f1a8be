/*
 * Sets the toolkit session's connectionType in the page by appending the given text to the
 * SCConstants.CONNECTION_ prefix; for example X yields SCConstants.CONNECTION_X. The value is
 * pasted unquoted into the script, so it must complete a constant name.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SetConnectionTypeTask implements Runnable {

    final JavaScriptCardChannel owner;
    final String connectionType;

    public SetConnectionTypeTask(JavaScriptCardChannel owner, String connectionType) {
        this.owner = owner;
        this.connectionType = connectionType;
    }

    @Override
    public void run() {
        JavaScriptCardChannel.getWebView(owner).loadUrl("javascript:EntrustSC.getSession(\"toolkit\")" +
                ".entrustSC.connectionType = SCConstants.CONNECTION_" + connectionType);
    }
}

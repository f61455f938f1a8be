/*
 * Callback that receives one int value, delivered as passwordIndex.
 */
package app.core;

public interface ValueCallback {
    void onValue(int passwordIndex);
}

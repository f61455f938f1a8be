/*
 * Defers to StorageModule.provideDeviceName and resolves the context only when get() is called.
 */
package shared;

import android.content.Context;

import javax.inject.Provider;

public final class DeviceNameFactory {
    private DeviceNameFactory() {
    }

    public static Provider<String> create(StorageModule module, Provider<Context> context) {
        return () -> module.provideDeviceName(context.get());
    }
}

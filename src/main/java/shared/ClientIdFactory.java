/*
 * Defers to StorageModule.provideClientId and resolves the device name only when get() is called.
 */
package shared;

import javax.inject.Provider;

public final class ClientIdFactory {
    private ClientIdFactory() {
    }

    public static Provider<String> create(StorageModule module, Provider<String> deviceName) {
        return () -> module.provideClientId(deviceName.get());
    }
}

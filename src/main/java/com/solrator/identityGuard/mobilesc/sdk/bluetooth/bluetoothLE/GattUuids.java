package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The GATT service a paired computer offers as reader, its characteristics' names and the client
 * configuration descriptor used to subscribe to them.
 */
public class GattUuids {
    public static final String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    private static final Map<String, String> names = new HashMap<>();

    static {
        names.put(serviceUuid, "BT_SERVICE_UUID");
        names.put("0000ff00-0000-1000-8000-00805f9b34fb", "BT_SERVICE_AUTH_CHARACTERISTIC_UUID");
        names.put("0000ff01-0000-1000-8000-00805f9b34fb", "BT_SERVICE_OPEN_CHARACTERISTIC_UUID");
        names.put(descriptorUuid, "CLIENT_CHARACTERISTIC_CONFIG");
    }

    public static String nameOf(String uuid, String defaultName) {
        String name = names.get(uuid.toLowerCase(Locale.ROOT));
        return name == null ? defaultName : name;
    }
}

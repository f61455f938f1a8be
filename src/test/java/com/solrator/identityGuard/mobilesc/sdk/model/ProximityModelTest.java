/*
 * Checks NamedBluetoothDevice's JSON decode and encode, and when RssiFilter reports a disconnect.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;

/** The stored paired devices and the RSSI filter behind the proximity disconnect. */
public class ProximityModelTest {
    @Test
    public void storedDevicesAreFoundByTheirAddress() throws Exception {
        List<NamedBluetoothDevice> stored = NamedBluetoothDevice.decode(new JSONArray(
                "[{name:'LAPTOP',address:'00:11:22:33:44:55',type:1},{name:'PC',address:'66:77:88:99:AA:BB',type:2}]"));
        List<NamedBluetoothDevice> again = NamedBluetoothDevice.decode(NamedBluetoothDevice.encode(stored));
        // The round trip keeps what equals compares: the second decoded device is found at index 1
        // of the original list, while the two stored devices differ.
        assertEquals(1, stored.indexOf(again.get(1)));
        assertFalse(stored.get(0).equals(stored.get(1)));
    }

    @Test
    public void aReportedDisconnectIsNotReportedAgainUntilNewMisses() {
        RssiFilter filter = new RssiFilter(-70);
        // Three samples of -90, below the -70 given to the filter, lead to one reported
        // disconnect; the next two checks, with no new samples, report none.
        for (int i = 0; i < 3; i++) {
            filter.recordSample((short) -90);
        }
        assertTrue(filter.checkDisconnect());
        assertFalse(filter.checkDisconnect());
        assertFalse(filter.checkDisconnect());
    }
}

/*
 * Drives the paired-devices screen against a PairedComputer that plays the host side of the link.
 * The test sends it text commands and checks the text transcripts it returns. setUp enrols a
 * credential named Alice, grants the Bluetooth scan and connect permissions and puts that
 * credential into the injected provider, so each test starts with one card that can sign. Commands
 * run asynchronously on the computer while the test thread keeps idling the main looper, where the
 * phone's side posts its work; await joins the two. connect shows the usual order of calls: pair,
 * switch Bluetooth on, open the screen, attach a listener that records connection details, then
 * confirm the device dialog.
 */
package com.elrero.android.pivd.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrero.android.pivd.R;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.elrero.android.pivd.credentialinfo.ActivatedCredentials;
import com.elrero.android.pivd.host.PairedComputer;
import com.google.android.material.snackbar.Snackbar;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.TreeSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.core.BluetoothSyncManager;
import core.EntrustCredential;
import shared.AppInjector;

/**
 * The paired devices screen and the phone's side of the reader protocol, with a paired computer
 * (the host's stand-in) on the other end of an RFCOMM link.
 */
@RunWith(RobolectricTestRunner.class)
public class PairedComputerTest {
    private Application app;
    private PairedComputer computer;
    private PairedDevicesActivity screen;
    /**
     * Filled by the service listener added in connect and read from the test thread, so it is a
     * copy-on-write list that tolerates concurrent writes and reads.
     */
    private final List<BluetoothConnectionDetail> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        computer = new PairedComputer();
        // The enrolled name is what the screen later shows as the current identity and what the
        // computer's signature reports as CN=Alice.
        SmartCredential card = ActivatedCredentials.enrol(app, "Alice", 365);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // What the credential list does with the loaded credentials.
        AppInjector.get().credentialsProvider().setCredentials(new TreeSet<>(Collections.singleton(new EntrustCredential(app, card, null, null))));
    }

    /**
     * Polls for up to 3000 rounds of 20 ms slices, about a minute of looper time. It then calls
     * get, which blocks if the future is still pending, and rethrows a failure on the computer's
     * side as ExecutionException.
     */
    private static <T> T await(Future<T> result) throws Exception {
        for (int i = 0; i < 3000 && !result.isDone(); i++) {
            idle(20);
        }
        return result.get();
    }

    /**
     * Advances the looper in 20 ms slices and sleeps 2 ms of real time after each one, so that
     * background threads get to run. Because partial slices round up, 500 gives 25 slices, while
     * 50 gives 3 slices, which is 60 ms.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    /**
     * Sends one command to the paired computer and waits, while the looper keeps running, for its
     * text reply.
     */
    private String computer(String command) throws Exception {
        return await(computer.submit(command));
    }

    private void open() throws Exception {
        screen = Robolectric.buildActivity(PairedDevicesActivity.class).setup().get();
        idle(500);
    }

    /**
     * Clicks the first row of the device list and answers the dialog that appears, pressing the
     * positive button when confirm is true. The latest dialog is taken to be the one the click
     * opened.
     */
    private void tapDevice(boolean confirm) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.device_list)).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);
    }

    /**
     * Reads the state label of the first device row, for example Connected or Paired.
     */
    private String deviceState() {
        return ((TextView) ((ViewGroup) screen.findViewById(R.id.device_list)).getChildAt(0)
                .findViewById(R.id.device_state)).getText().toString();
    }

    /**
     * Waits up to 100 rounds of 50 ms for any snackbar. On timeout it returns without failing,
     * leaving the next assertion to catch the missing snackbar.
     */
    private static void awaitResult() throws Exception {
        for (int i = 0; i < 100 && Snackbar.getShown() == null; i++) {
            idle(50);
        }
    }

    /** Pairs the computer, listens to the service as the sync manager does and connects through the screen. */
    private void connect(String pairing) throws Exception {
        // The pairing argument names the computer; blePeripheralGetsTheCardsSignature passes "PC
        // ble" to pair it as a BLE peripheral.
        computer("pair " + pairing);
        computer("bluetooth on");
        open();
        BluetoothSyncManager manager = screen.deviceManager;
        // The listener is added before the tap so that the details reported for the connection
        // itself land in events.
        manager.bluetoothService.addListener(new com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceListener() {
            @Override
            public void serviceEvent(com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus status,
                                     BluetoothConnectionDetail detail, com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice device) {
                events.add(detail);
            }

            @Override
            public void scannedBLEPeripheral(BluetoothConnectionDetail detail, com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice device) {
            }

            @Override
            public void signalStrengthEvent(com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus status,
                                            BluetoothConnectionDetail detail, int strength) {
            }
        });
        tapDevice(true);
    }

    /**
     * The command must fail on the computer's side because the phone ended the session. When a
     * detail is given, the method waits up to 100 rounds of 50 ms for the listener to report it;
     * with null, only the failure itself is checked.
     */
    private void assertSessionEnds(String command, BluetoothConnectionDetail detail) throws Exception {
        try {
            computer(command);
            fail("the phone went on after " + command);
        } catch (ExecutionException expected) {
            for (int i = 0; i < 100 && detail != null && !events.contains(detail); i++) {
                idle(50);
            }
            assertTrue(events.toString(), detail == null || events.contains(detail));
        }
    }

    @Test
    public void screenConnectsTheComputerWhichSignsWithTheCardThenUnpairs() throws Exception {
        connect("LAPTOP");
        awaitResult();
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.current_identity)).getText().toString());
        assertEquals("Connected successfully", Snackbar.getShown().getText());
        assertEquals("Connected", deviceState());
        // The transcript must open with a presence check that finds no stored key, followed by a
        // session key exchange with code 2, and must end with the card's ATR.
        String session = computer("session");
        assertTrue(session, session.startsWith("presence -> key unknown\nsession key (code 2)")
                && session.endsWith("ATR 3BFF1300008131FE4580F9A0000003080000100053454E5429"));
        String signed = computer("sign 123456");
        // Signing must pass PIN verification and report a signature made by CN=Alice.
        assertTrue(signed, signed.contains("VERIFY PIN -> 9000") && signed.endsWith("CN=Alice verifies"));
        assertEquals("reset -> code 6", computer("reset"));

        // A second confirmed tap on the connected row disconnects, returning the row to Paired, so
        // a later APDU from the computer must end in failure.
        tapDevice(true);
        assertEquals("Paired", deviceState());
        assertSessionEnds("apdu 00A4040009A00000030800001000", null);
    }

    @Test
    public void autoReconnectAfterALostLinkReusesTheStoredKey() throws Exception {
        connect("LAPTOP");
        computer("session");
        // Closing the link from the computer's side drops the connection; the next session must
        // find the key stored by the first one and use code 3.
        computer("close");
        assertTrue(computer("session").startsWith("presence -> key known\nsession key (code 3)"));
        idle(500);
        int lost = events.indexOf(BluetoothConnectionDetail.DEVICE_OUT_OF_RANGE);
        // The listener must report the device going out of range, and later report an auto-connect
        // re-establishing the link.
        assertTrue(events.toString(), lost >= 0 && events.lastIndexOf(BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED) > lost);
        assertEquals("Connected", deviceState());
    }

    @Test
    public void badCommandIsAnsweredAndBadFramesEndTheSession() throws Exception {
        connect("LAPTOP");
        // An unknown command code gets an answer and the session goes on, while a frame the phone
        // rejects ends the session with a command error.
        assertEquals("code 42 -> code 9 ", computer("send 42"));
        assertSessionEnds("send 1 000100000000", BluetoothConnectionDetail.BLUETOOTH_COMMAND_ERROR);
    }

    @Test
    public void sessionKeyWithoutAStoredKeyEndsTheSession() throws Exception {
        connect("LAPTOP");
        // Asking for a session key when none is stored ends the session with the expired detail.
        assertSessionEnds("send 3", BluetoothConnectionDetail.BLUETOOTH_SESSION_EXPIRED);
    }

    @Test
    public void serviceAnswersBeforeAnyDeviceIsBound() throws Exception {
        // Without pairing no device is bound, yet the service still answers: the first call that
        // enables the signal monitor returns true and a repeat call returns false.
        computer("bluetooth on");
        open();
        BluetoothServiceInterface service = screen.deviceManager.bluetoothService;
        assertTrue(service.enableMonitorRSSI());
        assertFalse(service.enableMonitorRSSI());
        assertTrue(service.getBluetoothServiceFinder() instanceof BluetoothService.BleConnectionTask);
    }

    @Test
    public void aSessionStopsTheAutoConnectSignalMonitor() throws Exception {
        computer("pair LAPTOP");
        computer("bluetooth on");
        open();
        BluetoothServiceInterface service = screen.deviceManager.bluetoothService;
        // With a proximity entry auto-connect samples the signal; the host reports none.
        service.setRssiConnectionThreshold(service.getBondedDevices().get(0), -100);
        tapDevice(true);
        // Each round idles 100 ms of looper time and also sleeps 100 ms of real time, giving the
        // background connection work up to 300 rounds to show the snackbar.
        for (int i = 0; i < 300 && Snackbar.getShown() == null; i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertEquals("Connected successfully", Snackbar.getShown().getText());
        idle(500);
        // Counts live RssiMonitor threads across the whole JVM and expects exactly one after the
        // session has started.
        long monitors = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof BluetoothService.RssiMonitor && t.isAlive()).count();
        assertEquals(1, monitors);
    }

    @Test
    public void blePeripheralGetsTheCardsSignature() throws Exception {
        // Over a BLE pairing the same session start, signing and unknown-command answers must hold
        // as over RFCOMM.
        connect("PC ble");
        assertTrue(computer("session").startsWith("presence -> key unknown\nsession key (code 2)"));
        awaitResult();
        assertEquals("Connected successfully", Snackbar.getShown().getText());
        assertTrue(computer("sign 123456").endsWith("CN=Alice verifies"));
        assertEquals("code 42 -> code 9 ", computer("send 42"));
    }

    @Test
    public void refusedPermissionsAreNotAskedAgainOnEachResume() throws Exception {
        // With both permissions denied, setup requests them once. The denial result is delivered
        // while the screen is paused, and resuming must not issue a new request, so the last
        // request stays the very same object.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<PairedDevicesActivity> controller = Robolectric.buildActivity(PairedDevicesActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        controller.pause();
        controller.get().onRequestPermissionsResult(0, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        controller.resume();
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void serviceDeathWithNoScreenListeningLetsTheServiceGo() throws Exception {
        // Uses the sync manager without any screen; a simulated service disconnect must drop its
        // reference to the service.
        BluetoothSyncManager manager = new BluetoothSyncManager();
        manager.startBluetoothService();
        idle(100);
        assertNotNull(manager.bluetoothService);
        manager.serviceConnection.onServiceDisconnected(null);
        assertNull(manager.bluetoothService);
    }

    @Test
    public void bluetoothOffOffersTheSystemSettings() throws Exception {
        // Without the computer's bluetooth on command, the screen finds Bluetooth off and shows a
        // dialog. The dialog's positive button is expected to start the system Bluetooth settings,
        // which the application shadow records.
        open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.bluetooth_off_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}

/*
 * Runs the phone side of a Bluetooth LE link to a reader. It scans for peripherals that advertise
 * a given service, connects over GATT, and relays card commands from the reader to a software
 * credential. connect() starts the GATT connection and a 30-second timer, then blocks until
 * notifyListeners wakes it with a connected or disconnected result. The GATT callbacks drive the
 * handshake in order: connect, MTU request, service discovery, subscription to the open
 * characteristic, the phone name written back, then session setup and subscription to the auth
 * characteristic. Reassembled auth messages go through processCommand, and each reply is split
 * into MTU-sized pieces that are written one per write-completion callback. All mutable state
 * lives on the single instance and is shared by binder callbacks and main-looper runnables.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtMessage;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexUtils;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.ProtocolException;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.SessionCrypto;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.util.DerReader;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Single process-wide object reached through getInstance; the Context from the first call is kept
 * for system services and connectGatt for the life of the process.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BluetoothLEService {

    /**
     * Created on the first getInstance call; later calls return it and ignore the Context they
     * pass.
     */
    private static BluetoothLEService instance = null;

    private static final String logTag = "BluetoothLEService";

    /**
     * Compared with a characteristic's UUID in subscribeCharacteristic to choose the auth
     * descriptor path. onServicesDiscovered picks characteristics by GattUuids names instead, so
     * these values must match those names for the descriptor write to happen.
     */
    private static final UUID authUuid = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    /**
     * Matched in subscribeCharacteristic to choose the open-characteristic descriptor path.
     */
    private static final UUID openUuid = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    /**
     * Set by startScan and cleared by stopScan; a startScan call while it is true is treated as a
     * stop request.
     */
    private boolean mScanning;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The active connection. connectDevice sets it on the main looper and closeGatt nulls it; most
     * callbacks and helpers read this field rather than the gatt passed to them.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Found during service discovery; incoming indications are routed by comparing their UUID with
     * this one and with openCharacteristic.
     */
    private BluetoothGattCharacteristic authCharacteristic;
    private BluetoothGattCharacteristic openCharacteristic;
    /**
     * Peripherals reported during the current scan, used to report each device once; initialize,
     * startScan and stopScan replace it with an empty list.
     */
    private List<NamedBluetoothDevice> mScannedPeripherals;
    private Handler mHandler;
    private BluetoothManager mBluetoothManager;
    /**
     * Set by connect; card commands (code 5) are passed to its transceive and reset commands (code
     * 6) to its reset.
     */
    private JavaScriptCardChannel softwareCredential;
    /**
     * Partial wake lock made in initialize and held only while a card command is being
     * transceived.
     */
    private PowerManager.WakeLock wakeLock;

    private Context ctx = null;

    /**
     * Private so instances only come from getInstance.
     */
    private BluetoothLEService(Context context) {
        ctx = context;
    }

    /**
     * Non-null only while a connection attempt is pending. onConnectionStateChange uses this to
     * decide whether a disconnect is reported directly or through the timer's failure path.
     */
    private CountDownTimer connectionTimer;
    /**
     * Chooses between the auto-connect and plain variants of the details in getConnectionDetail.
     */
    private boolean isAutoConnect;
    /**
     * Result that connect() waits for. initialize clears it and createStatusDetail sets it on
     * every status notification.
     */
    private BleStatusDetail bleStatusDetail;
    /**
     * Listeners only ever get added; every status and peripheral event goes to all of them in
     * insertion order.
     */
    private List<BluetoothLEListener> bluetoothServiceListenerList = new ArrayList<>();
    /**
     * True once APDU_PROCESS_STARTED has been sent for the current burst of commands;
     * processCommand clears it after a 2000 ms gap.
     */
    private boolean animationStarted = false;
    private ScanCallback scanCallback;
    /**
     * Connections keyed by device address. disconnect acts only on addresses found here, and
     * connectDevice adds each new gatt.
     */
    private Map<String, BluetoothGatt> mBluetoothGatts = new HashMap<>();

    /**
     * Status of the connection, not the state of the BT device.
     */
    public static enum ConnectionStatus {
        CONNECTED,
        DISCONNECTED,
        INITIALIZED
    }

    /**
     * Gap in milliseconds after which processCommand treats a command burst as finished.
     */
    private final long MAX_COMPLETION_TIME = 2000;
    /**
     * Sentinel meaning no burst is running. Any current time minus this value is a large negative
     * number with no overflow, so the elapsed-time test in processCommand fails until a real
     * timestamp is stored.
     */
    private long lastAnimationRequestedTime = Long.MAX_VALUE - MAX_COMPLETION_TIME;

    /**
     * Bytes per written piece. It starts at 20 and onMtuChanged replaces it with the MTU minus 3
     * on success. It is static, so the value carries over to later connections.
     */
    private static Integer defaultPieceSize = 20;
    /**
     * Two-byte status word sent back in place of a card response when transceive throws.
     */
    private final byte[] SW_EXCEPTION_OCCURRED = new byte[] {
            (byte) 0x64, (byte) 0x24
    };

    /**
     * Counts reconnects after a status 133 disconnect. Values 0 and 1 allow a retry; any other
     * outcome resets it to 0.
     */
    private int failedAttempt = 0;
    /**
     * Total byte count, prefix included, of the auth message being reassembled.
     */
    private int bluetoothCommandLength;
    /**
     * Bytes of that message collected so far; the message is complete when this equals
     * bluetoothCommandLength.
     */
    private int bluetoothCommandOffset;
    /**
     * Null between messages; a null value tells onCharacteristicChanged that the next chunk starts
     * a new message and carries its length prefix.
     */
    private ArrayList<Byte> bluetoothCommand;
    /**
     * Outgoing piece queue shared by writePieces and onCharacteristicWrite. iteration is the index
     * of the next piece to send, and pieces holds the chunks.
     */
    private Integer pieceCount = 0;
    private int iteration = 0;
    private byte[][] pieces = null;
    /**
     * Crypto session that initSession rebuilds each time the open-characteristic write completes.
     */
    private SessionCrypto btSession = null;
    /**
     * Cleared by initSession and set by the presence command (code 1). While true, card data is
     * decrypted on the way in and replies are encrypted on the way out.
     */
    private boolean isAPDUsEncrypted = false;
    /**
     * True while a piece series is in flight; processCommand then delays its reply by 100 ms.
     */
    private boolean isSending = false;
    /**
     * Set to INITIALIZED by initialize, to CONNECTED by onConnected and to DISCONNECTED on link
     * loss; gates the APDU animation events.
     */
    private ConnectionStatus connectionStatus;
    /**
     * Stored reader-key options, loaded from DataStore in initSession and updated by the
     * key-exchange command.
     */
    private EntBTSessionOptions m_btSessionOptions;

    /**
     * Receives every GATT event for connections made by connectDevice and advances the handshake
     * from one stage to the next.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            // Android calls this on a binder thread, so the fields it touches are also changed by
            // runnables on the main looper.
            SdkLog.logInfo(logTag, "onConnectionStateChange:" + gatt.getDevice().getName() + "status:" + status + " newState:" + newState);

            BluetoothDevice realServer = gatt.getDevice();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                SdkLog.logInfo(logTag, realServer.getName() + ":STATE_CONNECTED");
                // Starts the chain MTU request, then onMtuChanged, then discoverServices, then
                // onServicesDiscovered.
                configureGatt();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                SdkLog.logInfo(logTag, realServer.getName() + "Refresh Device cache on disconnect");
                // Calls the hidden refresh method through reflection to drop cached services
                // before a later reconnect.
                refreshGatt(gatt);
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                SdkLog.logInfo(logTag, realServer.getName() + ":STATE_DISCONNECTED;Status:" + status);
                SdkLog.logInfo(logTag, "Attempts Remaining :" + (2 - failedAttempt));
                // Reconnects only on status 133, at most twice. failedAttempt goes 0 to 1 to 2,
                // and a third such disconnect falls to the else branch and is reported.
                if (status == 133 && failedAttempt < 2) {
                    failedAttempt++;
                    SdkLog.logInfo(logTag, "Retry Attempt:" + failedAttempt);
                    try {
                        // The old gatt is closed and mBluetoothGatt nulled before connectDevice
                        // posts a new connectGatt and stores its result.
                        closeGatt();
                        connectDevice(realServer);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                } else {
                    failedAttempt = 0;
                    SdkLog.logInfo(logTag, "Retry attempts initialized again:" + failedAttempt);
                    // checking the connectiontimer for intermediate disconnect
                    if (connectionTimer == null) {
                        // With no pending timer, the link had been established (or the timer
                        // already fired), so the loss is reported here. With a pending timer,
                        // cancelConnectionTimer below reports it through onConnectionFailed
                        // instead.
                        NamedBluetoothDevice disconnectedDevice = new NamedBluetoothDevice(realServer, realServer.getName(),
                                realServer.getAddress(), realServer.getType());
                        // Status 0 maps to DEVICE_CONNECTION_LOST; any other code maps to
                        // DEVICE_OUT_OF_RANGE or DEVICE_NOT_REACHABLE. A DISCONNECTED status also
                        // wakes a caller blocked in connect().
                        notifyListeners(BluetoothConnectionStatus.DISCONNECTED,
                                getConnectionDetail(BluetoothConnectionStatus.DISCONNECTED, status), disconnectedDevice, status);
                        closeGatt();
                    }
                    // Set before the timer is cancelled, so the state already reads DISCONNECTED
                    // when onConnectionFailed notifies listeners.
                    connectionStatus = ConnectionStatus.DISCONNECTED;
                    // if there is any timeout based on this disconnect cancel the timer
                    cancelConnectionTimer(true, realServer);
                }
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            SdkLog.logInfo(logTag, "On services discovered..");

            // A failed discovery leaves both characteristics unset and the link open; the
            // connection timer still runs if one is pending.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                SdkLog.logError(logTag, "onServicesDiscovered failed: gatt is null");
                return;
            }

            // Stays empty unless the reader service is found, which sends control to the
            // no-service branch.
            List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
            if (getServices() != null) {
                for (final BluetoothGattService service : getServices()) {
                    // Compares the service UUID as a case-insensitive string against the
                    // configured reader service.
                    if (service.getUuid().toString().equalsIgnoreCase(GattUuids.serviceUuid)) {
                        SdkLog.logInfo(logTag, "Discovered Entrust BT reader Service");
                        characteristics = service.getCharacteristics();
                        break;
                    }
                }
                if (!characteristics.isEmpty()) {
                    for (final BluetoothGattCharacteristic characteristic : characteristics) {
                        // Roles come from GattUuids.nameOf, whose "none" default keeps unknown
                        // UUIDs from matching either role.
                        if (GattUuids.nameOf(characteristic.getUuid().toString(), "none")
                                .equals("BT_SERVICE_AUTH_CHARACTERISTIC_UUID")) {
                            authCharacteristic = characteristic;
                        }
                        if (GattUuids.nameOf(characteristic.getUuid().toString(), "none")
                                .equals("BT_SERVICE_OPEN_CHARACTERISTIC_UUID")) {
                            openCharacteristic = characteristic;
                        }
                    }
                    // Both characteristics are needed. Only the open one is subscribed now; the
                    // auth one is subscribed after the phone name write on the open characteristic
                    // completes.
                    if (authCharacteristic != null && openCharacteristic != null) {
                        SdkLog.logInfo(logTag, "Subscribing to unauthenticated characteristic.");
                        subscribeCharacteristic(openCharacteristic, true);
                    } else {
                        SdkLog.logError(logTag, "Connected to device without Entrust characteristics.  Disconnecting.");
                        // Disconnects by address, which only takes effect if the address is in
                        // mBluetoothGatts.
                        disconnect(gatt.getDevice().getAddress());
                    }
                } else {
                    SdkLog.logError(logTag, "Connected to device without Entrust service.  Disconnecting.");
                    disconnect(gatt.getDevice().getAddress());
                }
            } else {
                SdkLog.logError(logTag, "onServicesDiscovered failed: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            SdkLog.logInfo(logTag, "onCharacteristicRead:" + characteristic.getUuid() + " status:" + status);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            // The device is taken from the stored connection, not from the gatt argument, to label
            // the command source.
            BluetoothDevice device = BluetoothLEService.this.mBluetoothGatt.getDevice();
            NamedBluetoothDevice namedBluetoothDevice = new NamedBluetoothDevice(
                    device, device.getName(), device.getAddress(), device.getType());
            // Empty or missing indications are ignored before either characteristic is checked.
            if (characteristic.getValue() == null || characteristic.getValue().length == 0) {
                return;
            }

            // Any indication on the open characteristic with a non-zero length prefix makes the
            // phone send its name; the rest of the payload is not read.
            if (characteristic.getUuid().equals(openCharacteristic.getUuid())) {
                SdkLog.logInfo(logTag, "Process open characteristic value..");
                byte[] readData = characteristic.getValue();
                if (readData != null && readData.length > 0) {
                    // Big-endian 16-bit length from the first two bytes; for example 0x00, 0x05
                    // gives 5.
                    int len = ((readData[0] << 8) & 0xFF00) + (readData[1] & 0xFF);
                    if (len > 0) {
                        String phoneName = BluetoothAdapter.getDefaultAdapter().getName();
                        SdkLog.logInfo(logTag, "Send device name:" + phoneName);
                        byte[] buffer = phoneName.getBytes(StandardCharsets.UTF_8);
                        // Wraps the adapter's UTF-8 name in a client-mode message with code 100.
                        BtMessage deviceNameMessage = new BtMessage(BtMessage.clientMode, 100, buffer);
                        // Sent without delay. When its last piece completes, onCharacteristicWrite
                        // sees the open characteristic and runs initSession and the auth
                        // subscription.
                        writePieces(deviceNameMessage.toBytes(), characteristic, gatt, 0);
                    }
                }
            }

            // Auth indications carry length-prefixed messages that may span several indications
            // and are joined here.
            if (characteristic.getUuid().equals(authCharacteristic.getUuid())) {
                SdkLog.logInfo(logTag, "on auth characteristic changed");
                byte[] readData = characteristic.getValue();
                if (bluetoothCommand == null) {
                    // The first chunk sets the total as the prefix value plus the 2 prefix bytes.
                    // For example 0x01, 0x02 gives 258 + 2 = 260 bytes, which is 13 indications of
                    // 20 bytes.
                    bluetoothCommandLength = (((readData[0] & 0xff) << 8) + (readData[1] & 0xff)) + 2;
                    bluetoothCommand = new ArrayList<>();
                    bluetoothCommandOffset = 0;
                }
                // Clamps to the bytes still expected, so anything past the declared length in the
                // final chunk is dropped.
                int chunkLength = Math.min(bluetoothCommandLength - bluetoothCommandOffset, characteristic.getValue().length);
                for (int j = 0; j < chunkLength; j++) {
                    bluetoothCommand.add(characteristic.getValue()[j]);
                }
                bluetoothCommandOffset += chunkLength;
                // The processed message still includes its 2-byte prefix.
                if (bluetoothCommandOffset == bluetoothCommandLength) {
                    byte[] bluetoothCommandByte = new byte[bluetoothCommandLength];
                    for (int j = 0; j < bluetoothCommandLength; j++) {
                        bluetoothCommandByte[j] = bluetoothCommand.get(j);
                    }
                    processCommand(bluetoothCommandByte, bluetoothCommandLength, namedBluetoothDevice);
                    // Resetting to null makes the next indication start a new message.
                    bluetoothCommand = null;
                }
            }
        }

        /**
         * Processes a command received on the auth characteristic.
         *
         * @param commandData The command data.
         * @param length      The command length.
         * @param device      The device this message was from.
         */
        public void processCommand(byte[] commandData, int length, NamedBluetoothDevice device) {
            // Runs on the GATT callback thread. It builds one reply per command and writes it on
            // the auth characteristic; protocol or key errors disconnect instead.
            BtMessage response = null;

            // Only logs; parsing continues with the short buffer.
            if (commandData.length < 4) {
                SdkLog.logError(logTag, "command is too short!!!");
            }
            BtMessage message = new BtMessage(BtMessage.incomingIsRequest, commandData);
            int code = message.getCode();
            // 100 ms when an earlier piece series is still being written, giving that series time
            // to finish before writePieces resets the shared piece queue.
            int delay = isSending ? 100 : 0;
            try {
                switch (code) {
                    // Presence: replies with a hash of the stored reader key when one is saved,
                    // otherwise with the session's own key hash. Encryption of later card traffic
                    // is switched on here.
                    case 1:
                        SdkLog.logInfo(logTag, "CmdPresence " + bytesToHex(message.getHeader()));

                        byte[] publicKeyBytes = null;
                        if (m_btSessionOptions != null) {
                            String publicKeyHexString = m_btSessionOptions.getBLEPublicKey();
                            if (publicKeyHexString != null) {
                                publicKeyBytes = HexUtils.fromHexString(publicKeyHexString);
                            }
                        }

                        if (null == publicKeyBytes) {
                            response = message.respondToKeyHash(btSession.getPublicKeyHash());
                        } else {
                            response = message.respondToKeyHash(btSession.hashWithSha1(publicKeyBytes));
                        }
                        isAPDUsEncrypted = true;
                        break;
                    // Key exchange: the reader sends a DER public key whose first integer is used
                    // as the modulus. Both the modulus and the full key are stored as hex for the
                    // next initSession, and the session key is sealed with that modulus.
                    case 2:
                        SdkLog.logInfo(logTag, "CmdReqSessKeyWithPubKey " + bytesToHex(message.getHeader()));
                        // Only the first of commands 2, 3 or 4 marks the link connected and wakes
                        // connect(); onConnected ignores later calls.
                        onConnected(device);
                        byte[] publicKey = message.getModulus(false);
                        byte[] modulus = parsePublicKey(publicKey);
                        String publicKeyModulus = HexUtils.toHexString(modulus);
                        if (m_btSessionOptions != null) {
                            m_btSessionOptions.setBLEPublicKeyModulus(publicKeyModulus);
                            m_btSessionOptions.setBLEPublicKey(HexUtils.toHexString(publicKey));
                        } else {
                            SdkLog.logError(logTag, "Not storing public key: options null.");
                        }
                        response = new BtMessage(BtMessage.clientMode, 2,
                                btSession.sealSessionKey(modulus));
                        break;
                    // Key exchange without a reader key: the session key is sealed with no
                    // modulus.
                    case 3:
                        SdkLog.logInfo(logTag, "CmdReqSessKeyNoPubKey " + bytesToHex(message.getHeader()));
                        onConnected(device);
                        response = new BtMessage(BtMessage.clientMode, 3,
                                btSession.sealSessionKey(null));
                        break;
                    // Replies with a fixed byte sequence through buildCommand, so it is encrypted
                    // once presence has set the flag.
                    case 4:
                        SdkLog.logInfo(logTag, "CmdRequestATR " + bytesToHex(message.getHeader()));
                        onConnected(device);
                        response = buildCommand(4, hexToBytes("3BFF1300008131FE4580F9A0000003080000100053454E5429"));
                        break;
                    // Card command: the body is decrypted if needed, passed to the credential, and
                    // the reply is re-encrypted by buildCommand.
                    case 5:
                        SdkLog.logInfo(logTag, "CmdSendData " + bytesToHex(message.getHeader()));
                        byte[] txData = message.getBody();
                        byte[] decrypted = decryptApdu(txData);
                        // Held for at most 300000 ms and released in finally, whether transceive
                        // returns or throws.
                        wakeLock.acquire((60 * 5) * 1000L /*5 minutes*/);
                        SdkLog.logInfo(logTag, "Request data received:" + decrypted.length + " bytes");
                        SdkLog.logInfo(logTag, "C-APDU (" + decrypted.length + ") " + bytesToHex(HexUtils.copyFirstFiveBytes(decrypted)));
                        byte[] output = null;
                        try {
                            if (softwareCredential != null) {
                                output = softwareCredential.transceive(decrypted);
                                SdkLog.logInfo(logTag, "R-APDU (" + output.length + ") " + bytesToHex(HexUtils.lastTwoBytes(output)));
                            } else {
                                SdkLog.logError(logTag, "SC is null");
                            }
                        } catch (Exception e) {
                            SdkLog.logInfo(logTag, "Bluetooth Service: Transceive Exception = " + e.toString());
                            // Any transceive exception becomes the fixed two-byte status word, so
                            // the reader still gets a reply.
                            output = SW_EXCEPTION_OCCURRED;
                            SdkLog.logError(logTag, "R-APDU (exception) " + bytesToHex(HexUtils.lastTwoBytes(output)));
                        } finally {
                            wakeLock.release();
                        }
                        response = buildCommand(5, output);
                        break;
                    // Reset: forwards to the credential if present and answers with an empty
                    // code-6 message, which is not passed through buildCommand.
                    case 6:
                        SdkLog.logInfo(logTag, "CmdReset " + bytesToHex(message.getHeader()));
                        if (softwareCredential != null) {
                            softwareCredential.reset();
                        }
                        response = new BtMessage(BtMessage.clientMode, 6, null);
                        break;
                    // Unknown codes get an empty code-9 reply rather than a disconnect.
                    default:
                        SdkLog.logError(logTag, "Bad command: " + bytesToHex(message.getHeader()));
                        response = new BtMessage(BtMessage.clientMode, 9, null);
                        break;
                }
                // All replies go out on the auth characteristic of the current connection, delayed
                // by 100 ms if a send was still in progress.
                writePieces(response.toBytes(), authCharacteristic, mBluetoothGatt, delay);
            } catch (ProtocolException e) {
                SdkLog.logError(logTag, "Bluetooth LE Service: Session Exception: " + e.getMessage());
                disconnect(mBluetoothGatt.getDevice().getAddress());
            } catch (IdentityGuardSCException e) {
                SdkLog.logError(logTag, "Bluetooth LE Service: Failed to parse RSA public key from driver: " + e.getMessage());
                disconnect(mBluetoothGatt.getDevice().getAddress());
            }

            // The first ATR, card or reset command while connected sends APDU_PROCESS_STARTED once
            // and records the time.
            if ((code == 0x05 || code == 0x04 || code == 0x06)
                    && !animationStarted && connectionStatus == ConnectionStatus.CONNECTED) {
                SdkLog.logInfo(logTag, "APDU animation start");
                animationStarted = true;
                notifyListeners(
                        BluetoothConnectionStatus.CONNECTED,
                        BluetoothConnectionDetail.APDU_PROCESS_STARTED, device, 0);
                lastAnimationRequestedTime = System.currentTimeMillis();
            } else {
                // In the else branch, a command arriving more than 2000 ms after the recorded time
                // clears the flag. For example, a stamp at 10000 and a command at 12500 give 2500,
                // so the next qualifying command announces a new burst. The reset happens on a
                // command, not on a timer.
                long currentTime = System.currentTimeMillis();
                long timeSinceLastAnimationRequest =
                        currentTime - lastAnimationRequestedTime;
                if (timeSinceLastAnimationRequest > MAX_COMPLETION_TIME &&
                        connectionStatus == ConnectionStatus.CONNECTED) {
                    animationStarted = false;
                    lastAnimationRequestedTime = Long.MAX_VALUE - MAX_COMPLETION_TIME;
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // Only logs. An authentication failure is told apart by bond state, and nothing is
        // retried.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            SdkLog.logInfo(logTag, "onDescriptorWrite:" + descriptor.getUuid() + " status:" + status);
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                    SdkLog.logInfo(logTag, "Bond State None");
                } else {
                    SdkLog.logError(logTag, "The phone is trying to read from paired " + "device without encryption. Android Bug?");
                }
            }
        }

        // Runs once per connection, after configureGatt's MTU request.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            SdkLog.logInfo(logTag, "onMtuChanged call,mtu changed to:" + mtu);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The 3 bytes are the ATT write header. For example MTU 512 gives 509-byte pieces,
                // so a 600-byte reply needs 2 writes instead of 30 at 20 bytes.
                defaultPieceSize = mtu - 3; // reducing header 3 bytes
            }
            SdkLog.logInfo(logTag, "Discovering services..");
            // Discovery starts whether or not the MTU change succeeded; on failure the previous
            // piece size stays.
            mBluetoothGatt.discoverServices();
        }

        // Each completed write posts the next piece to the main looper, so a series advances one
        // write per callback. The write status is logged only and does not change what is sent
        // next.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic, int status) {

            SdkLog.logInfo(logTag, "onCharacteristicWrite:" + characteristic.getUuid());

            String statusMessage = status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failure";
            String writeStatus = "Write operation on "
                    + characteristic.getUuid().toString() + " : " + statusMessage;
            SdkLog.logInfo(logTag, "Write status: " + status + " : " + writeStatus);

            Handler handler = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    // For example, 45 bytes at 20 per piece gives 3 pieces. writePieces sends
                    // index 0, two callbacks send 1 and 2, and the fourth callback sees iteration
                    // 3 >= 3 and clears isSending.
                    if (iteration >= pieceCount) {
                        isSending = false;
                    }
                    if (iteration < pieceCount) {
                        characteristic.setValue(pieces[iteration]);
                        characteristic.setWriteType(getWriteType(characteristic));
                        SdkLog.logInfo(logTag, "Write characteristic value:" + iteration);
                        iteration++;
                        isSending = true;
                        gatt.writeCharacteristic(characteristic);
                    } else {
                        // Only the end of the open-characteristic series moves the handshake on;
                        // auth replies end here with nothing further.
                        if (characteristic.equals(openCharacteristic)) {

                            BluetoothDevice device = BluetoothLEService.this.mBluetoothGatt
                                    .getDevice();

                            // The session must exist before the auth subscription, since the
                            // reader's first auth commands use btSession.
                            initSession();

                            SdkLog.logInfo(logTag, "Subscribe to auth characteristic:" + authCharacteristic);
                            subscribeCharacteristic(authCharacteristic, true);
                        }
                    }
                }
            };
            // Moves the next write off the binder thread onto the main looper.
            handler.postDelayed(r, 0);
        }
    };

    /**
     * Returns the shared instance and creates it on first use without locking.
     */
    public static BluetoothLEService getInstance(Context ctx) {
        if (instance == null) instance = new BluetoothLEService(ctx);
        return instance;
    }

    /**
     * Encrypts the payload with the session key once presence has enabled encryption; otherwise
     * the payload goes out as given.
     */
    private BtMessage buildCommand(int cmd, byte[] payload) throws ProtocolException {
        byte[] finalBytes = payload;
        if (isAPDUsEncrypted) {
            finalBytes = btSession.aesEncrypt(payload);
        }
        return new BtMessage(BtMessage.clientMode, cmd, finalBytes);
    }

    /**
     * Uses write-without-response when the characteristic allows it, else an acknowledged write.
     */
    private int getWriteType(BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
            return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    }

    /**
     * Splits data into defaultPieceSize chunks, writes the first one, and leaves the rest to
     * onCharacteristicWrite. pieceCount, pieces and iteration are shared fields, so a new call
     * replaces any series still pending.
     */
    private void writePieces(final byte[] data, final BluetoothGattCharacteristic characteristic, final BluetoothGatt bluetoothGatt, int delay) {
        if (delay != 0) {
            SdkLog.logInfo(logTag, "Send in progress when changed received.This is bad!! Delayed Write..");
        }
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Rounds up. For example 45 / 20 = 2.25 gives 3 pieces.
                    pieceCount = (int) Math.ceil((double) data.length / defaultPieceSize);
                    // Each row is replaced by copyOfRange below, so only the last piece is
                    // shorter; 45 bytes gives 20, 20 and 5.
                    pieces = new byte[pieceCount][defaultPieceSize];
                    iteration = 0;
                    int begin = 0;
                    int end;
                    for (int i = 0; i < pieces.length; i++) {
                        end = begin + defaultPieceSize;
                        // Clamps the final piece to the end of data.
                        end = end > data.length ? data.length : end;
                        pieces[i] = Arrays.copyOfRange(data, begin, end);
                        begin += defaultPieceSize;
                    }

                    characteristic.setValue(pieces[iteration]);
                    characteristic.setWriteType(BluetoothLEService.this.getWriteType(characteristic));
                    SdkLog.logInfo(logTag, "Write first characteristic value");
                    iteration++;
                    isSending = true;
                    bluetoothGatt.writeCharacteristic(characteristic);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        // Posts to the main looper after delay ms, which is 0 or 100 from processCommand.
        handler.postDelayed(r, delay);
    }

    /**
     * Reads two hex characters per byte, high nibble first; for example "A5" becomes 0xA5.
     */
    private byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Reverses the reader's encryption only after presence has set the flag; before that, data
     * passes through unchanged.
     */
    private byte[] decryptApdu(byte[] data) throws ProtocolException {
        if (isAPDUsEncrypted) {
            return btSession.decrypt(data);
        } else {
            return data;
        }
    }

    /**
     * The DER key holds two integers and the first is taken as the modulus. BigInteger.toByteArray
     * is two's-complement, so a 2048-bit modulus with its top bit set comes back as 257 bytes with
     * a leading zero.
     */
    private byte[] parsePublicKey(byte[] publicKey) throws IdentityGuardSCException {
        DerReader reader = new DerReader(publicKey);
        BigInteger[] keyPair = reader.readIntegerPair();
        BigInteger n = keyPair[0];
        return n.toByteArray();
    }

    /**
     * Posts connectGatt to the main looper with autoConnect false and stores the new gatt both as
     * the current connection and in the address map.
     */
    private void connectDevice(final BluetoothDevice device) {

        SdkLog.logInfo(logTag, "Connecting " + softwareCredential + " via LE to peripheral:" + device.getAddress());

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // we want to try to connect to the device
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23, TRANSPORT_LE forces an LE link on dual-mode devices.
                    mBluetoothGatt = device.connectGatt(ctx, false, mGattCallback,
                            BluetoothDevice.TRANSPORT_LE);
                } else {
                    mBluetoothGatt = device.connectGatt(ctx, false, mGattCallback);
                }
                mBluetoothGatts.put(device.getAddress(), mBluetoothGatt);
                // Clears the cached service list of the new connection before discovery runs.
                refreshGatt(mBluetoothGatt);
            }
        };
        handler.postDelayed(r, 0);
    }

    /**
     * Acts only on addresses in mBluetoothGatts. It turns off local notifications for both
     * characteristics, cancels any timer without a failure report and asks the gatt to disconnect;
     * the loss is reported later by onConnectionStateChange.
     */
    public void disconnect(final String address) {
        SdkLog.logInfo(logTag, "BLE Disconnect in progress..");
        if (mBluetoothGatts == null || !mBluetoothGatts.containsKey(address)) {
            return;
        }

        if (openCharacteristic != null && authCharacteristic != null) {
            subscribeCharacteristic(openCharacteristic, false);
            subscribeCharacteristic(authCharacteristic, false);
        }

        BluetoothGatt proxy = mBluetoothGatts.get(address);
        if (proxy != null) {
            SdkLog.logInfo(logTag, "Stopping timer if any..");
            cancelConnectionTimer(false, proxy.getDevice());
            SdkLog.logInfo(logTag, "BLE Disconnected");
            proxy.disconnect();
        } else {
            SdkLog.logInfo(logTag, "Disconnect may not be complete.Gatt turned out null");
        }
        // Removing the entry makes a second disconnect for the same address return at once.
        mBluetoothGatts.remove(address);
    }

    /**
     * Sets the local notification flag. When enabling, it also writes the indication value to the
     * characteristic's descriptor on the main looper; disabling touches only the local flag.
     */
    private void subscribeCharacteristic(final BluetoothGattCharacteristic characteristic,
                                         boolean enable) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            SdkLog.logInfo(logTag, "BluetoothAdapter not initialized");
            return;
        }

        boolean status = mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        SdkLog.logInfo(logTag, "Subscribed: " + enable + " for " + characteristic.getUuid() + " returned: " + status);

        if (enable) {
            if (openUuid.equals(characteristic.getUuid())) {
                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(UUID.fromString(GattUuids.descriptorUuid));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        boolean writeStatus = mBluetoothGatt.writeDescriptor(descriptor);
                        SdkLog.logInfo(logTag, "Open characteristic Descriptor write result:" + writeStatus);
                    }
                };
                handler.postDelayed(r, 0);
            } else if (authUuid.equals(characteristic.getUuid())) {
                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(UUID.fromString(GattUuids.descriptorUuid));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        boolean writeStatus = mBluetoothGatt.writeDescriptor(descriptor);
                        SdkLog.logInfo(logTag, "Auth characteristic Descriptor write result:" + writeStatus);
                        // For a device not in the bonded set, the auth characteristic is also read
                        // right after its descriptor write.
                        if (!mBluetoothAdapter.getBondedDevices().contains(mBluetoothGatt.getDevice())) {
                            readCharacteristic(characteristic);
                        }
                    }
                };
                handler.postDelayed(r, 0);
            }
        }
    }

    /**
     * Reads through the current connection; does nothing when the adapter or connection is unset.
     */
    private void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Two uppercase hex characters per byte; for example 0x0A becomes "0A", with the v < 16 branch
     * adding the leading zero.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            if (v < 16) {
                hexChars[j * 2] = '0';
                hexChars[j * 2 + 1] = Character.forDigit(v, 16);
            } else {
                hexChars[j * 2] = Character.forDigit(v >>> 4, 16);
                hexChars[j * 2 + 1] = Character.forDigit(v & 0x0F, 16);
            }
        }
        return new String(hexChars).toUpperCase();
    }

    /**
     * Notify event to wake up any waiting thread. See
     * connect()
     */
    private void notifyWaitingThread(BluetoothConnectionStatus status,
                                     BluetoothConnectionDetail bluetoothConnectionDetail, int btGattCode, NamedBluetoothDevice device) {
        createStatusDetail(status, bluetoothConnectionDetail, btGattCode, device);
        synchronized (this) {
            notify();
        }
    }

    /**
     * Duplicates are detected through NamedBluetoothDevice's contains check, and each new device
     * is reported once as BLE_PERIPHERAL_SCANNED.
     */
    private void addScannedPeripheral(BluetoothDevice device) {
        NamedBluetoothDevice namedBluetoothDevice = new NamedBluetoothDevice(
                device, device.getName(), device.getAddress(), device.getType());
        if (!mScannedPeripherals.contains(namedBluetoothDevice)) {
            mScannedPeripherals.add(namedBluetoothDevice);
            notifyListeners(namedBluetoothDevice, BluetoothConnectionDetail.BLE_PERIPHERAL_SCANNED);
        }
    }

    /**
     * CreateStatusDetail
     *
     * @return BleStatusDetail
     */
    private BleStatusDetail createStatusDetail(final BluetoothConnectionStatus status,
                                               final BluetoothConnectionDetail detail, int btGattCode, final NamedBluetoothDevice device) {
        bleStatusDetail = new BleStatusDetail.Builder()
                .withStatus(status)
                .withDetail(detail)
                .withDevice(device)
                .withStatusCode(btGattCode)
                .build();
        return bleStatusDetail;
    }

    /**
     * NotifyListeners Deliver event to all latest registered watchers for
     * activity on the service.
     */
    private void notifyListeners(final BluetoothConnectionStatus status,
                                 final BluetoothConnectionDetail detail, final NamedBluetoothDevice device, int btGattCode) {
        // Wake the waiting thread on disconnect or established connection
        if (status == BluetoothConnectionStatus.DISCONNECTED ||
                detail == BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED ||
                detail == BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED) {
            SdkLog.logInfo(logTag, "Notify waiting thread with status:" + status + " and detail:" + detail);
            notifyWaitingThread(status, detail, btGattCode, device);
        }

        if (bluetoothServiceListenerList == null
                || bluetoothServiceListenerList.size() == 0) {
            SdkLog.logInfo(logTag, "No listeners found,exiting notification..");
            return;
        }

        for (BluetoothLEListener listener : bluetoothServiceListenerList) {
            // A fresh status detail is built per listener, each call overwriting bleStatusDetail.
            listener.onConnectionStatusChanged(createStatusDetail(status, detail, btGattCode, device));
        }
    }

    /**
     * NotifyListeners used to deliver event to all latest registered watchers for activity on the service.
     *
     * @param detail the detail
     * @param device the device
     */
    private void notifyListeners(final NamedBluetoothDevice device,
                                 final BluetoothConnectionDetail detail) {

        if (bluetoothServiceListenerList == null
                || bluetoothServiceListenerList.size() == 0) {
            SdkLog.logInfo(logTag, "No listeners found,exiting notification..");
            return;
        }

        for (BluetoothLEListener listener : bluetoothServiceListenerList) {
            listener.onPeripheralEvent(detail, device);
        }
    }

    /**
     * True only when the BLUETOOTH_SERVICE manager exists, has an adapter, and the package manager
     * reports the LE feature.
     */
    public boolean isBluetoothLeSupported() {
        // Use this check to determine whether BLE is supported on the device.
        BluetoothManager bluetoothManager = (BluetoothManager) ctx
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        return bluetoothManager.getAdapter() != null
                && ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Disconnects and closes the current gatt and nulls the field. The same object may still sit
     * in mBluetoothGatts until disconnect removes it.
     */
    public void closeGatt() {
        if (this.mBluetoothGatt == null) {
            return;
        }
        SdkLog.logInfo(logTag, "Gatt closed");
        this.mBluetoothGatt.disconnect();
        if (this.mBluetoothGatt != null)
            this.mBluetoothGatt.close();
        this.mBluetoothGatt = null;
    }

    /**
     * Any reflection error, such as the method being absent, is only logged.
     */
    private void refreshGatt(BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(gatt);
            }
        } catch (Exception localException) {
            SdkLog.logError(logTag, "An exception occured while refreshing device");
        }
    }

    /**
     * Asks for a 512-byte MTU, whose result arrives in onMtuChanged and starts discovery, and
     * raises the connection priority.
     */
    private void configureGatt() {
        mBluetoothGatt.requestMtu(512);
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    private List<BluetoothGattService> getServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * Runs once per connection. It cancels the timer without a failure report, sends
     * REFRESH_STATUS, clears the animation timestamp, then sends the established detail that wakes
     * connect().
     */
    private void onConnected(final NamedBluetoothDevice device) {
        // if this is a new connection
        if (this.connectionStatus != ConnectionStatus.CONNECTED) {
            this.connectionStatus = ConnectionStatus.CONNECTED;
            cancelConnectionTimer(false, null);
            notifyListeners(BluetoothConnectionStatus.CONNECTED,
                    BluetoothConnectionDetail.REFRESH_STATUS, device, 0);
            lastAnimationRequestedTime = Long.MAX_VALUE - MAX_COMPLETION_TIME;
            notifyListeners(BluetoothConnectionStatus.CONNECTED,
                    getConnectionDetail(BluetoothConnectionStatus.CONNECTED, 0), device, 0);
        }
    }

    /**
     * Drops the link, closes the gatt and reports DEVICE_NOT_REACHABLE with code 133. Reached from
     * the timer's onFinish or when a disconnect arrives while the timer is pending.
     */
    private void onConnectionFailed(BluetoothDevice device) {
        disconnect(device.getAddress());
        closeGatt();
        NamedBluetoothDevice disconnectedDevice = new NamedBluetoothDevice(
                device, device.getName(), device.getAddress(), device.getType());
        notifyListeners(BluetoothConnectionStatus.DISCONNECTED,
                BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, disconnectedDevice, 133);
    }

    /**
     * Cancel connection timer.
     *
     * @param isConnectionFailed the is connection failed flag
     * @param device             the device
     */
    private void cancelConnectionTimer(boolean isConnectionFailed, BluetoothDevice device) {
        if (connectionTimer != null) {
            connectionTimer.cancel();
            if (isConnectionFailed)
                onConnectionFailed(device);
            connectionTimer = null;
        }
    }

    /**
     * Builds the timer on the main looper because CountDownTimer posts its ticks through a Handler
     * on the thread that creates it.
     */
    private void startConnectionTimer(final BluetoothDevice device) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // 30 seconds with one-second log ticks; onConnected or a disconnect cancels it.
                connectionTimer = new CountDownTimer(30000, 1000) {
                    // If the connection attempt times out, force a disconnect.
                    public void onTick(long millisUntilFinished) {
                        SdkLog.logInfo(logTag, "Connection remaining time(in seconds):" + millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                        // Each branch only breaks, so the failure report below runs whatever the
                        // status.
                        switch (connectionStatus) {
                            case CONNECTED:
                                break;
                            case DISCONNECTED:
                                break;
                            default:
                                break;
                        }
                        SdkLog.logInfo(logTag, "Connection Timed out. Disconnect initiated!!");
                        onConnectionFailed(device);
                        connectionTimer = null;
                    }
                }.start();
            }
        };
        handler.post(r);
    }

    /**
     * Maps a connection status and GATT code to the detail reported to listeners.
     *
     * @param status         the status
     * @param disconnectCode the disconnect code
     * @return the connection detail
     */
    private BluetoothConnectionDetail getConnectionDetail(BluetoothConnectionStatus status,
                                                          int disconnectCode) {
        switch (status) {
            case CONNECTED:
                return isAutoConnect ? BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED
                        : BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED;
            case DISCONNECTED:
                if (disconnectCode == 0)
                    return BluetoothConnectionDetail.DEVICE_CONNECTION_LOST;
                return isAutoConnect ? BluetoothConnectionDetail.DEVICE_OUT_OF_RANGE
                        : BluetoothConnectionDetail.DEVICE_NOT_REACHABLE;
            default:
                return null;
        }
    }

    /**
     * Turns encryption off and rebuilds the session from a stored reader modulus when there is
     * one, otherwise from shared keys. Runs on the main looper once the open-characteristic write
     * completes.
     */
    private void initSession() {
        isAPDUsEncrypted = false;
        try {
            m_btSessionOptions = DataStore.getBTOptionsStore();
        } catch (InitializationException e) {
            SdkLog.logError(logTag, "SDK Initialization Exception", e);
        }
        String publicKeyModulus = null;
        if (m_btSessionOptions != null) {
            publicKeyModulus = m_btSessionOptions.getBLEPublicKeyModulus();
        } else {
            SdkLog.logError(logTag, "Not retrieving public key: options null.");
        }
        byte[] modulus = null;
        if (publicKeyModulus != null) {
            modulus = HexUtils.fromHexString(publicKeyModulus);
        }
        if (modulus == null) {
            SdkLog.logInfo(logTag, "No public key stored on device!!.");
            try {
                btSession = new SessionCrypto(SessionCrypto.useSharedKeys);
            } catch (ProtocolException e) {
                // A shared-key setup failure has no fallback and is thrown as
                // IllegalArgumentException from the main-looper runnable.
                throw new IllegalArgumentException(e.toString());
            }
        } else {
            try {
                this.btSession = new SessionCrypto(modulus);
            } catch (ProtocolException e) {
                // stored key is unusable: clear it and fall back to a session without it
                if (m_btSessionOptions != null) {
                    m_btSessionOptions.setBLEPublicKeyModulus(null);
                    m_btSessionOptions.setBLEPublicKey(null);
                } else {
                    SdkLog.logError(logTag, "Not storing null public key: options null.");
                }
                try {
                    btSession = new SessionCrypto(SessionCrypto.useSharedKeys);
                } catch (ProtocolException e2) {
                    throw new IllegalArgumentException(e.toString());
                }
            }
        }
    }

    /**
     * Connect to GATT Server hosted by this device and wait for the outcome.
     *
     * @return Return a {@link BleStatusDetail} that represents the connection given connection status.
     */
    public BleStatusDetail connect(final String deviceAddress, final JavaScriptCardChannel softwareCredential, boolean isAutoConnect) {
        BluetoothDevice device;
        // initialize clears bleStatusDetail, so the wait below sees only results from this
        // attempt.
        if (initialize()) {
            device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
            if (device == null || softwareCredential == null) {
                SdkLog.logInfo(logTag, "Device/Smart credential not found.  Unable to connect.");
                return null;
            }
            this.softwareCredential = softwareCredential;
            this.isAutoConnect = isAutoConnect;
            connectDevice(device);
            startConnectionTimer(device);
            synchronized (this) {
                // Loops so a wake-up without a stored result goes back to waiting.
                while (bleStatusDetail == null) {
                    try {
                        SdkLog.logInfo(logTag, "Waiting for BLE connection");
                        this.wait();
                    } catch (InterruptedException e) {
                        SdkLog.logWarning(logTag, "BLE connection interrupted!");
                        return null;
                    }
                }
                return bleStatusDetail;
            }
        }
        return null;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {

        bleStatusDetail = null;
        connectionTimer = null;
        animationStarted = false;
        isSending = false;
        // Any value other than CONNECTED lets the next onConnected announce a new connection.
        connectionStatus = ConnectionStatus.INITIALIZED;

        if (!isBluetoothLeSupported()) {
            SdkLog.logError(logTag, "Bluetooth LE not supported on this device.");
            return false;
        }

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) ctx
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                SdkLog.logError(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            SdkLog.logError(logTag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            SdkLog.logError(logTag, "Bluetooth is disabled.");
            return false;
        }
        mScannedPeripherals = new ArrayList<NamedBluetoothDevice>();
        wakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Entrust SC SDK");
        // Keeps only all-matches results for LE or dual-mode devices; classic-only devices are
        // skipped.
        scanCallback = new ScanCallback() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    BluetoothDevice device = result.getDevice();
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                            || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        BluetoothLEService.this.addScannedPeripheral(device);
                    }
                }
            }
        };
        return true;
    }

    /**
     * No duplicate check and no removal, so a listener added twice gets every event twice.
     */
    public void addListener(BluetoothLEListener listener) {
        bluetoothServiceListenerList.add(listener);
    }

    /**
     * Stops an ongoing BLE scan and notifies listeners.
     */
    public void stopScan() {
        try {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Throwable throwable) {
            // ignored
        }
        mScanning = false;
        mScannedPeripherals = new ArrayList<>();
        notifyListeners(null, BluetoothConnectionDetail.BLE_PERIPHERAL_SCAN_STOPPED);
    }

    /**
     * Filters scans to the reader service UUID.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static List<ScanFilter> createScanFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(GattUuids.serviceUuid))
                .build();
        filters.add(filter);
        return filters;
    }

    /**
     * Starts a low latency BLE scan for reader peripherals, stopped after a fixed period.
     */
    public void startScan() {
        SdkLog.logInfo(logTag, "BLE Scanning started..");

        if (mScanning || !initialize()) {
            mScanning = false;
            mScannedPeripherals = new ArrayList<>();
            notifyListeners(null, BluetoothConnectionDetail.BLE_PERIPHERAL_SCAN_STOPPED);
            return;
        }

        // Stops scanning after a pre-defined scan period.
        long SCAN_PERIOD = 3000;
        // The delayed stopScan ends the scan after 3000 ms and tells listeners.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, SCAN_PERIOD);

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        mBluetoothAdapter.getBluetoothLeScanner()
                .startScan(createScanFilters(), settings, scanCallback);

        mScanning = true;
    }

    /**
     * Reports every result it receives, with no device-type check, unlike scanCallback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            SdkLog.logInfo(logTag, "Scanned peripheral device:"
                    + device.getName() + " with address:" + device.getAddress());
            addScannedPeripheral(device);
        }
    };
}

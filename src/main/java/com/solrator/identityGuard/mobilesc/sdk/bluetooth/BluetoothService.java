package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.APDU_PROCESS_STARTED;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.BLUETOOTH_COMMAND_ERROR;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.BLUETOOTH_SESSION_EXPIRED;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.DEVICE_BINDING_CHANGE;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.DEVICE_NOT_REACHABLE;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.DEVICE_OUT_OF_RANGE;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.ERROR_ALREADY_BOUND;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.ERROR_MISSING_DEVICE_BINDING;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.ERROR_MISSING_IDENTITY;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.REFRESH_STATUS;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail.SERVICE_COMM_ERROR;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus.CONNECTED;
import static com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus.DISCONNECTED;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.NotificationConfig;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BleStatusDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEListener;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEService;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtMessage;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexUtils;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.ProtocolException;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.SessionCrypto;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.model.ProximityEntry;
import com.solrator.identityGuard.mobilesc.sdk.model.RssiFilter;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs as a started and bound service; on Android O and later onCreate also promotes it to a
 * foreground service with notification 110.
 */
public final class BluetoothService extends Service {

    private static final String TAG = BluetoothService.class.getSimpleName();
    /**
     * Current auto-connect thread; startAutoConnect replaces it only when it is null or no longer
     * running, so that path starts at most one at a time.
     */
    private AutoConnectThread autoConnectListener;
    /**
     * Registered with btleService once, by initializeBLEComponents.
     */
    private BleEventListener bleEventsListener;
    /**
     * Null until initializeBLEComponents runs; BLE connects, scans and cancelCurrentConnection for
     * a non-classic device all dereference it.
     */
    private BluetoothLEService btleService;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private IBinder binder = new ServiceBinder();
    /**
     * Reloaded at the start of each session; it holds the reader public key that is kept between
     * sessions.
     */
    private EntBTSessionOptions m_btSessionOptions;
    /**
     * Partial wake lock held only around each credential transceive, so the CPU stays awake while
     * an APDU is processed.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * When true, startAutoConnect and AutoConnectThread skip auto-connect; onDestroy and the
     * binder set it, and it is not persisted.
     */
    private AtomicBoolean autoConnectDisabledForSession;
    /**
     * Set by CredentialLoadTask and null until a load finishes; auto-connect and manual connect
     * check it before going on.
     */
    private JavaScriptCardChannel softwareCredential;
    /**
     * RFCOMM socket of the classic connection; RfcommConnectionTask writes it and closeSocket or
     * closeStreams clear it.
     */
    private final AtomicReference<BluetoothSocket> socket = new AtomicReference<BluetoothSocket>();
    /**
     * Copy-on-write, so the notify methods iterate a snapshot and a listener may add or remove
     * itself during a callback without a ConcurrentModificationException.
     */
    private List<BluetoothServiceListener> bluetoothServiceListenerList;
    /**
     * Current RSSI monitor; sessions and the auto-connect check swap in a new one, and the
     * receiver reads it on each broadcast.
     */
    private AtomicReference<RssiMonitor> rssiMonitor;
    /**
     * Both the reference and the value it holds can be null. Connection task constructors replace
     * the reference with a fresh empty one and failure paths set the field to null, so read it
     * through getConnectedDevice.
     */
    private AtomicReference<NamedBluetoothDevice> connectedDevice = null;
    /**
     * Wait condition for RssiMonitor.run: true while a discovery pass runs, cleared by the
     * discovery-finished broadcast under the service's monitor.
     */
    private AtomicBoolean performingDiscovery;
    private AtomicReference<Integer> connectionThreshold;
    /**
     * Rebuilt by loadPairedDevices; stays null until that runs with an adapter present.
     */
    private List<NamedBluetoothDevice> namedPairedDevices;
    /**
     * Device chosen through bind or adopted by a connection task; cancelCurrentConnection falls
     * back to it when nothing is connected.
     */
    private NamedBluetoothDevice boundDevice = null;
    /**
     * Starts true, so enableMonitorRSSI has to be called before it starts a monitor; sessions and
     * the auto-connect check still start their own monitors.
     */
    private AtomicBoolean disabledMonitoringRSSI;
    /**
     * Every register and unregister of bluetoothReceiver goes through compareAndSet on this flag,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private AtomicBoolean bluetoothReceiverRegistered;
    /**
     * Set before a requested disconnect so that runSession reports the resulting IOException as a
     * plain disconnect; runSession clears it with getAndSet(false).
     */
    private AtomicBoolean cancelConnection;

    /**
     * Only the atomics and the listener list are created here; work that needs the Android context
     * waits for onCreate.
     */
    public BluetoothService() {
        cancelConnection = new AtomicBoolean(false);
        performingDiscovery = new AtomicBoolean(false);
        autoConnectDisabledForSession = new AtomicBoolean();
        rssiMonitor = new AtomicReference<RssiMonitor>();
        connectionThreshold = new AtomicReference<Integer>();
        bluetoothServiceListenerList = new CopyOnWriteArrayList<BluetoothServiceListener>();
        disabledMonitoringRSSI = new AtomicBoolean(true);
        bluetoothReceiverRegistered= new AtomicBoolean(false);
    }

    /**
     * Formats bytes as uppercase hex for logs and pads values below 16 with a zero, e.g. {0x0A,
     * 0xFF} gives "0AFF"; masking with 0xFF first turns negative bytes into 0..255.
     */
    private String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder(in.length * 2);
        for (int i = 0; i < in.length; i++) {
            int hex = in[i] & 0xFF;
            if (hex < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(hex));
        }
        return builder.toString().toUpperCase();
    }


    /**
     * Method to notify the clients of this service about the signal strength
     * detected.
     */
    private void notifySignalStrength(
            BluetoothConnectionStatus deviceConnectionStatus,
            BluetoothConnectionDetail deviceConnectionDetail, int signalStrength) {
        // Callbacks run synchronously on the calling thread; unlike the other notify methods, this
        // one logs nothing when no listener is registered.
        if (bluetoothServiceListenerList != null
                && bluetoothServiceListenerList.size() != 0) {
            for (BluetoothServiceListener listener : bluetoothServiceListenerList) {
                listener.signalStrengthEvent(deviceConnectionStatus,
                        deviceConnectionDetail, signalStrength);
            }
        }
    }

    /**
     * Method to notify the clients of this service about service events like
     * Connection successful.
     */
    private void notifyServiceEvent(
            BluetoothConnectionStatus deviceConnectionStatus,
            BluetoothConnectionDetail deviceConnectionDetail,
            NamedBluetoothDevice namedBluetoothDevice) {
        // Listeners are called synchronously on whichever thread raised the event: the receiver, a
        // connection task, the session thread or a binder call.
        if (bluetoothServiceListenerList != null
                && bluetoothServiceListenerList.size() != 0) {
            for (BluetoothServiceListener listener : bluetoothServiceListenerList) {
                listener.serviceEvent(deviceConnectionStatus,
                        deviceConnectionDetail, namedBluetoothDevice);
            }
        } else {
            SdkLog.logInfo(TAG, "No listeners found,exiting notification..");
        }
    }

    /**
     * Method to notify the clients of this service about a scanned BLE
     * peripheral.
     */
    private void notifyScannedBLEPeripheral(NamedBluetoothDevice bluetoothPeripheralDevice, BluetoothConnectionDetail connectionDetail) {
        // Called only from BleEventListener.onPeripheralEvent.
        if (bluetoothServiceListenerList != null
                && bluetoothServiceListenerList.size() != 0) {
            for (BluetoothServiceListener listener : bluetoothServiceListenerList) {
                listener.scannedBLEPeripheral(connectionDetail, bluetoothPeripheralDevice);
            }
        } else {
            SdkLog.logInfo(TAG, "No listeners found,exiting notification..");

        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        SdkLog.logInfo(TAG, "Bluetooth service onCreate() been called");
        // DataStore has to be initialized before any options-store read below and in the tasks and
        // binder methods.
        DataStore.init(this);
        // Null on hardware without Bluetooth; an AutoConnectThread then starts with its running
        // flag false.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        // Created here, but acquired only around transceive calls in runSession.
        wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "Entrust SC SDK");
        // Registered at creation regardless of the RSSI-monitor setting; onReceive still does
        // nothing until some RssiMonitor exists.
        if (bluetoothReceiverRegistered.compareAndSet(false, true)) {
            registerBluetoothReceiver();
        }
        try {
            OptionsStore optionsStore = DataStore.getOptionsStore();
            String identityName = null;
            // The stored auto-connect identity wins over the current credential name; the binder's
            // getCurrentIdentity uses the same order.
            if (optionsStore.getAutoConnectIdentity() == null) {
                identityName = optionsStore.getCurrentSmartCredentialName();
            } else {
                identityName = optionsStore.getAutoConnectIdentity();
            }
            if (identityName != null) {
                SmartCredential identity = SmartCredentialStore.getInstance(getApplicationContext())
                        .getSmartCredentialWithName(identityName);
                if (identity != null) {
                    // The credential loads off the main thread on the shared pool, so
                    // softwareCredential stays null until the task finishes.
                    new CredentialLoadTask(identity).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (InitializationException e) {
            SdkLog.logError(TAG, "SDK Initialization Exception", e);
        }
        // On Android O and later the service runs in the foreground with a minimum-priority
        // notification on an IMPORTANCE_NONE channel; tapping it opens the application-details
        // settings for the package in NotificationConfig.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationConfig notificationConfig = NotificationConfig.getInstance();
            SdkLog.logInfo(TAG, "Starting BluetoothService as a foreground Service");
            Intent notificationIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            notificationIntent.setData(Uri.parse("package:" +
                    notificationConfig.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            String NOTIFICATION_CHANNEL_ID = "BluetoothService_service";
            String channelName = "BluetoothService";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setCategory("service")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(notificationConfig.getNotificationIcon())
                    .setContentIntent(pendingIntent)
                    .setContentText(notificationConfig.getNotificationDescription())
                    .setContentTitle(notificationConfig.getNotificationTitle())
                    .build();
            // The same id 110 is cancelled in onTaskRemoved.
            startForeground(110, notification);
        }
        SdkLog.logInfo(TAG, "Bluetooth service onCreate() been complete");
    }

    /**
     * Bluetooth receiver registration method
     */
    private void registerBluetoothReceiver() {
        // Found-device and discovery-finished broadcasts drive RSSI sampling; ACL disconnects
        // restart auto-connect when no session holds a device.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.registerReceiver(bluetoothReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same ServiceBinder, which calls straight into this service's fields.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SdkLog.logInfo(TAG, "Bluetooth service onDestroy() been called");
        // Set first so that startAutoConnect, which the receiver may still call, refuses to start
        // a new thread during teardown.
        autoConnectDisabledForSession.set(true);
        // Also sets cancelConnection, so a running session ends without reporting out of range.
        cancelCurrentConnection();

        if (autoConnectListener != null && autoConnectListener.isRunning()) {
            // Also aborts the connection task the thread is running, if there is one.
            autoConnectListener.requestStop();
        }
        // compareAndSet keeps a receiver already removed by disableMonitorRSSI from being
        // unregistered a second time.
        if (bluetoothReceiverRegistered.compareAndSet(true, false)) {
            unregisterReceiver(bluetoothReceiver);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notification 42, which closeStreams also cancels, and the foreground notification
        // 110 when the app's task is removed.
        notificationManager.cancel(42);
        notificationManager.cancel(110);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLog.logInfo(TAG, "Bluetooth service has been started");
        // A new Handler bound to the calling thread's looper is created on each start command.
        handler = new Handler();
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * Receives the Bluetooth discovery and disconnect broadcasts used for the
     * RSSI monitoring and auto-connect.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        private boolean lastActionWasFinished = false;
        // Set when the monitored device is seen during the current discovery pass;
        // DISCOVERY_FINISHED treats a pass without a sighting as a possible disconnect, then
        // resets it.
        private boolean discoveredDevice = false;

        // Matches names case-insensitively against the stored proximity entries; any failure,
        // including an uninitialized SDK, counts as disabled.
        private boolean isProximityCheckEnabled(NamedBluetoothDevice connectedDevice) {
            try {
                Set<ProximityEntry> prox = DataStore.getOptionsStore()
                        .decodeProximityDisconnect();
                for (ProximityEntry entry : prox) {
                    if (entry.getName().equalsIgnoreCase(connectedDevice.getName())) {
                        return true;
                    }
                }
            } catch (Exception e) {
                SdkLog.logError(TAG,
                        "Unable to initialize MonitorRSSI: " + e.toString());
            }
            return false;
        }

        // Unregistering the receiver also stops ACL-disconnect handling until enableMonitorRSSI
        // registers it again; stopMonitoring wakes the monitor thread so it leaves its wait.
        public void disableRssiMonitor() {
            if (disabledMonitoringRSSI.compareAndSet(false, true)) {
                if (bluetoothReceiverRegistered.compareAndSet(true, false)) {
                    unregisterReceiver(bluetoothReceiver);
                }
                SdkLog.logInfo(TAG, "Request to disable RSSI Monitor");
                RssiMonitor monitor = rssiMonitor.get();
                if (monitor != null) {
                    monitor.stopMonitoring();

                }

            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing is handled while no RSSI monitor exists, ACL disconnects included.
            RssiMonitor monitor = rssiMonitor.get();
            if (monitor != null) {
                // The device comes from the monitor rather than the connected-device reference, so
                // found devices are matched against the device the monitor was built for.
                NamedBluetoothDevice connectedDevice = monitor.getDevice();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    SdkLog.logInfo(TAG, "ACTION_ACL_DISCONNECTED");
                    // Auto-connect restarts only when no session holds a device; startAutoConnect
                    // checks the rest of its conditions itself.
                    if (getConnectedDevice() == null) {
                        startAutoConnect();
                    }
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    lastActionWasFinished = false;
                    BluetoothDevice aDev = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (connectedDevice != null) {
                        // A case-sensitive name match; a found device with a null name does not
                        // match.
                        if (connectedDevice.getName().equals(aDev.getName())) {

                            // Readings are used for the auto-connect check or while a session is
                            // connected; otherwise the broadcast is ignored and discovery keeps
                            // running.
                            if (monitor.isAutoConnectRequest()
                                    || getConnectedDevice() != null) {
                                discoveredDevice = true;
                                // Short.MIN_VALUE is the default returned when the broadcast
                                // carries no RSSI extra.
                                short rssi = intent
                                        .getShortExtra(BluetoothDevice.EXTRA_RSSI,
                                                Short.MIN_VALUE);
                                SdkLog.logInfo(TAG,
                                        "We found our connected device: RSSI = " + rssi);
                                notifySignalStrength(BluetoothConnectionStatus.CONNECTED,
                                        BluetoothConnectionDetail.RSSI_DETECTED,
                                        rssi);
                                // Without an RSSI value only the monitor is stopped; the
                                // connection is kept.
                                if (rssi == Short.MIN_VALUE) {
                                    SdkLog.logError(TAG,
                                            "Device does not support Bluetooth signal strength!");
                                    monitor.stopMonitoring();
                                } else if (rssi == 127 ? monitor.isDisconnect() : monitor
                                        .recordSample(rssi)) {
                                    SdkLog.logInfo(TAG,
                                            rssi == 127 ? "Cancel connection without discovering device this time"
                                                    : "Cancel connection based on latest RSSI value");
                                    // During the pre-session auto-connect check no session exists
                                    // yet, so listeners are not told about the disconnect.
                                    if (!monitor.isAutoConnectRequest()) {
                                        notifyServiceEvent(
                                                BluetoothConnectionStatus.DISCONNECTED,
                                                rssi == 127 ? BluetoothConnectionDetail.RSSI_DISCONNECTED
                                                        : BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD,
                                                connectedDevice);
                                    }
                                    // Set before cancelCurrentConnection (which sets it too) so the
                                    // IOException that ends runSession is seen as requested and not
                                    // reported as out of range, and not left set after it.
                                    cancelConnection.set(true);
                                    cancelCurrentConnection();
                                    connectedDevice
                                            .cancelConnection();
                                    // Re-arms auto-connect so the device can be reconnected later,
                                    // if auto-connect is on.
                                    startAutoConnect();
                                }
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                    // The wanted device was found, or no device is being monitored, so the pass is
                    // cut short; the DISCOVERY_FINISHED broadcast that follows releases the
                    // monitor thread.
                    bluetoothAdapter.cancelDiscovery();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Without a monitored device the proximity check counts as enabled.
                    boolean proximityCheckEnabled = true;
                    if(connectedDevice != null)
                    {
                        proximityCheckEnabled = isProximityCheckEnabled(connectedDevice);
                    }
                    if(!proximityCheckEnabled)
                    {

                        SdkLog.logInfo(TAG, "Proximity Check is disabled for the device." +
                                "Stopping the RSSI monitor");
                        // performingDiscovery is left set here, but the stopped monitor's wait
                        // loop exits on its running flag.
                        disableRssiMonitor();

                    }
                    else {
                        // A full pass that never saw the monitored device asks the filter whether
                        // the absence should end the connection.
                        if (!discoveredDevice && connectedDevice != null) {
                            if (monitor.isRunning() && monitor.isDisconnect()) {
                                SdkLog.logInfo(TAG,
                                        "Cancel connection without discovering device this time");
                                cancelConnection.set(true);
                                cancelCurrentConnection();
                                connectedDevice.cancelConnection();
                                if (!monitor.isAutoConnectRequest()) {
                                    notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
                                            BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD, connectedDevice);
                                }
                                startAutoConnect();
                            }
                        }
                        discoveredDevice = false;
                        // performingDiscovery is cleared and notify is called under the service's
                        // monitor, the lock RssiMonitor.run waits on; doing this without the lock
                        // could lose the wake-up between the thread's check and its wait.
                        synchronized (BluetoothService.this) {
                            performingDiscovery.set(false);
                            BluetoothService.this.notify();
                            // Called after each finished pass with proximity checking on, so with
                            // nothing connected and auto-connect enabled a new attempt can start
                            // once per discovery cycle.
                            startAutoConnect();

                        }
                    }
                }

            }
        }
    };

    /**
     * Created lazily by startDiscovery and reused for later discovery requests.
     */
    private BluetoothWorker btWorker;

    /**
     * Cancels notification 42, closes the streams, then closes the shared RFCOMM socket if one is
     * set and clears the reference; close failures are only logged.
     */
    private void closeStreams(InputStream is, OutputStream os) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(42);
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            SdkLog.logError(TAG, "Exception while trying to close the input or output stream:" + e.getMessage());
        }
        if (socket.get() != null) {

            try {
                socket.get().close();
            } catch (IOException e) {
                SdkLog.logInfo(TAG, "Problem closing Bluetooth socket: " + e.getMessage());
            }
            socket.set(null);
        }
    }

    /**
     * Runs the reader protocol over the given streams until the connection ends.
     */
    private void runSession(InputStream is, OutputStream os, boolean autoconnect) {
        // The catches set this pair, and it decides the final event sent to listeners.
        BluetoothConnectionStatus errorStatus = null;
        BluetoothConnectionDetail errorDetail = null;
        // Two status bytes sent back to the reader when the credential cannot answer an APDU.
        final byte ERR_SW2_NO_SMARTCARD = (byte) 0x24;
        final byte[] ERR_SW_NO_SMARTCARD = new byte[] {(byte) 0x64, ERR_SW2_NO_SMARTCARD};
        String requestedPublicKey = null;
        // Read once: a session does anything only if a connection task published a device before
        // calling in. The same local device is reported in the final event after the shared
        // reference is cleared.
        NamedBluetoothDevice connectedDevice = getConnectedDevice();
        if(connectedDevice!=null){
            notifyServiceEvent(CONNECTED, autoconnect ? DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED : DEVICE_CONNECTION_ESTABLISHED, connectedDevice);
            if(bluetoothServiceListenerList!=null && !bluetoothServiceListenerList.isEmpty()){
                notifyServiceEvent(CONNECTED, REFRESH_STATUS, connectedDevice);
            }

            // getAndSet swaps in this session's monitor and stops the previous one, so the old
            // discovery loop ends; the new monitor runs only if the device has a proximity entry.
            RssiMonitor previousMonitor = rssiMonitor.getAndSet(new RssiMonitor(connectedDevice, false));
            if (previousMonitor != null) {
                previousMonitor.stopMonitoring();
            }
            rssiMonitor.get().start();


            try {
                // Reloaded each session; on failure the field keeps its previous value, and if it
                // was never set the stored reader key is neither read nor written.
                m_btSessionOptions = DataStore.getBTOptionsStore();
            } catch (InitializationException e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }

            SessionCrypto sess = null;
            String previousPubKey = null;
            if (m_btSessionOptions != null) {
                previousPubKey = m_btSessionOptions.getBTPublicKey();
            } else {
                SdkLog.logError(TAG, "Not retrieving public key: options null.");
            }
            // The stored key is kept as hex text; HexUtils turns it back into bytes.
            byte[] previousPublicKey = previousPubKey != null ? HexUtils.fromHexString(previousPubKey) : null;
            // Without a stored reader key the session crypto starts in the SessionCrypto.useSharedKeys
            // configuration; with one it is reused.
            if (previousPublicKey == null) {
                try {
                    sess = new SessionCrypto(SessionCrypto.useSharedKeys);
                } catch (ProtocolException e) {
                    // ProtocolException is rethrown as IllegalArgumentException; it happens
                    // before the protocol loop, so it is not caught by the session's handlers and
                    // leaves the calling thread.
                    throw new IllegalArgumentException(e.toString());
                }
            } else {
                // A stored key that SessionCrypto rejects is erased from the options so later
                // sessions do not try it again, and this session falls back to the shared-key
                // configuration.
                try {
                    sess = new SessionCrypto(previousPublicKey);
                } catch (ProtocolException e) {
                    if (m_btSessionOptions != null) {
                        m_btSessionOptions.setBTPublicKey(null);
                    } else {
                        SdkLog.logError(TAG, "Not storing null public key: options null.");
                    }
                    try {
                        sess = new SessionCrypto(SessionCrypto.useSharedKeys);
                    } catch (ProtocolException e1) {
                    	throw new IllegalArgumentException(e.toString());
                    }
                }
            }
            // kept below Long.MAX_VALUE so that adding 2000 cannot overflow
            long lastAPDUNotificationTime = Long.MAX_VALUE - 2000;
            boolean processHasStarted = false;
            // Counts keep-alive commands only to thin out their logging.
            int keepAliveCount = 0;
            try  {
            	 // The loop has no normal exit; it ends when readCommand, the protocol classes or
            	 // the stream throw, and the catches below turn that into the closing event.
            	 while (true) {
            	  
                       // Blocks until a full frame has arrived.
                       byte[] btBytes = readCommand(is);
                       BtMessage cmd = new BtMessage(BtMessage.incomingIsRequest, btBytes);

                       int cmdCode = cmd.getCode();
                       // With no listener registered, the process-start bookkeeping is skipped.
                       if (bluetoothServiceListenerList!=null && !bluetoothServiceListenerList.isEmpty()) {
                       	// The first command 4, 5 or 6 sends APDU_PROCESS_STARTED and records the
                       	// time; the first command more than 2000 ms later clears the flag so the
                       	// next 4, 5 or 6 sends another. For example, commands at 0, 1500, 2500 and
                       	// 2600 ms notify at 0, reset at 2500 and notify again at 2600.
                       	if((cmdCode == 5 || cmdCode == 4 || cmdCode == 6) && !processHasStarted) {
                       		notifyServiceEvent(CONNECTED, APDU_PROCESS_STARTED, connectedDevice);
                       		lastAPDUNotificationTime = System.currentTimeMillis();
                       		processHasStarted = true;
                       	}
                       	else if(System.currentTimeMillis() > (lastAPDUNotificationTime + 2000)) {
                       		processHasStarted = false;
                       		lastAPDUNotificationTime = Long.MAX_VALUE - 2000;
                       	}
                       }
                       BtMessage rsp = null;
                       switch (cmdCode) {
                       // The presence probe is answered with the session's public key hash.
                       case 1:
                           SdkLog.logInfo(TAG, "CmdPresence " + bytesToHex(cmd.getHeader()));
                           rsp = cmd.respondToKeyHash(sess.getPublicKeyHash());
                           break;
                       // The reader's public key is saved hex-encoded in the session options, so
                       // the next session builds SessionCrypto from it, and the session key is
                       // returned sealed under it.
                       case 2:
                           SdkLog.logInfo(TAG, "CmdReqSessKeyWithPubKey " + bytesToHex(cmd.getHeader()));
                           byte[] pubKey = cmd.getModulus(true);
                           requestedPublicKey = HexUtils.toHexString(pubKey);
                           EntBTSessionOptions entBTOptions = m_btSessionOptions;
                           if (entBTOptions != null) {
                               entBTOptions.setBTPublicKey(requestedPublicKey);
                           } else {
                               SdkLog.logError(TAG, "Not storing public key: options null.");
                           }
                           rsp = new BtMessage(BtMessage.clientMode, 2, sess.sealSessionKey(pubKey));
                           break;
                       // Same kind of reply as command 2, but sealSessionKey gets no reader key
                       // and nothing is stored.
                       case 3:
                           SdkLog.logInfo(TAG, "CmdReqSessKeyNoPubKey " + bytesToHex(cmd.getHeader()));
                           rsp = new BtMessage(BtMessage.clientMode, 3, sess.sealSessionKey(null));
                           break;
                       // The ATR is a fixed byte string, encrypted under the session key like the
                       // APDU replies.
                       case 4:
                           SdkLog.logInfo(TAG, "CmdRequestATR " + bytesToHex(cmd.getHeader()));
                           byte[] atr = hexToBytes("3BFF1300008131FE4580F9A0000003080000100053454E5429");
                           byte[] encryptedAtr = sess.aesEncrypt(atr);
                           rsp = new BtMessage(BtMessage.clientMode, 4, encryptedAtr);
                           break;
                       // Decrypts the command APDU and logs only its first five bytes, passes it
                       // to the credential, and encrypts the reply; the reply log shows only its
                       // last two bytes.
                       case 5:
                           SdkLog.logInfo(TAG, "CmdSendData " + bytesToHex(cmd.getHeader()));
                           // Preset so that an error path still has a reply to send.
                           byte[] reply = ERR_SW_NO_SMARTCARD;
                           byte[] apdu = sess.decrypt(cmd.getBody());
                           SdkLog.logInfo(TAG, "C-APDU (" + apdu.length + ") " + bytesToHex(HexUtils.copyFirstFiveBytes(apdu)));
                           // Held for the transceive only; the finally releases it even when
                           // transceive throws.
                           this.wakeLock.acquire();
                           try {
                               reply = softwareCredential.transceive(apdu);
                               SdkLog.logInfo(TAG, "R-APDU (" + reply.length + ") " + bytesToHex(HexUtils.lastTwoBytes(reply)));
                           } catch (Exception e) {
                               // Any exception, including one from a null softwareCredential,
                               // becomes the two-byte no-smartcard reply rather than ending the
                               // session.
                               reply = ERR_SW_NO_SMARTCARD;
                               SdkLog.logError(TAG, "Bluetooth Service: Transceive Exception = " + e.toString());
                               SdkLog.logInfo(TAG, "R-APDU (exception) " + bytesToHex(HexUtils.lastTwoBytes(reply)));
                           } finally {
                               this.wakeLock.release();
                           }
                           byte[] encrypted = sess.aesEncrypt(reply);
                           rsp = new BtMessage(BtMessage.clientMode, 5, encrypted);
                           break;
                       case 8:
                           SdkLog.logInfo(TAG, "CmdInUse " + bytesToHex(cmd.getHeader()));
                           // Acknowledged with an empty body.
                           rsp = new BtMessage(BtMessage.clientMode, 8, null);
                           break;
                       case 7:
                           // Keep-alive is answered with an empty body and logged on the 1st,
                           // 31st, 61st and later such arrivals.
                           if (keepAliveCount++ % 30 == 0) SdkLog.logInfo(TAG, "CmdAlive " + bytesToHex(cmd.getHeader()));
                           rsp = new BtMessage(BtMessage.clientMode, 7, null);
                           break;
                       case 6:
                           SdkLog.logInfo(TAG, "CmdReset " + bytesToHex(cmd.getHeader()));
                           // Resets the credential channel when one is loaded, then acknowledges
                           // with an empty body.
                           if(softwareCredential != null) { softwareCredential.reset(); } //reset the channel so apdu process can continue
                           rsp = new BtMessage(BtMessage.clientMode, 6, null);
                           break;
                       default:
                           SdkLog.logError(TAG, "Bad command: " + bytesToHex(cmd.getHeader()));
                           // Unknown codes get response code 9 instead of ending the session.
                           rsp = new BtMessage(BtMessage.clientMode, 9, null);
                           break;
                       }

                       // keep-alive responses are not logged
                       if (cmdCode != 7) {
                           SdkLog.logInfo(TAG, "RSP " + bytesToHex(rsp.getHeader()));
                       }
                       // Written and flushed per command, so each reply is sent before the next
                       // command is read.
                       os.write(rsp.toBytes());
                       os.flush();
                   }
            } catch (IOException e) {
                SdkLog.logError(TAG, "IO Exception while communicating with the driver:" + e.getMessage());
                // getAndSet reads and clears the flag in one step: an unrequested IOException is
                // reported as out of range, while a requested one leaves the detail null.
                if (!cancelConnection.getAndSet(false)) {
                	errorStatus = DISCONNECTED;
                    errorDetail = DEVICE_OUT_OF_RANGE;
                } else {
                    errorStatus = DISCONNECTED;
                }
            } catch (IllegalArgumentException e) {

                SdkLog.logError(TAG, "Bluetooth Reader Protocol: " + e.getMessage());
                errorStatus = DISCONNECTED;
                errorDetail = BLUETOOTH_COMMAND_ERROR;
            } catch (ProtocolException e) {
                SdkLog.logError(TAG, "Bluetooth Service: Session Exception: "  + e.getMessage());
                errorStatus = DISCONNECTED;
                errorDetail = BLUETOOTH_SESSION_EXPIRED;
            }
            closeStreams(is, os);
            SdkLog.logInfo(TAG, "Cancelling RSSI monitor in the driver communication");
            // Stops this session's monitor, or whichever monitor replaced it in the meantime.
            rssiMonitor.get().stopMonitoring();

            if(getConnectedDevice()!=null){
                // Clears the published device so auto-connect and getConnectedDevice see no
                // connection; the local copy is still used for the final event.
                this.connectedDevice.set(null);

            }

            if(bluetoothServiceListenerList!=null&& !bluetoothServiceListenerList.isEmpty()) {
                notifyServiceEvent(CONNECTED, REFRESH_STATUS,null);
            }
            // An event is sent only when both parts are set; after a requested cancel the detail
            // is null, so no error event follows the REFRESH_STATUS.
            if (errorStatus == null && errorDetail == null) {
                errorStatus = DISCONNECTED;
                errorDetail = DEVICE_NOT_REACHABLE;
            }
            if (errorStatus != null && errorDetail != null) {
                notifyServiceEvent(errorStatus, errorDetail, connectedDevice);
            }
        }
    }

    /**
     * Only DEVICE_TYPE_CLASSIC counts; dual-mode, LE, unknown and null devices take the BLE path
     * in createConnectionTask.
     */
    private boolean isClassicDevice(NamedBluetoothDevice device) {
        return ( device!=null && device.getDeviceType()==BluetoothDevice.DEVICE_TYPE_CLASSIC)? true: false;
    }


    /**
     * Reads one frame: a two-byte big-endian length, then that many bytes. The result holds the
     * two length bytes followed by the body, e.g. length bytes 0x01 0x02 give length 258 and a
     * 260-byte array. EOF before a frame is complete throws EOFException, which runSession handles
     * like any IOException.
     */
    private byte[] readCommand(InputStream inputStream) throws IOException {
        int cmdLenLen = 2;
        byte[] cmdLenBuf = new byte[cmdLenLen];
        int cmdLenReceived = 0;
        // read may return fewer bytes than asked, so it loops until both length bytes are in.
        while (cmdLenLen > cmdLenReceived) {
            int received = inputStream.read(cmdLenBuf, cmdLenReceived, cmdLenLen - cmdLenReceived);
            if (received < 0) {
                throw new EOFException("End of file detected reading command length.");
            }
            cmdLenReceived += received;
            if (cmdLenReceived < cmdLenLen) {
                SdkLog.logInfo(TAG, "cmdLen partially received at: " + cmdLenReceived);
            }
        }
        // The masks undo sign extension of Java bytes: 0x81 0x00 gives 0x8100, which is 33024 and
        // not a negative value.
        int hi = 0xff00 & (cmdLenBuf[0] << 8);
        int lo = 0xff & cmdLenBuf[1];
        int length = hi + lo;
        int payloadLen = length + cmdLenLen;

        // the payload is read behind the length bytes; up to five extra bytes are accepted
        byte[] cmdBuf = new byte[payloadLen + 7];
        int cmdBytesReceived = cmdLenLen;
        while (true) {

            int received = inputStream.read(cmdBuf, cmdBytesReceived, length + 7 - cmdBytesReceived);
            if (received < 0) {
                throw new EOFException("End of file detected on BlueTooth input.");
            }
            cmdBytesReceived += received;
            // The loop stops at exactly the frame length or beyond it; bytes past the frame are
            // dropped by the copy below.
            if (cmdBytesReceived == payloadLen) {
                break;
            } else if (cmdBytesReceived > payloadLen) {
                int extra = cmdBytesReceived - cmdLenLen;
                SdkLog.logInfo(TAG, "getCmdBytes received extra: " + extra + " > " + length + " bytes");
                break;
            } else {
                SdkLog.logInfo(TAG, "cmdBytes partially received at: " + cmdBytesReceived);
            }
        }
        // The length bytes were read into a separate buffer, so they are copied into the head of
        // the frame before the trimmed copy is made.
        System.arraycopy(cmdLenBuf, 0, cmdBuf, 0, cmdLenLen);
        byte[] btBytes = new byte[payloadLen];
        System.arraycopy(cmdBuf, 0, btBytes, 0, btBytes.length);
        return btBytes;
    }

    /**
     * Decodes pairs of hex digits, high nibble first, e.g. "1F" gives 0x1F; the input must have
     * even length, because an odd one makes charAt run past the end.
     */
    private byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] theBytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            theBytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(
                    hexString.charAt(i + 1), 16));
        }
        return theBytes;
    }

    /**
     * Picks the transport from the device type; building either task also replaces the
     * connected-device reference with an empty one.
     */
    private ConnectionTask createConnectionTask(NamedBluetoothDevice connectedDevice){
        if(isClassicDevice(connectedDevice)){
            return new RfcommConnectionTask(connectedDevice);
        }else{
            return new BleConnectionTask(connectedDevice);
        }
    }

    /**
     * Refreshes the list of paired computer or uncategorized devices.
     */
    private void loadPairedDevices() {
        // Copies the field once; with no adapter the list is left as it was.
        BluetoothAdapter adapter = this.bluetoothAdapter;
        if (adapter != null) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            namedPairedDevices = new ArrayList<NamedBluetoothDevice>();
            if (bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    SdkLog.logInfo(TAG, "Paired device name BTService: " + device.getName() + " Address: "
                            + device.getAddress() + "class:" + device.getBluetoothClass().getMajorDeviceClass());
                    String name = device.getName();
                    // Only named devices of major class COMPUTER or UNCATEGORIZED are kept.
                    if (name != null && (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER
                            || device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)) {
                        namedPairedDevices.add(new NamedBluetoothDevice(device, name, device.getAddress(),
                                device.getType()));
                    }
                }
            }
        }
    }

    /**
     * Starts a new AutoConnectThread only when nothing is connected, auto-connect is not disabled
     * for this session, it is enabled in the options and no thread is running. If the options
     * store cannot be read, AUTO_CONNECT_ERROR is sent and nothing starts. On a device where
     * isActivationOrUsageAllowed(false) fails, any running thread is stopped and the
     * insecure-device error is sent instead.
     */
    private void startAutoConnect() {
        OptionsStore optionsStore;
        try {
            optionsStore = DataStore.getOptionsStore();
        } catch (InitializationException e) {
            notifyServiceEvent(BluetoothConnectionStatus.AUTO_CONNECT_ERROR,
                    BluetoothConnectionDetail.ERROR_STARTING_AUTO_CONNECT, null);
            optionsStore = null;
        }
        if (getConnectedDevice() == null && !autoConnectDisabledForSession.get() && optionsStore != null
                && optionsStore.isAutoConnect()) {
            if (autoConnectListener == null || !autoConnectListener.isRunning()) {
                if (SmartCredentialSDK.isActivationOrUsageAllowed(false)) {
                    autoConnectListener = new AutoConnectThread();
                    SdkLog.logInfo(TAG, "Auto connect Listener start requested!");
                    autoConnectListener.start();
                } else {
                    cancelAutoConnect();
                    SdkLog.logError(TAG,
                            "Auto connect to identity not initiated since it cannot be used on an unsecured device");
                    notifyServiceEvent(BluetoothConnectionStatus.AUTO_CONNECT_ERROR,
                            ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
                }
            }
        }
    }

    /**
     * Returns the running task's abort result, or true when no thread is running or it has no
     * task.
     */
    private boolean cancelAutoConnect() {
        if (autoConnectListener != null && autoConnectListener.isRunning()) {
            SdkLog.logInfo(TAG, "AutoConnect Listener cancel requested!");
            return autoConnectListener.requestStop();
        }
        return true;
    }

    /**
     * Sets cancelConnection before disconnecting, so the session's resulting IOException is not
     * reported as out of range. The connected device is preferred over the bound one. Classic
     * devices cancel their own connection; others go through btleService, which must be
     * initialized. Afterwards it clears the connected device if the reference exists, otherwise
     * the binding.
     */
    private void cancelCurrentConnection() {
        cancelConnection.set(true);
        NamedBluetoothDevice device;
        if (getConnectedDevice() != null) {
            device = getConnectedDevice();
        } else {
            device = boundDevice;
        }
        if (device != null) {
            if (isClassicDevice(device)) {
                device.cancelConnection();
            } else {
                btleService.disconnect(device.getAddress());
            }
            if (connectedDevice != null) {
                connectedDevice.set(null);
            } else {
                boundDevice = null;
            }
        }
    }

    /**
     * Any initialization failure reads as disabled.
     */
    private boolean isAutoConnectEnabled() {
        try {
            return DataStore.getOptionsStore().isAutoConnect();
        } catch (InitializationException e) {
            return false;
        }
    }

    /**
     * Null when the SDK is not initialized.
     */
    private String getAutoConnectDeviceName() {
        try {
            return DataStore.getOptionsStore().getAutoConnectDevice();
        } catch (InitializationException e) {
            return null;
        }
    }

    /**
     * Guards both levels of null described on the field.
     */
    private NamedBluetoothDevice getConnectedDevice() {
        return connectedDevice != null ? connectedDevice.get() : null;
    }

    /**
     * Connection task for classic (RFCOMM) devices.
     */
    public class RfcommConnectionTask extends ConnectionTask{
        private final UUID SERVICE_UUID = UUID.fromString("F2C6FB99-7DA3-40B5-AAA0-B8377ED0D8E4");
        private final NamedBluetoothDevice device;

        /**
         * @param connectedDevice : The device to form a connection to
         */
        private RfcommConnectionTask(NamedBluetoothDevice connectedDevice) {
            // Empties the connected-device reference before the attempt; getConnectedDevice
            // returns null until the session thread publishes the device.
            BluetoothService.this.connectedDevice = new AtomicReference<NamedBluetoothDevice>();
            device = connectedDevice;
            BluetoothSocket tmp = null;

            // A null device or a socket-creation failure reports SERVICE_COMM_ERROR and leaves the
            // socket null, so run does nothing.
            try {
                if(device!=null){
                    tmp = bluetoothAdapter
                            .getRemoteDevice(device.getAddress())
                            .createRfcommSocketToServiceRecord(SERVICE_UUID);
                }
                else{
                    notifyServiceEvent(DISCONNECTED, SERVICE_COMM_ERROR,
                            null);
                }

            } catch (IOException e) {
                SdkLog.logError(TAG,
                        "Error creating RFCOMM socket for " + connectedDevice.getName()
                                + ": " + e.getMessage());
                notifyServiceEvent(DISCONNECTED,
                        SERVICE_COMM_ERROR, null);
            }
            // Adopts the device as the binding only when none exists.
            if(boundDevice==null){
                boundDevice = connectedDevice;
            }
            // Overwrites the shared socket with the new one, or with null.
            socket.set(tmp);

        }

        /**
         * Closes and clears the shared socket; a close error is only logged.
         */
        private synchronized void closeSocket() {
            SdkLog.logInfo(TAG, "Close socket called??");
            if (socket.get() != null) {
                try {
                    socket.get().close();
                } catch (IOException e) {
                    SdkLog.logInfo(TAG, "Problem closing Bluetooth socket: " + e.getMessage());
                }
                socket.set(null);
            }
        }

        @Override
        public synchronized boolean abort() {
            SdkLog.logInfo(TAG, "Trying to abort auto connect for some reason");
            closeSocket();
            RssiMonitor autoConnectMonitor = rssiMonitor.get();
            if (autoConnectMonitor != null) {
                autoConnectMonitor.stopMonitoring();
            }
            return true;
        }

        @Override
        public void run() {

            // Nothing happens when socket creation failed in the constructor.
            if (socket.get() != null) {
                    // A binding cleared after construction, e.g. by unBind, stops the attempt.
                    if(boundDevice==null){
                        SdkLog.logError(TAG, "No Binding exists");
                        closeSocket();
                        return;
                    }

                // A running discovery competes with the connection attempt, so it is cancelled
                // first.
                bluetoothAdapter.cancelDiscovery();

                // Make a connection to the BluetoothSocket
                SdkLog.logInfo(TAG, "BluetoothServiceFinder: Waiting to connect to "
                        + device.getName());
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket.get().connect();
                } catch (IOException e) {

                    SdkLog.logError(TAG, "Bluetooth Socket threw an exception: " + e.getMessage());
                    try {
                        SdkLog.logError(TAG, "Trying Fallback.. ");

                        // Reflective fallback: createRfcommSocket(1) opens channel 1 directly
                        // instead of looking up the service record, so the remote UUID list is
                        // checked afterwards to confirm the service is offered.
                        Method m = socket.get().getRemoteDevice().getClass().getMethod("createRfcommSocket", new Class[] { int.class });

                        BluetoothSocket tmp= (BluetoothSocket) m.invoke(socket.get().getRemoteDevice(), Integer.valueOf(1));

                        socket.set(tmp);
                        // Short pause before connecting the fallback socket.
                        Thread.sleep(500);
                        socket.get().connect();
                        SdkLog.logInfo(TAG, "BluetoothServiceFinder: Connected through fallback socket to "
                                + device.getName() + " checking the UUIDs..");
                        int serviceFound = 0;
                        // getUuids can return null; that throws here and is handled like a failed
                        // connect.
                        for(ParcelUuid id : socket.get().getRemoteDevice().getUuids()){
                            if(id.toString().equals(SERVICE_UUID.toString())) {
                                serviceFound = 1;
                                break;
                            }
                        }
                        if(serviceFound==1) {
                            SdkLog.logInfo(TAG,
                                    "BluetoothServiceFinder: Successfully connected to Entrust service through fallback socket to "
                                            + device.getName());}
                        else{
                            throw new Exception ("Connected without Entrust Service");
                        }
                    }
                    catch(Exception e2){
                        SdkLog.logError(TAG, "Couldn't establish Bluetooth connection:"
                                + e2.getMessage());
                        closeSocket();
                        // For the configured auto-connect device the failure is thrown as
                        // IllegalStateException, so AutoConnectThread sleeps 2 s and tries again;
                        // other devices get DEVICE_NOT_REACHABLE and no retry.
                        if(isAutoConnectEnabled() && getAutoConnectDeviceName()!=null && getAutoConnectDeviceName().equals(device.getName())) {
                            //Fail fast, will get reattempted again
                            boundDevice=null;
                            connectedDevice=null;
                            throw new IllegalStateException("AutoConnect node " + device.getName() + " cannot be reached.");
                        }
                        notifyServiceEvent(DISCONNECTED, DEVICE_NOT_REACHABLE, null);
                        boundDevice=null;
                        connectedDevice = null;

                        return;
                    }
                }

                SdkLog.logInfo(TAG, "BluetoothServiceFinder: Successfully connected to "
                        + device.getName());
                // With auto-connect on, a proximity check runs before the session starts; a manual
                // connect goes straight to the session thread.
                if (isAutoConnectEnabled()) {
                    // The monitor runs only when the device has a stored proximity entry; without
                    // one the check is skipped.
                    rssiMonitor.set(new RssiMonitor(device, true));
                    if (rssiMonitor.get().isRunning()) {
                        SdkLog.logInfo(TAG, "Must check RSSI for AutoConnect!");
                        rssiMonitor.get().start();
                        int rssi = Integer.MAX_VALUE;
                        // Polls up to five times, 2 s apart, and stops the monitor after the first
                        // successful read so the loop ends; if the first read fails and the second
                        // succeeds, the check takes about 4 s.
                        for (int count = 0; rssiMonitor.get().isRunning() && count < 5; ++count) {
                            try {
                                Thread.sleep(2000);
                                rssi = rssiMonitor.get().getLastValue();
                                rssiMonitor.get().stopMonitoring();
                            } catch (IllegalStateException x) {
                                SdkLog.logInfo(TAG, "No data yet for RSSI value; sleep then try again");
                            } catch (InterruptedException e) {
                                SdkLog.logInfo(TAG, "Sleep waiting on RSSI data was interupted; try again");
                            }
                        }
                        // Short.MIN_VALUE marks a device that reported no RSSI.
                        if (rssi <= Short.MIN_VALUE) {
                            abort();
                            throw new IllegalStateException(
                                    "AutoConnect RSSI signal could not be determined.");
                        }
                        SdkLog.logInfo(TAG, "Got RSSI value for AutoConnect: " + rssi);
                        // Below the filter's baseline the attempt is aborted and thrown for a
                        // retry, e.g. a reading of -85 against a baseline of -70.
                        if (rssi < rssiMonitor.get().getThreshold()) {
                            abort();
                            throw new IllegalStateException(
                                    "AutoConnect RSSI signal is not strong enough.");
                        }
                    }


                    // Auto-connect may have been switched off during the RSSI wait, e.g. by a
                    // manual connect.
                    if (!isAutoConnectEnabled()) {
                        SdkLog.logInfo(TAG, "AutoConnect is no longer applicable!");
                        return;
                    }
                    try {
                        DataStore.getOptionsStore();
                    } catch (InitializationException e) {
                        SdkLog.logError(TAG, "SDK Initialization Exception", e);
                    }


                    // Auto-connect needs a loaded credential; without one it stops with
                    // ERROR_MISSING_IDENTITY.
                    if(softwareCredential==null){
                        SdkLog.logError(TAG, "Auto-connect identity has not been set!");
                        notifyServiceEvent(DISCONNECTED, ERROR_MISSING_IDENTITY, null);
                        return;
                    } else if (!SmartCredentialSDK.isActivationOrUsageAllowed(false)) {
                        SdkLog.logInfo(TAG,"AutoConnect cannot be established to an identity which cannot be used on an unsecured device");
                        abort();
                        notifyServiceEvent(DISCONNECTED, ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
                        return;
                    }
                }

                // The session runs on its own thread, so run returns right after starting it and
                // AutoConnectThread ends its pass instead of blocking for the whole session.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            InputStream is = socket.get().getInputStream();
                            OutputStream os = socket.get().getOutputStream();
                            //completed connection setup, reference it.
                            device.setCurrentConnection(socket.get());
                            // A failure path may have set the field to null, so it is recreated
                            // before the device is published.
                            if (connectedDevice == null)
                                connectedDevice = new AtomicReference<NamedBluetoothDevice>();
                            connectedDevice.set(device);
                            // Passes whether auto-connect is on, so the first event says how the
                            // connection was made.
                            runSession(is, os, isAutoConnectEnabled());
                        } catch (IOException e) {

                            SdkLog.logError(TAG,
                                    "Error setting up communication with Bluetooth Reader -> "
                                            + Log.getStackTraceString(e));
                            closeSocket();
                            // With auto-connect on, a stream setup failure is only logged.
                            if (!isAutoConnectEnabled())
                                notifyServiceEvent(DISCONNECTED,
                                        SERVICE_COMM_ERROR, null);
                        }
                    }

                }.start();
            }

        }
    }
    
    /**
     * Hands the connection to btleService.connect together with the loaded credential, and
     * publishes the device when it returns CONNECTED; runSession is not used on this path.
     */
    public class BleConnectionTask extends ConnectionTask {
        private final NamedBluetoothDevice device;

        private BleConnectionTask(NamedBluetoothDevice connectedDevice) {
            // Like the RFCOMM task, empties the connected-device reference up front.
            BluetoothService.this.connectedDevice = new AtomicReference<NamedBluetoothDevice>();
            device = connectedDevice;
            // A null device only reports SERVICE_COMM_ERROR here.
            if(device==null){
                notifyServiceEvent(DISCONNECTED, SERVICE_COMM_ERROR, null);
            }
            else if(boundDevice==null){
                boundDevice = connectedDevice;
            }

        }


        @Override
        public synchronized  boolean abort() {
            SdkLog.logInfo(TAG, "Trying to abort auto connect for some reason");
            cancelCurrentConnection();
            return true;
        }

        @Override
        public void run() {
            SdkLog.logInfo(TAG, "SC loaded:" + softwareCredential);
            // The identity and device-security checks run only for auto-connect; a manual BLE
            // connect goes straight to btleService.
            if (isAutoConnectEnabled()) {
                try {
                    DataStore.getOptionsStore();
                } catch (InitializationException e) {
                    SdkLog.logError(TAG, "SDK Initialization Exception", e);
                }
                if (softwareCredential==null) {
                    SdkLog.logError(TAG, "Auto-connect identity has not been set!");
                    notifyServiceEvent(DISCONNECTED, ERROR_MISSING_IDENTITY, null);
                    return;
                } else if (!SmartCredentialSDK.isActivationOrUsageAllowed(false)) {
                    SdkLog.logInfo(TAG,"AutoConnect cannot be established to an identity which cannot be used on an unsecured device");
                    abort();
                    notifyServiceEvent(DISCONNECTED, ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
                    return;
                }
            }

            // Needs initializeBLEComponents to have run; the returned status decides what is
            // published.
            BleStatusDetail result = btleService.connect(device.getAddress(),softwareCredential, isAutoConnectEnabled());

            // A null result is treated as unreachable and nothing is published.
            if(result==null){
                notifyServiceEvent(DISCONNECTED, DEVICE_NOT_REACHABLE, device);
                return;
            }
            SdkLog.logInfo(TAG, "BLE connection Thread returned with detail:" + result.getDetail());

            switch (result.getStatus()) {
                case CONNECTED:
                    if(connectedDevice==null){
                        connectedDevice = new AtomicReference<NamedBluetoothDevice>();
                    }
                    connectedDevice.set(device);
                    break;
                // A failed auto-connect throws so AutoConnectThread retries after 2 s; without
                // auto-connect the case falls through to default and returns.
                case DISCONNECTED:
                    connectedDevice=null;
                    boundDevice = null;
                    if (isAutoConnectEnabled()) {
                        throw new IllegalStateException("AutoConnect node " + device.getName() + " cannot be reached.");

                    }
                default:
                    break;
            }
        }
    }


    /**
     * Loads a SmartCredential's channel into softwareCredential on a background thread; onCreate
     * runs it on THREAD_POOL_EXECUTOR, while setCurrentIdentity uses the default serial executor.
     */
    public class CredentialLoadTask extends AsyncTask<Void, Void, Void> {

        private SmartCredential mIdentity;

        public CredentialLoadTask(SmartCredential identity) {
            mIdentity = identity;
        }

        @Override
        public Void doInBackground(Void... voids) {

			SdkLog.logInfo(TAG, "doInBackground software SC:"+mIdentity.getName());

            applySoftwareCredential(mIdentity);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Repeats auto-connect attempts until one returns without IllegalStateException or requestStop
     * clears its flag. Each pass looks up the configured device among bonded devices by
     * case-insensitive name and runs a connection task synchronously on this thread.
     */
    public class AutoConnectThread extends Thread {
        private AtomicBoolean runningAutoconnectListener;
        private OptionsStore options;
        /**
         * The task being run, kept so requestStop can abort it from another thread.
         */
        private AtomicReference<ConnectionTask> finder;

        public AutoConnectThread() {
            runningAutoconnectListener = new AtomicBoolean();
            // Without an adapter the flag starts false, so run exits at once and isRunning reports
            // false.
            runningAutoconnectListener.set(bluetoothAdapter != null);
            finder = new AtomicReference<ConnectionTask>();
            try {
                options = DataStore.getOptionsStore();
            } catch (InitializationException e) {
                SdkLog.logError(TAG, "SDK Initialization Exception",
                        e);
            }
        }

        public boolean isRunning() {
            return runningAutoconnectListener.get();
        }

        /**
         * compareAndSet makes only the first caller abort the task; later calls return true and do
         * nothing.
         */
        public boolean requestStop() {
            if (runningAutoconnectListener.compareAndSet(true, false)) {
                SdkLog.logInfo(TAG, "Requesting AutoConnectListener to stop");
                ConnectionTask serviceFindTask = finder.get();
                if (serviceFindTask != null) {
                    return serviceFindTask.abort();
                }

            }
            return true;
        }

        @Override
        public void run() {
            while (runningAutoconnectListener.get()) {
                SdkLog.logInfo(TAG, "Autoconnect attempt is now taking place");
                // Checked on each pass, so disabling auto-connect between retries ends the loop
                // after that pass.
                if (!autoConnectDisabledForSession.get() && isAutoConnectEnabled()) {
                    SdkLog.logInfo(TAG, "First loop:" +
                            "Bound device is:" + boundDevice);
                    // options was read once in the constructor and is reused here.
                    String deviceName = options.getAutoConnectDevice();
                    NamedBluetoothDevice autoConnectDevice = null;
                    Set<BluetoothDevice> bondedDevices = bluetoothAdapter
                            .getBondedDevices();

                    if (bondedDevices != null) {
                        for (BluetoothDevice bTDevice : bondedDevices) {
                            String btDeviceName = bTDevice.getName();
                            SdkLog.logInfo(TAG, "Bounded device:" + btDeviceName);
                            if (btDeviceName != null
                                    && btDeviceName.equalsIgnoreCase(deviceName)) {
                                autoConnectDevice = new NamedBluetoothDevice(bTDevice,
                                        btDeviceName, bTDevice.getAddress(), bTDevice.getType());
                                break;
                            }
                        }
                    }
                    if (autoConnectDevice == null) {
                        // A missing bond means the device was unpaired only when the adapter is
                        // on; with it off the bonded set is empty, so the setting is kept.
                        if (bluetoothAdapter.isEnabled()) {
                            options.setAutoConnect(false);
                            options.setAutoConnectDevice(null);
                            SdkLog.logInfo(TAG, "AutoConnect turned off since "
                                    + deviceName + " is no longer paired.");
                        }
                    } else if (isRunning() && getConnectedDevice() == null) {
                        try {
                            finder.set(createConnectionTask(autoConnectDevice));
                            // run is called directly, not on a new thread, so this pass blocks
                            // until the task's run returns.
                            finder.get().run();
                        } catch (IllegalStateException x) {
                            SdkLog.logWarning(TAG, x.getMessage());
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                            }
                            // retry after a failed attempt
                            continue;
                        } finally {
                            // Clears the task on every exit from the try, the continue included,
                            // so requestStop does not abort a finished task.
                            finder.set(null);
                        }

                    }
                }
                // A pass that returns normally ends the thread; only an IllegalStateException
                // loops again. For example, a failed connect to the auto-connect device throws,
                // sleeps 2 s and retries, while a successful RFCOMM connect returns once its
                // session thread starts, and this thread ends.
                runningAutoconnectListener.set(false);
            }

            SdkLog.logInfo(TAG, "AutoConnectListener is no longer running");
        }
    }

    /**
     * Runs discovery passes, each capped at 5 s and spaced 1 s apart, so the receiver can sample
     * the device's RSSI into an RssiFilter built from its stored proximity entry. This thread and
     * the receiver coordinate through performingDiscovery and wait/notify on the service instance.
     */
    public class RssiMonitor extends Thread {

        private AtomicBoolean running;
        /**
         * When true, readings are accepted before a session exists, and disconnects are not
         * reported to listeners.
         */
        private boolean isAutoConnectRequest = false;
        private AtomicReference<RssiFilter> rssiCollect;
        private NamedBluetoothDevice device;

        public RssiMonitor(NamedBluetoothDevice device, boolean isAutoConnectRequest) {
            running = new AtomicBoolean();
            rssiCollect = new AtomicReference<RssiFilter>();
            this.device = device;
            this.isAutoConnectRequest = isAutoConnectRequest;
            // running starts true only when a matching proximity entry exists; without one the
            // thread exits at once and stopMonitoring does nothing.
            running.set(loadRssiFilter());
        }

        private boolean loadRssiFilter() {

            try {
                // Matches the device name case-insensitively; any failure, including an
                // uninitialized SDK, leaves monitoring off.
                Set<ProximityEntry> prox = DataStore.getOptionsStore().decodeProximityDisconnect();
                for (ProximityEntry entry : prox) {
                    if ((entry.getName()).equalsIgnoreCase(device.getName())) {
                        rssiCollect.set(new RssiFilter(entry.getRssi()));
                        return true;
                    }
                }
            } catch (Exception e) {
                SdkLog.logError(TAG,
                        "Unable to initialize MonitorRSSI: " + e.toString());
            }
            return false;
        }

        public void stopMonitoring() {
            // Synchronizes on the service, the lock run waits on, so notify wakes the waiting
            // thread after running is cleared; compareAndSet makes repeated calls silent.
            synchronized (BluetoothService.this) {
                if (running.compareAndSet(true, false)) {
                    SdkLog.logInfo(TAG,
                            "Requesting MonitorRSSI to stop: " + Thread.currentThread().getId());
                    BluetoothService.this.notify();

                }
            }
        }

        /**
         * Returns the filter's verdict for this sample, and the receiver treats true as a reason
         * to disconnect; with no filter the answer is false.
         */
        public boolean recordSample(short value) {
            RssiFilter filter = rssiCollect.get();
            if (filter == null) {
                SdkLog.logWarning(TAG, "isDisconnect(value) No collector for RSSI values!");
                return false;
            }
            return filter.recordSample(value);
        }

        public boolean isRunning() {
            return running.get();
        }

        public int getThreshold() {
            RssiFilter filter = rssiCollect.get();
            if (filter == null) {
                SdkLog.logWarning(TAG, "getThreshold() No collector for RSSI values!");
                // Integer.MIN_VALUE means no reading can fall below the threshold.
                return Integer.MIN_VALUE;
            }
            return filter.getBaseline();
        }

        public boolean isDisconnect() {
            RssiFilter filter = rssiCollect.get();
            if (filter == null) {
                SdkLog.logInfo(TAG, "isDisconnect() No collector for RSSI values!");
                return false;
            }
            return filter.checkDisconnect();
        }

        /**
         * Throws IllegalStateException when no filter exists; the RFCOMM task's polling loop
         * catches it and tries again.
         */
        public int getLastValue() {
            RssiFilter filter = rssiCollect.get();
            if (filter == null) {
                SdkLog.logWarning(TAG, "getLastValue() No collector for RSSI values!");
                throw new IllegalStateException();
            }
            return filter.getLatestSample();
        }

        public NamedBluetoothDevice getDevice() {
            return device;
        }

        public boolean isAutoConnectRequest() {
            return isAutoConnectRequest;
        }

        @Override
        public void run() {
            TimerTask autoDiscoverTimeoutTask;
            Timer autoDiscoverTimer;
            SdkLog.logInfo(TAG, "MonitorRSSI started with thread id:" + Thread.currentThread().getId());
            // startDiscovery returns false when discovery cannot start, e.g. with the adapter off,
            // and that ends the loop.
            while (running.get() && bluetoothAdapter.startDiscovery()) {
                performingDiscovery.set(true);

                autoDiscoverTimer = new Timer();
                autoDiscoverTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (performingDiscovery.get()) {
                            bluetoothAdapter.cancelDiscovery();
                        }
                    }
                };
                // Caps a pass at 5 s; cancelling discovery sends DISCOVERY_FINISHED, which clears
                // performingDiscovery and wakes this thread.
                autoDiscoverTimer.schedule(autoDiscoverTimeoutTask, 5000);

                synchronized (BluetoothService.this) {
                    // The loop guards against spurious wake-ups; an interrupt ends the wait early.
                    while (performingDiscovery.get() && running.get()) {
                        try {
                            BluetoothService.this.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                // Cancels the timer so a pass that ended early does not have its timeout fire into
                // the next pass.
                autoDiscoverTimer.cancel();
                if (running.get()) {
                    try {
                        // A 1 s gap before the next pass.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        //NOP
                    }
                } else {
                    // Stopped while waiting, so a pass still in progress is cancelled.
                    bluetoothAdapter.cancelDiscovery();
                }
            }
            // Still running here means startDiscovery returned false, since stopping clears the
            // flag first.
            if (running.compareAndSet(true, false)) {
                SdkLog.logInfo(TAG, "MonitorRSSI: Failed to start Bluetooth Discovery");
            }
            SdkLog.logInfo(TAG, "MonitorRSSI stopped");
        }
    }

    /**
     * Replaces the credential that the next transceive uses; it runs on a background task thread.
     */
    private void applySoftwareCredential(SmartCredential identity){
        SdkLog.logInfo(TAG, "Set Software SC:" + identity.getName());
        softwareCredential = identity.getJavaScriptSmartCredential(this);
    }

    /**
     * Handed to clients in onBind; each call runs on the caller's thread and works directly on the
     * service's shared fields and the options store.
     */
    public class ServiceBinder extends Binder implements BluetoothServiceInterface {

        private boolean isAutoConnectDevice;

        private ServiceBinder() {
        }

        /**
         * Builds a task for the current binding without starting it, so the caller runs it;
         * building it also empties the connected-device reference.
         */
        public ConnectionTask getConnectionTask() {
            return createConnectionTask(boundDevice);
        }

        /**
         * Returns a connection task for the bound device.
         *
         * @return connection task
         */
        @Override
        public Runnable getBluetoothServiceFinder() {
            return getConnectionTask();
        }

        /**
         * Method to store the BT Device selected.
         *
         * @param namedBluetoothDevice device to store
         */
        @Override
        public void addBTDevice(NamedBluetoothDevice namedBluetoothDevice) {
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                List<NamedBluetoothDevice> devices = optionsStore
                        .decodeBTPairedDevices();
                // isDeviceInStore decodes the list again and matches names exactly.
                if (!isDeviceInStore(namedBluetoothDevice.getName())) {
                    devices.add(namedBluetoothDevice);
                    optionsStore.setBTPairedDevices(NamedBluetoothDevice
                            .encode(devices));
                }
            } catch (Exception e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
        }

        /**
         * Method to register the listeners for the events triggered in the
         * service like connection , errors with the proximity check
         *
         * @param bluetoothServiceListener
         */
        @Override
        public void addListener(BluetoothServiceListener bluetoothServiceListener) {
            if (bluetoothServiceListenerList == null) {
                bluetoothServiceListenerList = new CopyOnWriteArrayList<BluetoothServiceListener>();
            }
            // A listener already in the list is not added a second time.
            if (!bluetoothServiceListenerList.contains(bluetoothServiceListener)) {
                bluetoothServiceListenerList.add(bluetoothServiceListener);
            }
        }

        /**
         * Binds the given device, optionally as the auto-connect device.
         *
         * @param namedBluetoothDevice
         * @param isAutoConnect
         */
        @Override
        public void bind(NamedBluetoothDevice namedBluetoothDevice, boolean isAutoConnect) {
            isAutoConnectDevice=isAutoConnect;
            // An auto-connect bind drops the old binding first, so ERROR_ALREADY_BOUND is only
            // sent for a manual bind over an existing one; the new device replaces the old one
            // either way.
            if(isAutoConnect){
                boundDevice=null;
            }
            if(boundDevice!=null){
                notifyServiceEvent(DISCONNECTED,  ERROR_ALREADY_BOUND, boundDevice);
            }
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();

                if (isAutoConnect) {
                    optionsStore.setAutoConnectDevice(namedBluetoothDevice
                            .getName());
                    // The name is stored before starting, because AutoConnectThread finds the
                    // device by name; startAutoConnect still needs auto-connect enabled in the
                    // options.
                    startAutoConnect();
                } else {
                    // A manual bind stops a running auto-connect thread.
                    cancelAutoConnect();
                }
            } catch (InitializationException e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
            boundDevice = namedBluetoothDevice;
            SmartCredential s = getCurrentIdentity();

            // Starts loading the stored identity when no credential is loaded yet; the load
            // finishes asynchronously.
            if(softwareCredential==null && (s!=null)){
                setCurrentIdentity(s);
            }

            notifyServiceEvent(DISCONNECTED, DEVICE_BINDING_CHANGE, boundDevice);
        }

        /**
         * To clear all the devices used in the earlier transaction.
         */
        @Override
        public void clearBTDeviceStore() {
            // Failures, including an uninitialized SDK, are only logged.
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                List<NamedBluetoothDevice> devices = null;
                optionsStore.setBTPairedDevices(NamedBluetoothDevice
                        .encode(devices));
            } catch (Exception e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
        }

        /**
         * To cancel the previously persisted connection.
         *
         * @param connectedDevice
         */
        @Override
        public void closeConnection(NamedBluetoothDevice connectedDevice) {
            // The argument is ignored; the connected device, or else the bound one, is cancelled.
            cancelCurrentConnection();

        }

        /**
         * Checks the identity and binding for a manual connection and turns
         * auto-connect off.
         */
        @Override
        public void connect() {
            SmartCredential s = getCurrentIdentity();

            if(softwareCredential==null && (s!=null)){
                setCurrentIdentity(s);
            }
            // Without an identity a manual connect stops here; a stored one may still be loading.
            if(softwareCredential==null && s==null) {
                notifyServiceEvent(DISCONNECTED, ERROR_MISSING_IDENTITY, null);
                return;
            }
            SdkLog.logInfo(TAG, "SC loaded:" + softwareCredential);
            // A missing binding is reported but does not end the method, so auto-connect is still
            // turned off below.
            if(boundDevice==null){
                notifyServiceEvent(DISCONNECTED, ERROR_MISSING_DEVICE_BINDING, null);
            }
            if (isAutoConnectEnabled()) {
                // Persists auto-connect as off, so startAutoConnect and AutoConnectThread skip
                // later attempts until it is enabled again.
                setAutoConnectEnabled(false);
                notifyServiceEvent(DISCONNECTED,  DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT, null);
            }
        }


        /**
         * To disable the proximity check for current session.Makes no state
         * changes
         */
        @Override
        public void disableMonitorRSSI() {

            // Unregistering the receiver also stops ACL-disconnect and discovery handling for
            // monitors that sessions start.
            if(disabledMonitoringRSSI.compareAndSet(false, true)) {
                if (bluetoothReceiverRegistered.compareAndSet(true, false)) {
                    unregisterReceiver(bluetoothReceiver);
                }
                SdkLog.logInfo(TAG, "Request to disable RSSI Monitor");
                RssiMonitor monitor = rssiMonitor.get();
                if (monitor != null) {
                    monitor.stopMonitoring();
                }
            }

        }

        /**
         * To enable the proximity check for current session.Makes no state
         * changes,not enabled by default
         */
        @Override
        public boolean enableMonitorRSSI() {
            // Returns true only on the switch from disabled to enabled; it re-registers the
            // receiver and starts a monitor for a current connection.
            if(disabledMonitoringRSSI.compareAndSet(true,false)) {
                if (bluetoothReceiverRegistered.compareAndSet(false, true)) {
                    registerBluetoothReceiver();
                }
                NamedBluetoothDevice connectedDevice = getConnectedDevice();
                if (connectedDevice != null) {
                    rssiMonitor.set(new RssiMonitor(connectedDevice, false));
                    rssiMonitor.get().start();
                }
                return true;
            }
            else if(rssiMonitor.get()!=null && rssiMonitor.get().isRunning()){return false;}
            return false;
        }

        /**
         * Returns the list of all the devices currently added to the service.
         *
         * @return List<NamedBluetoothDevice> : List of registered devices
         */
        @Override
        public List<NamedBluetoothDevice> getBTDevices() {
            // Returns null if the store cannot be read.
            List<NamedBluetoothDevice> devices = null;
            try {
                devices = DataStore.getOptionsStore()
                        .decodeBTPairedDevices();
            } catch (Exception e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
            return devices;
        }

        /**
         * Returns the paired computer or uncategorized devices.
         *
         * @return List<NamedBluetoothDevice> : paired devices
         */
        @Override
        public List<NamedBluetoothDevice> getBondedDevices() {
            // Rebuilds the list on each call; with no adapter the previous list, or null, is
            // returned.
            loadPairedDevices();
            return namedPairedDevices;
        }

        /**
         * Returns the device currently bound to Entrust SDK
         *
         * @return NamedBluetoothDevice : Bound Device
         */
        @Override
        public NamedBluetoothDevice getBoundDevice() {
            return boundDevice;
        }

        /**
         * Returns the device connected to Entrust SDK
         *
         * @return NamedBluetoothDevice : Connected Device
         */
        @Override
        public NamedBluetoothDevice getConnectedDevice() {

            return (connectedDevice!=null)?(connectedDevice.get()):null;

        }

        /**
         * The SmartCredential that is currently set and active
         * @return SmartCredential
         */
        @Override
        public SmartCredential getCurrentIdentity() {
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                String username=null;
                // Same order as onCreate: the auto-connect identity wins over the current
                // credential name.
                if(optionsStore.getAutoConnectIdentity()==null){
                    username = optionsStore.getCurrentSmartCredentialName();
                }
                else{
                    username = optionsStore.getAutoConnectIdentity();
                }
                if (username != null) {
                    Context ctx = getApplicationContext();
                    return SmartCredentialStore.getInstance(ctx)
                            .getSmartCredentialWithName(username);
                }
            } catch (InitializationException e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
            return null;
        }

        /**
         * Returns the signal strength threshold set for the given Bluetooth
         * device, or -1 if none is set.
         *
         * @param namedBluetoothDevice
         */
        @Override
        public int getRssiConnectionThreshold(
                NamedBluetoothDevice namedBluetoothDevice) {
            try {
                Set<ProximityEntry> prox = DataStore.getOptionsStore()
                        .decodeProximityDisconnect();
                for (ProximityEntry entry : prox) {
                    // An exact, case-sensitive name match, while the RSSI monitor and
                    // removeRssiConnectionThreshold match case-insensitively.
                    if ((entry.getName()).equals(namedBluetoothDevice.getName())) {
                        return entry.getRssi();
                    }
                }
            } catch (Exception e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
            return -1;
        }

        /**
         * Creates the BLE service and registers the BLE event listener.
         */
        @Override
        public void initializeBLEComponents() {
            // Idempotent: the BLE service and its listener are created once; this must run before
            // BLE connects, scans or disconnects.
            if (btleService == null) {
                btleService = BluetoothLEService.getInstance(getApplicationContext());
            }
            if (bleEventsListener == null) {
                bleEventsListener = new BleEventListener();
                btleService.addListener(bleEventsListener);
            }
        }

        @Override
        public boolean isAutoConnectDisabledForSession() {
            return autoConnectDisabledForSession.get();
        }

        /**
         * Method to check if Bluetooth auto connect is enabled
         *
         * @return true if auto connect is enabled
         */
        @Override
        public boolean isAutoConnectEnabled() {
            return BluetoothService.this.isAutoConnectEnabled();
        }

        /**
         * Method Check whether BLE communication protocol is supported or not on the current device
         *
         * @return true if BLE communication protocol supported otherwise false
         */
        @Override
        public boolean isBLESupported() {
            // Initializes the BLE components on first use.
            if (btleService == null) {
                initializeBLEComponents();
            }
            return btleService.isBluetoothLeSupported();
        }

        @Override
        public boolean isClassic(NamedBluetoothDevice currentBoundDevice) {
            return isClassicDevice(currentBoundDevice);
        }

        @Override
        public boolean isDeviceInStore(String namedBluetoothDeviceName) {
            List<NamedBluetoothDevice> list;
            boolean found = false;
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                list = optionsStore.decodeBTPairedDevices();
                // Exact name match; a store that cannot be read reports not found.
                for (NamedBluetoothDevice entry : list) {
                    if ((entry.getName()).equals(namedBluetoothDeviceName)) {
                        found = true;
                        SdkLog.logInfo(TAG, "Device:"+namedBluetoothDeviceName+"is already in store. Skipping");
                        break;
                    }
                }
            } catch (Exception e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
            return found;
        }


        @Override
        public void removeAllListeners() {
            // Emptying the list makes all notify methods skip their listeners until addListener
            // adds one.
            bluetoothServiceListenerList.clear();

        }

        @Override
        public void removeBTDevice(String namedBluetoothDeviceName) {
            List<NamedBluetoothDevice> list;
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                list = optionsStore.decodeBTPairedDevices();
                Iterator<NamedBluetoothDevice> it = list.iterator();
                // Removes each stored device whose name matches case-insensitively, then writes
                // the list back.
                while (it.hasNext()) {
                    if (it.next().getName()
                            .equalsIgnoreCase(namedBluetoothDeviceName))
                        it.remove();

                }
                optionsStore.setBTPairedDevices(NamedBluetoothDevice
                        .encode(list));
            } catch (Exception e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
        }

        /**
         * To remove the listeners registered as part of initialization,must be
         * called as part of de-initialization
         *
         * @param bluetoothServiceListener
         */
        @Override
        public void removeListener(BluetoothServiceListener bluetoothServiceListener) {
            if (bluetoothServiceListenerList != null
                    && bluetoothServiceListenerList.contains(bluetoothServiceListener)) {
                bluetoothServiceListenerList.remove(bluetoothServiceListener);
            }

        }

        /**
         * To remove signal strength threshold set for given bluetooth device
         *
         * @param namedBluetoothDeviceName
         */
        @Override
        public void removeRssiConnectionThreshold(String namedBluetoothDeviceName) {
            Set<ProximityEntry> set;
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                set = optionsStore.decodeProximityDisconnect();
                Iterator<ProximityEntry> it = set.iterator();
                // Removes each entry whose name matches case-insensitively, then writes the set
                // back.
                while (it.hasNext()) {
                    if (it.next().getName()
                            .equalsIgnoreCase(namedBluetoothDeviceName))
                        it.remove();

                }
                optionsStore.setProximityDisconnect(ProximityEntry.encode(set));
            } catch (Exception e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
        }

        /**
         * Allows disabling or enabling the auto connect attempt for the current
         * session
         */
        @Override
        public void setAutoConnectDisabledForSession(boolean flag) {
            // Kept in memory only; the options-store setting is left unchanged.
            autoConnectDisabledForSession.set(flag);
        }

        /**
         * Use this method to enable or disable the autoconnect feature
         *
         * @param flag
         */
        @Override
        public void setAutoConnectEnabled(boolean flag) {
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                optionsStore.setAutoConnect(flag);
            } catch (InitializationException e) {
                SdkLog.logInfo(TAG,
                        "Unable to persist auto connect device and identity");
            }
        }

        @Override
        public void setCurrentIdentity(SmartCredential currentIdentity) {

            // Loads on the serial AsyncTask executor, then persists the name as the auto-connect
            // identity, which getCurrentIdentity and onCreate prefer from then on.
            new CredentialLoadTask(currentIdentity).execute();
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                optionsStore.setAutoConnectIdentity(currentIdentity.getName());
            } catch (InitializationException e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }
        }

        /**
         * To set the signal strength threshold for the bluetooth device
         *
         * @param namedBluetoothDevice
         * @param threshold
         */
        @Override
        public void setRssiConnectionThreshold(NamedBluetoothDevice namedBluetoothDevice, int threshold) {
            Set<ProximityEntry> prox;
            try {
                OptionsStore optionsStore = DataStore.getOptionsStore();
                prox = optionsStore.decodeProximityDisconnect();
                // Adds an entry for the device name and writes the whole set back.
                prox.add(new ProximityEntry(namedBluetoothDevice.getName(),
                        threshold));
                optionsStore.setProximityDisconnect(ProximityEntry.encode(prox));
            } catch (Exception e) {
                SdkLog.logError(TAG, "SDK Initialization Exception", e);
            }

        }

        @Override
        public void startDiscovery(final String deviceName) {

            if (btWorker == null) {
                // Created once; its signal-strength callbacks are forwarded to the registered
                // listeners.
                btWorker = new BluetoothWorker(getApplicationContext()) {
                    @Override
                    public void onSignalStrength(
                            BluetoothConnectionStatus deviceConnectionStatus,
                            BluetoothConnectionDetail deviceConnectionDetail,
                            int signalStrength) {
                        notifySignalStrength(deviceConnectionStatus,
                                deviceConnectionDetail, signalStrength);

                    }
                };
            }
             btWorker.startDiscovery(deviceName);
        }

        @Override
        public void stopDiscovery() {
            if (btWorker != null) {
                btWorker.stopDiscovery();
            }
        }

        /**
         * Starts the discovery of BLE devices
         */
        @Override
        public void startBLEScanning() {
            // Needs initializeBLEComponents first, otherwise btleService is null.
            btleService.startScan();
        }

        /**
         * Stops the discovery of BLE devices
         */
        @Override
        public void stopBLEScanning() {
            btleService.stopScan();
        }

        @Override
        public void unBind() {
            // Cancels the active connection before clearing the binding, so
            // cancelCurrentConnection can still fall back to the bound device.
            SdkLog.logError(TAG, "Unbind request for device:" + boundDevice);
            closeConnection(boundDevice);
            boundDevice = null;
            notifyServiceEvent(DISCONNECTED, DEVICE_BINDING_CHANGE, null);
        }

        /**
         * Returns the list of the BLE Peripheral devices that were discovered during scanning
         *
         * @return List<NamedBluetoothDevice>
         */
        @Override
        public List<NamedBluetoothDevice> getBLEScannedPeripherals() {
            return null;
        }

    }


    /**
     * Bridges BluetoothLEService callbacks to this service's listeners and connection state.
     */
    public class BleEventListener implements BluetoothLEListener {

        private BleEventListener() {
        }

        @Override
        public void onPeripheralEvent(BluetoothConnectionDetail deviceConnectionDetail, NamedBluetoothDevice btDevice) {
            // Peripheral events are passed to the listeners unchanged.
            notifyScannedBLEPeripheral(btDevice, deviceConnectionDetail);
        }

        @Override
        public void onConnectionStatusChanged(BleStatusDetail result) {


            // A BLE disconnect clears the connected device and the binding and sends
            // REFRESH_STATUS before the status filter below is applied.
            if(result.getStatus()== BluetoothConnectionStatus.DISCONNECTED){
                connectedDevice=null;
                boundDevice = null;

                notifyServiceEvent(CONNECTED, REFRESH_STATUS, null);
                SdkLog.logInfo(TAG, "Disconnected. GATT status code:" + result.getGattStatus());
                // with auto-connect on, only GATT status 19, 8 and 0 are passed on to listeners
                if ((result.getGattStatus() != 19 && result.getGattStatus() != 8 && result.getGattStatus() != 0
                        || !isAutoConnectEnabled()) && isAutoConnectEnabled()) {
                    return;
                }
            }
            // With auto-connect off, every status is forwarded; with it on, a disconnect with GATT
            // status 5 is dropped after the refresh, while status 8 reaches the listeners.
            notifyServiceEvent(result.getStatus(), result.getDetail(), result.getDevice());
        }


    }

}

/*
 * Connects the app to the SDK Bluetooth service and turns that service's events into app-level
 * pairing and connection callbacks. startBluetoothService starts and binds the service, and
 * serviceConnection then attaches the binder, pushes the active identity and tells
 * connectionListener that the device list changed. serviceListener filters the service's events,
 * records the last device and state in connectionState, and posts each change to statusListener on
 * handler. connectionState is shared: serviceListener and forgetDevice write it, and
 * getPairedDevices reads it. The auto-reconnect preference is re-read on every call that needs it
 * rather than cached.
 */
package app.core;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import shared.AppInjector;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceListener;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Links the app to the SDK Bluetooth service. The constructor passes this instance to AppInjector,
 * and preferences, handler and credentialsProvider must be set before use. bluetoothService stays null
 * until the service binds.
 */
public class BluetoothSyncManager {
    /**
     * Set only by attachService and cleared by onServiceDisconnected; connectToDevice,
     * forgetDevice and applyActiveIdentity dereference it directly, so they must run only after
     * the service has been attached.
     */
    public BluetoothServiceInterface bluetoothService;
    public PairingCallbacks statusListener;
    public SharedPreferences preferences;
    public Thread scanThread;
    public Handler handler;

    /**
     * Starts with a null device and STATE_UNDEFINED, so the first connection event always differs
     * from it and is reported.
     */
    public Pair<NamedBluetoothDevice, PairedDevice.DeviceState> connectionState = new Pair<>(
            null, PairedDevice.DeviceState.STATE_UNDEFINED);

    public Context context;
    public DeviceListener connectionListener;
    public CredentialsProvider credentialsProvider;

    public BluetoothSyncManager() {
        AppInjector.get().inject(this);
    }

    /**
     * Any bound device with a different name is closed and unbound before the target is bound, so
     * only one device is bound at a time; in manual mode the method then connects explicitly and
     * runs the service finder on scanThread.
     */
    public void connectToDevice(PairedDevice pairedDevice) {
        Log.i("EntrustBluetoothHandler", "Trying to connect");
        NamedBluetoothDevice boundDevice = bluetoothService.getBoundDevice();
        NamedBluetoothDevice device = pairedDevice.getDevice();
        // Devices are matched by name through TextUtils.equals, which treats two null names as
        // equal; a bound device with the same name is kept and reused.
        if (boundDevice != null && !TextUtils.equals(boundDevice.getName(), device.getName())) {
            bluetoothService.closeConnection(boundDevice);
            bluetoothService.unBind();
        }
        bluetoothService.addListener(serviceListener);

        boolean autoReconnectEnabled = this.isAutoReconnectEnabled();
        bluetoothService.setAutoConnectEnabled(autoReconnectEnabled);
        // Re-read because the unBind above may have cleared the bound device; if a same-named
        // device stayed bound, bind is skipped.
        boundDevice = bluetoothService.getBoundDevice();
        if (boundDevice == null) {
            Log.i("EntrustBluetoothHandler", "Binding to:" + (device == null ? "" : device.getName()));
            bluetoothService.bind(device, autoReconnectEnabled);
        }

        // With auto reconnect on, the bind above already asks the service to connect; a second
        // connection task would share its socket. Only manual mode needs an explicit connect.
        if (autoReconnectEnabled) {
            return;
        }
        Log.i("EntrustBluetoothHandler", "Connecting to:" + (device != null ? device.getName() : ""));
        bluetoothService.connect();

        Runnable bluetoothServiceFinder = bluetoothService.getBluetoothServiceFinder();
        // With no finder, no scan thread is created and the explicit connect is the only attempt.
        if (bluetoothServiceFinder == null) {
            return;
        }

        // Exceptions from the finder end the thread after a warning, and the warning is logged
        // only while a device is still bound; notifyConnectionStatus later drops this reference.
        scanThread = new Thread(() -> {
            try {
                bluetoothServiceFinder.run();
            } catch (Exception e) {
                if (bluetoothService.getBoundDevice() != null) {
                    Log.w("EntrustBluetoothHandler",
                            "Cannot connect to device " + bluetoothService.getBoundDevice().getName(), e);
                }
            }
        });
        scanThread.start();
    }

    /**
     * The device is kept in connectionState but marked STATE_PAIRED_DEVICE, so getPairedDevices
     * lists it as merely paired; auto-connect is switched off so the service does not bind to it
     * again on its own.
     */
    public void forgetDevice() {
        bluetoothService.unBind();
        bluetoothService.setAutoConnectEnabled(false);
        connectionState = new Pair<>(connectionState.first, PairedDevice.DeviceState.STATE_PAIRED_DEVICE);
    }

    /**
     * Returns an empty list until the service is attached. Each bonded device is compared with the
     * bound device when auto-reconnect is on, or the connected device otherwise. Example: bonded A
     * and B, auto-reconnect on, B bound, last state STATE_CONNECTED_DEVICE, gives A as paired and
     * B as connected. The matched device takes connectionState.second whichever device
     * connectionState.first names.
     */
    public List<PairedDevice> getPairedDevices() {
        if (bluetoothService == null) {
            return new ArrayList<>();
        }
        List<NamedBluetoothDevice> bondedDevices = bluetoothService.getBondedDevices();
        List<PairedDevice> pairedDevices = new ArrayList<>();
        NamedBluetoothDevice boundDevice = isAutoReconnectEnabled() ? bluetoothService.getBoundDevice()
                : bluetoothService.getConnectedDevice();
        for (NamedBluetoothDevice d : bondedDevices) {
            pairedDevices.add(new PairedDevice(d, d.equals(boundDevice) ?
                    connectionState.second : PairedDevice.DeviceState.STATE_PAIRED_DEVICE));
        }
        Log.v("EntrustBluetoothHandler", "Paired devices = " + pairedDevices);

        return pairedDevices;
    }

    public boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on hardware without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e("EntrustBluetoothHandler", "Device does not support Bluetooth");
            return false;
        }
        return adapter.isEnabled();
    }

    public void notifyConnectionStatus(boolean isSuccess) {
        // The scan thread reference is dropped unless its interrupt flag is set, so a later
        // connect starts a fresh thread.
        if (scanThread != null && !scanThread.isInterrupted()) {
            scanThread = null;
        }
        if (statusListener == null) {
            return;
        }

        // handler must be set; posting runs the listener on the handler's looper thread rather
        // than the caller's.
        handler.post(() -> notifyListener(isSuccess));
    }

    /**
     * Re-applies the current auto-reconnect preference by re-binding the already bound device with
     * the new flag; it does nothing if the service is missing or nothing is bound.
     */
    public void refreshAutoConnect() {
        if (bluetoothService == null) {
            return;
        }
        boolean isAutoReconnect = isAutoReconnectEnabled();
        bluetoothService.setAutoConnectEnabled(isAutoReconnect);
        NamedBluetoothDevice boundDevice = bluetoothService.getBoundDevice();
        if (boundDevice != null) {
            bluetoothService.bind(boundDevice, isAutoReconnect);
        }
    }

    /**
     * credentialsProvider must be set. The identity is pushed only when there is an active
     * credential and the provider returns a non-null identity.
     */
    public void applyActiveIdentity() {
        if (credentialsProvider.getActiveCredential() != null) {
            CredentialIdentity identity = credentialsProvider.getIdentity();
            if (identity != null) {
                bluetoothService.setCurrentIdentity(identity.getSmartCredential());
            }
        } else {
            Log.w("EntrustBluetoothHandler", "There are no active credentials");
        }
    }

    /**
     * The field is assigned first, because the listener registration below goes through it.
     */
    public void attachService(BluetoothServiceInterface service) {
        this.bluetoothService = service;
        service.setAutoConnectEnabled(isAutoReconnectEnabled());
        bluetoothService.addListener(serviceListener);
        // Paired computers that are BLE peripherals are reached through the service's BLE part.
        service.initializeBLEComponents();
    }

    /**
     * Runs on the handler thread; statusListener was non-null when the post was made.
     */
    private void notifyListener(boolean isSuccess) {
        statusListener.onConnectionResult(isSuccess);
    }

    /**
     * startService must succeed first because bindService uses flags 0, so the binding does not
     * create the service itself. A true result only means the bind request was accepted;
     * attachment happens later in onServiceConnected.
     */
    public boolean startBluetoothService() {
        if (context == null) {
            return false;
        }
        Intent serviceIntent = new Intent(context, BluetoothService.class);
        ComponentName serviceName = context.startService(serviceIntent);

        if (serviceName == null) {
            Log.e("EntrustBluetoothHandler", "Unable to start Bluetooth service");
            return false;
        }

        boolean isBound = context.bindService(serviceIntent, serviceConnection, 0);
        if (!isBound) {
            Log.e("EntrustBluetoothHandler", "Unable to bind to Bluetooth service");
            return false;
        }

        return true;
    }

    /**
     * The bluetoothService field is not cleared here, so it still holds the service after
     * unbinding.
     */
    public void stopBluetoothService() {
        if (context == null) {
            return;
        }

        if (scanThread != null) {
            scanThread.interrupt();
        }
        if (bluetoothService != null) {
            bluetoothService.removeListener(serviceListener);
        }
        context.unbindService(serviceConnection);
    }

    /**
     * Receives events from the SDK service; only serviceEvent changes state, and the other
     * callbacks are empty or log.
     */
    public BluetoothServiceListener serviceListener = new BluetoothServiceListener() {
        @Override
        public void scannedBLEPeripheral(BluetoothConnectionDetail bluetoothConnectionDetail,
                                         NamedBluetoothDevice namedBluetoothDevice) {
        }

        @Override
        public void serviceEvent(BluetoothConnectionStatus status,
                                 BluetoothConnectionDetail detail, NamedBluetoothDevice device) {

            Log.d("EntrustBluetoothHandler", "Service status " + status.name());
            Log.d("EntrustBluetoothHandler", "Service detail " + detail.name());

            Log.i("EntrustBluetoothHandler",
                    "Service Event: " + status.name() + " Detail: " + detail.name()
                            + " Device: " + (device == null ? "null" : device.getName()));

            // Any status other than CONNECTED counts as a failure, including intermediate states.
            boolean isSuccess = status.equals(BluetoothConnectionStatus.CONNECTED);
            PairedDevice.DeviceState deviceState = isSuccess ? PairedDevice.DeviceState.STATE_CONNECTED_DEVICE
                    : PairedDevice.DeviceState.STATE_CONNECTION_FAILED;
            Pair<NamedBluetoothDevice, PairedDevice.DeviceState> currentState = new Pair<>(device, deviceState);

            // Only the six details accepted by isConnectionEvent are reported, and a repeat of the
            // same device and state pair is dropped. Example: two DEVICE_CONNECTION_LOST events
            // for one device give STATE_CONNECTION_FAILED twice, and only the first reaches
            // statusListener.
            if (isConnectionEvent(detail) && !currentState.equals(connectionState)) {
                Log.d("EntrustBluetoothHandler", "Notifying on connection status");
                connectionState = currentState;
                notifyConnectionStatus(isSuccess);
            }
        }

        // APDU_PROCESS_STARTED counts as a connection event, so a CONNECTED status during APDU
        // processing also updates and reports the state.
        public final boolean isConnectionEvent(BluetoothConnectionDetail detail) {
            switch (detail) {
                case DEVICE_CONNECTION_ESTABLISHED:
                case DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED:
                case DEVICE_CONNECTION_LOST:
                case DEVICE_NOT_REACHABLE:
                case DEVICE_OUT_OF_RANGE:
                case APDU_PROCESS_STARTED:
                    return true;
                default:
                    return false;
            }
        }

        // Signal strength is only logged and never changes connectionState.
        @Override
        public void signalStrengthEvent(BluetoothConnectionStatus bluetoothConnectionStatus,
                                        BluetoothConnectionDetail bluetoothConnectionDetail, int signalStrength) {
            Log.i("EntrustBluetoothHandler", "Signal Strength Event: "
                    + bluetoothConnectionStatus.name() + "-" + bluetoothConnectionDetail.name() + "-" + signalStrength);
        }
    };

    /**
     * When the preference has never been written, this returns true, so auto-reconnect is on by
     * default; preferences must be set before the first call.
     */
    public boolean isAutoReconnectEnabled() {
        return preferences.getBoolean("pref_bluetooth_autoreconnect", true);
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("EntrustBluetoothHandler", "Bluetooth service connected");
            // The binder is cast directly, so the bound service must return a binder that
            // implements BluetoothServiceInterface.
            attachService((BluetoothServiceInterface) service);
            applyActiveIdentity();
            if (connectionListener != null) {
                connectionListener.onDevicesChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i("EntrustBluetoothHandler", "Service has died!");
            // Listeners are told to refresh before the field is cleared; from then on
            // getPairedDevices returns an empty list until the service binds again.
            if (connectionListener != null) {
                connectionListener.onNeedsRefresh();
            }
            bluetoothService = null;
        }

    };

    public void setConnectionListener(DeviceListener l) {
        this.connectionListener = l;
    }

    public void setStatusListener(PairingCallbacks statusListener) {
        this.statusListener = statusListener;
    }
}

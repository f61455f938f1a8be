/*
 * Runs a background service that answers NFC card-emulation commands. receiveApdu puts each APDU
 * in a single pending slot and wakes a worker thread through a shared lock. The worker sends the
 * APDU through the current smart credential's card channel, then returns the reply through the
 * HostApduService that received the command. The credential is taken from the field or, when that
 * is null, loaded by the auto-connect name saved in preferences. Status events go to registered
 * listeners, and debug events are filtered out unless debug notifications are enabled.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.solrator.identityGuard.mobilesc.sdk.NotificationConfig;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.credential.ByteArrayCodec;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NfcService extends Service {
	
 	private static String TAG = NfcService.class.getName();
    /**
     * Monitor used only for wait and notify between receiveApdu and the worker loop; the pending
     * slot itself is read and written outside it.
     */
    private final Object lock = new Object();
    private volatile Thread apduThread;
    /**
     * Single-slot hand-off from receiveApdu to the worker. A newer APDU replaces one the worker
     * has not yet taken, and the worker clears the slot once it has read it.
     */
    private volatile PendingApdu pendingApdu;

    /**
     * Set in onCreate and cleared in onDestroy; HostApduServiceImpl checks it to decide whether
     * the APDU has to travel in the start intent.
     */
    private static volatile NfcService instance = null;
    /**
     * Stays null until setCurrentCredential is called or a lazy load from the saved auto-connect
     * name succeeds.
     */
    private SmartCredential credential;
    private volatile IBinder binder = new NfcServiceBinder();
    /**
     * Copy-on-write, so notifyListeners can iterate on the worker thread while listeners are added
     * or removed on other threads.
     */
    private List<NfcServiceListener> listeners = new CopyOnWriteArrayList<NfcServiceListener>();
    /**
     * When false, notifyListeners drops statuses flagged as debug.
     */
    private Boolean debugNotifications = false;

    /**
     * The same id goes to startForeground and to cancel in onDestroy.
     */
    private final int NOTIFY_ID = 102;
    /** The start intent's extra carrying the APDU that started the service. */
    static final String EXTRA_APDU = "apdu";
    
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	public static NfcService getInstance() {
		return instance;
	}

	/**
	 * Returns the same static field as getInstance; NfcServiceBinder reaches the service through
	 * this method.
	 */
	public static NfcService getRunningInstance() {
		return instance;
	}
	
	@Override
    public void onCreate() {
		// Static access relies on this being set before any caller uses getInstance or the binder;
		// it is cleared on destroy.
		instance = this;
    	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// build and present a simple notification to keep the service alive in the background on Android 8.0+
        	
        	String channelID = "NfcService_service";
        	
        	NotificationConfig  nc = NotificationConfig.getInstance();
        	
			SdkLog.logInfo(TAG, "Starting BluetoothService as a foreground Service");

			// Tapping the notification opens the system app-details screen for the package named
			// in NotificationConfig.
			Intent notificationIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + nc.getPackageName());
			notificationIntent.setData(uri);
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			//channel ID should be same
			NotificationChannel chan = new NotificationChannel(channelID, "NfcService", NotificationManager.IMPORTANCE_NONE);
        	
			NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.createNotificationChannel(chan);

			NotificationCompat.Builder mNotifyBuilder;
			mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), channelID);
            Notification notification = mNotifyBuilder.setCategory("service").setPriority(NotificationCompat.PRIORITY_MIN).setSmallIcon(nc.getNotificationIcon()).setContentIntent(pendingIntent).setContentText(nc.getNotificationDescription()).setContentTitle(nc.getNotificationTitle()).build();
            
            startForeground(NOTIFY_ID, notification);
		}
		
		SdkLog.logInfo(TAG, "NfcService service onCreate() been complete");	
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SdkLog.logInfo(TAG, "NFC service has been started");
		// Tolerates a null intent. Only a start sent by HostApduServiceImpl while no instance
		// existed carries the APDU extra.
		byte[] apdu = intent == null ? null : intent.getByteArrayExtra(EXTRA_APDU);
		if (apdu != null) {
			// The responder is the HostApduServiceImpl that forwarded the command; receiveApdu
			// drops the APDU if it is null.
			receiveApdu(apdu, HostApduServiceImpl.getInstance());
		}
		// START_NOT_STICKY means the system does not recreate the service on its own after killing
		// it.
		return android.app.Service.START_NOT_STICKY;
	}
    
    @Override
    public void onDestroy() {
		// Cleared first so HostApduServiceImpl treats the service as absent and sends the next
		// APDU in a new start intent.
		instance = null;
		if(this.apduThread != null)
		{
	        // The interrupt ends the worker's wait; the worker then resets the connection type
	        // itself and returns.
	        this.apduThread.interrupt();
			SmartCredentialSDK.setConnectionType("BLUETOOTH");
           
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(NOTIFY_ID);
		}
    }

    /**
     * Static entry the binder uses to reach the private lazy loader.
     */
    public static SmartCredential credentialOf(NfcService nfcService) {
        return nfcService.getOrLoadCredential();
    }

    /**
     * Loads only while the field is null, so the saved name never replaces a credential set
     * through setCurrentCredential. The method returns null when nothing can be loaded.
     */
    private SmartCredential getOrLoadCredential() {
        if(this.credential == null) {
            this.loadAutoConnectCredential();
        }

        return this.credential;
    }

    private void loadAutoConnectCredential()
    {
        // setCurrentCredential stores this name. If no name is stored, nothing is loaded and the
        // field stays null.
        String autoLoadCredName = NfcServicePreferences.getAutoConnectSmartCredentialName(this);
        if(autoLoadCredName != null)
        {
            SdkLog.logInfo(TAG, "Auto loading Smart Credential: " + autoLoadCredName);
            SmartCredentialStore scStore = SmartCredentialStore.getInstance(this);
            // Leaves the field null when the store has no credential by that name, so the next
            // call tries again.
            this.credential = scStore.getSmartCredentialWithName(autoLoadCredName);
            if(this.credential != null)
            {
                SdkLog.logDebug(TAG, "Loaded SC: " + this.credential.getName());
            }
        }
    }

    /**
     * Keeps at most one worker: it returns early while an earlier thread is still alive.
     */
    private void startApduWorker() {
        SdkLog.logDebug(TAG, "init apdu processor called");

        if(this.apduThread != null && this.apduThread.isAlive()) {
            return;
        }

        // Cleared before the new thread starts. receiveApdu fills the slot right after this call
        // returns, so the APDU that triggered the start is kept.
        this.pendingApdu = null;
        this.apduThread = new Thread(new ApduWorker(this));
        this.apduThread.start();
    }

    public static void runApduLoop(NfcService nfcService) {
        nfcService.processApdus();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void processApdus() {
        SdkLog.logDebug(TAG, "processApdu called");

        // Resolved once per worker. If nothing loads, the worker reports the error and exits, and
        // the next receiveApdu starts a fresh worker.
        SmartCredential credential = this.getOrLoadCredential();
        if(credential == null) {
            this.notifyListeners(NfcStatus.ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL, "");
            return;
        }

        // Switches the connection type to NFC for the worker's lifetime; it goes back to BLUETOOTH
        // when the worker is interrupted.
        SmartCredentialSDK.setConnectionType("NFC");
        JavaScriptCardChannel jsSmartCredential = credential.getJavaScriptSmartCredential(instance.getApplicationContext());
        SdkLog.logInfo(TAG, "Set connection type");

        while(true) {
            if(this.pendingApdu != null) {
                // The slot is cleared right after it is read, so an APDU stored during processing
                // is picked up on the next pass.
                final byte[] incomingApdu = this.pendingApdu.apdu;
                final HostApduService serviceInstance = this.pendingApdu.responder;
                this.pendingApdu = null;
                // An identity chosen since the last APDU gets this one and the ones after it.
                if(this.credential != credential) {
                    credential = this.credential;
                    jsSmartCredential = credential.getJavaScriptSmartCredential(instance.getApplicationContext());
                }

                this.notifyListeners(NfcStatus.DEBUG_APDU_RECEIVED, ByteArrayCodec.toHex(incomingApdu));
                // The card channel returns the reply synchronously. The reply is sent through the
                // same HostApduService that received the command, which is why processCommandApdu
                // can return null.
                byte[] responseApdu = jsSmartCredential.transceiveToolkit(incomingApdu);
                serviceInstance.sendResponseApdu(responseApdu);
                this.notifyListeners(NfcStatus.DEBUG_APDU_SENT, ByteArrayCodec.toHex(responseApdu));

                // Loops back without waiting, so an APDU stored during processing is handled at
                // once.
                continue;
            }
            else {
                try {
                    synchronized (this.lock) {
                        // Checked again under the lock, which receiveApdu takes to notify, so a
                        // wake-up cannot fall between the check and wait().
                        if (this.pendingApdu == null)
                            this.lock.wait();
                    }
                }
                catch (InterruptedException e) {
                    SdkLog.logInfo(TAG, "APDU worker thread shutting down");
                    // Drops any unanswered APDU so that a later worker does not answer it.
                    this.pendingApdu = null;
                    SmartCredentialSDK.setConnectionType("BLUETOOTH");
                    return;
                }
            }
        }
    }

    /**
     * A null argument is logged and ignored, and the current credential is kept. A non-null
     * credential is also saved by name so it auto-loads after a restart, and the worker switches
     * to it at its next APDU.
     */
    public void setCurrentCredential(SmartCredential smartCredential) {
        if(smartCredential == null) {
            SdkLog.logWarning(TAG, "setCurrentSmartCredential: null");
        }
        else {
            SdkLog.logInfo(TAG, "setCurrentSmartCredential: " + smartCredential.getName());
            this.credential = smartCredential;
            NfcServicePreferences.setAutoConnectSmartCredentialName(this.getApplicationContext(), smartCredential.getName());
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener gets one call per event.
     */
    public void addListener(NfcServiceListener listener) {
        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(NfcServiceListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Example: DEBUG_APDU_SENT with debug notifications off is only logged, while
     * ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL always reaches listeners. Listeners run on the
     * caller's thread, which is the worker thread for APDU events.
     */
    public void notifyListeners(NfcStatus nfcStatus, String msg) {
        if(nfcStatus.isDebugStatus() && !this.debugNotifications) {
            SdkLog.logDebug(TAG, "Not notifying listener of debug status: " + nfcStatus.name() + " data:" + msg);
            return;
        }
        if(this.listeners == null || this.listeners.isEmpty()) {
            SdkLog.logInfo(TAG, "Event occured with no listeners: " + nfcStatus.name() + " data:" + msg);
            return;
        }
        for(NfcServiceListener listener: this.listeners) {
            SdkLog.logInfo(TAG, "Notifying listener status: " + nfcStatus.name() + " data:" + msg);
            listener.receiveUpdate(nfcStatus, msg);
        }
    }

    public void setDebugNotifications(boolean debugNotifications) {
        this.debugNotifications = debugNotifications;
    }

    /**
     * Order matters: the worker is started or kept first, then the slot is filled, then notify
     * runs under the lock. The worker therefore either sees the slot before it waits or is woken
     * from its wait.
     */
    public void receiveApdu(byte[] apdu, HostApduServiceImpl responder) {
        SdkLog.logDebug(TAG, "setIncommingApdu called");

        if(responder == null || apdu == null) {
            SdkLog.logWarning(TAG, "Either the responder or APDU are null; dropping the request");
            return;
        }
        // The preference defaults to false, so every APDU is dropped until setServiceEnabled(true)
        // has been called.
        if(!NfcServicePreferences.isServiceEnabled(this)) {
            SdkLog.logDebug(TAG, "NFC service is not enabled: dropping APDU for " + responder.getPackageName());
            return;
        }

        this.startApduWorker();
        this.pendingApdu = new PendingApdu(responder, apdu);
        // wake the processing loop when an APDU is waiting to be processed
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    /**
     * Persisted, so the flag survives restarts; it takes effect on the next receiveApdu.
     */
    public void setServiceEnabled(boolean serviceEnabled)
    {
        NfcServicePreferences.setServiceEnabled(this, serviceEnabled);
    }
}

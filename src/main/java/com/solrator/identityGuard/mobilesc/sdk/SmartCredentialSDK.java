package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.elrero.opensslwrapper.CryptoProvider;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.CryptoInitializer;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The SDK's entry point: crypto provider and SDK start, logging, the connection the card is used
 * over and the device checks that gate activation and use. The log* calls are SdkLog's.
 */
public class SmartCredentialSDK extends SdkLog {
    private static final String TAG = "SmartCredentialSDK";
    /** setLogLevel values 0-4: off, error, warning, info, debug. */
    private static final Level[] LOG_LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG};

    private static volatile boolean fips140Compliant;
    private static volatile boolean deviceRooted;
    private static volatile String connectionType;

    /**
     * Loads the OpenSSL wrapper from the app's native-library directory and switches it to its
     * FIPS provider; the SDK is FIPS 140 compliant only when that succeeds.
     */
    public static void initializeOpenSslFipsCryptoProvider(Context context) {
        try {
            System.load(context.getApplicationInfo().nativeLibraryDir + File.separator + "libopensslwrapper.so");
            fips140Compliant = CryptoProvider.initCipher(1) == 1;
        } catch (UnsatisfiedLinkError e) {
            fips140Compliant = false;
            logError(TAG, "OpenSSL crypto provider not available: " + e.getMessage());
        }
        logInfo(TAG, "FIPS 140 compliant: " + fips140Compliant);
    }

    /**
     * Sets up crypto once, fills the foreground-service notification from the app, checks the
     * device for root and migrates stored files in the background.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        SdkState state = SdkState.getInstance();
        if (!state.isInitialized()) {
            CryptoInitializer.initialize();
            state.setInitialized(true);
        }

        ApplicationInfo info = appContext.getApplicationInfo();
        NotificationConfig notificationConfig = NotificationConfig.getInstance();
        notificationConfig.setPackageName(appContext.getPackageName());
        notificationConfig.setNotificationIcon(info.icon);
        notificationConfig.setNotificationTitle(String.valueOf(info.loadLabel(appContext.getPackageManager())));
        notificationConfig.setNotificationDescription("Smart credential service is running");

        ArrayList<String> found = new ShellCommandRunner(new ShellRunnerMarker()).runCommand(RootCheckCommand.check_su_binary);
        deviceRooted = found != null && !found.isEmpty();
        if (deviceRooted) {
            logWarning(TAG, "The device is rooted.");
        }

        new CredentialInitTask(appContext).execute();
    }

    /**
     * Sets the level of the SDK's log4j logger; values past the ends are clamped.
     */
    public static void setLogLevel(int level) {
        logger.setLevel(LOG_LEVELS[Math.max(0, Math.min(LOG_LEVELS.length - 1, level))]);
    }

    /**
     * True when the client has given log4j an appender, so SDK messages go to log4j rather than
     * android.util.Log.
     */
    public static boolean hasLoggerBeenConfigured() {
        if (Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            return true;
        }
        Enumeration<?> loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            if (((Logger) loggers.nextElement()).getAllAppenders().hasMoreElements()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFips140Compliant() {
        return fips140Compliant;
    }

    /**
     * A rooted device is allowed only for credentials that allow unsecured devices.
     */
    public static boolean isActivationOrUsageAllowed(boolean allowUnsecured) {
        return allowUnsecured || !deviceRooted;
    }

    /**
     * The connection the card is used over ("NFC" or "BLUETOOTH"), handed to the card page.
     */
    public static String getConnectionType() {
        return connectionType;
    }

    public static void setConnectionType(String type) {
        connectionType = type;
    }
}

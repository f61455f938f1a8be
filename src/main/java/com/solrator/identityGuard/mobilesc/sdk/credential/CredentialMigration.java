/*
 * Runs only on Android O (API 26) and above, and only until it has once finished. The flag in the
 * SC_Migration preferences is written after the loop, so an early return on a key failure leaves
 * migration to be tried on a later call. One instance bound to the application context serves all
 * callers, and its synchronized migrate keeps two threads from migrating the same files at once.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.KeyManager;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.SecureFileStore;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import javax.crypto.SecretKey;

/**
 * Moves the SDK's object stores written with the derived key to the keystore (AES/GCM) format,
 * once per installation.
 */
public class CredentialMigration {
    private static final String TAG = "CredentialMigration";
    private static final String PREFERENCES = "SC_Migration";
    private static final String MIGRATED_KEY = "keystoreMigrated";
    private static CredentialMigration instance;

    private final Context context;

    private CredentialMigration(Context context) {
        this.context = context;
    }

    public static synchronized CredentialMigration getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the singleton never holds an activity.
            instance = new CredentialMigration(context.getApplicationContext());
        }
        return instance;
    }

    public static void migrate(Context context) {
        getInstance(context).migrate();
    }

    /**
     * Files that fail to migrate are logged by SecureFileStore and left as they are.
     */
    public synchronized void migrate() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || preferences.getBoolean(MIGRATED_KEY, false)) {
            return;
        }
        SecretKey key;
        try {
            // KeyManager must be initialized before getInstance gives the key; any failure here
            // returns without setting the flag.
            KeyManager.initialize(context);
            key = KeyManager.getInstance().getSecretKey();
        } catch (Exception e) {
            SdkLog.logError(TAG, "Key management failure: ", e);
            return;
        }
        String[] fileNames = {SmartCredentialStore.getSmartCredentialStorageFileName(),
                OptionsStore.getOptionsStorageFileName(), EntBTSessionOptions.getBTOptionsStorageFileName()};
        for (String fileName : fileNames) {
            // Stores never written have no file and are skipped.
            if (context.getFileStreamPath(fileName).exists()) {
                // migrateFileKey's result is only logged; the flag below is set whatever it
                // returns, so a file that fails is not tried again.
                SdkLog.logInfo(TAG, "Migrating " + fileName + ": " + SecureFileStore.migrateFileKey(context, fileName, key, false));
            }
        }
        // apply writes the flag in the background and does not report failure.
        preferences.edit().putBoolean(MIGRATED_KEY, true).apply();
    }
}

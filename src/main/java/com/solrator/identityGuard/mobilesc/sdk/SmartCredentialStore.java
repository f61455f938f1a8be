/*
 * Keeps the app's SmartCredential list in one shared instance and persists it to a file as an
 * encrypted list of JSON strings. The first getInstance call does all the loading. It runs crypto
 * setup once through SdkState, gets the key from KeyManager and reads the file through
 * SecureFileStore. It converts older stored forms and rewrites the file whenever an entry was not
 * already a string. If the list ends up empty, it creates a default credential and records it as
 * current and default in the options store. Create, delete and device-id updates save the list;
 * lookups work on a name-sorted copy.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.CryptoInitializer;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.KeyManager;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.SecureFileStore;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.util.CredentialFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;

public class SmartCredentialStore {
    private static final String CLASS_NAME;
    /**
     * Built by the first getInstance call and kept from then on; the Context given then is the one
     * every later save uses.
     */
    private static SmartCredentialStore instance;
    /**
     * A bare file name with no path. It is volatile so a name set on one thread is seen by the
     * next save on another. The file is read only in the constructor, so changing the name later
     * affects saves, not loading.
     */
    private static volatile String storageFileName;
    /**
     * Name for the credential created when the loaded list is empty. It is "Original" unless set
     * before the first getInstance.
     */
    private static String defaultIdentityName;
    /**
     * Guards the list only while the constructor loads it; the public methods synchronize on the
     * instance instead.
     */
    private final Object lock;
    private Context context;
    /**
     * Never null after construction; getSmartCredentials turns an empty list into null rather than
     * an empty array.
     */
    private ArrayList<SmartCredential> credentials;

    private SmartCredentialStore(Context context) {
        this.lock = new Object();
        this.context = context;
        SdkState sdkState = SdkState.getInstance();
        // Crypto setup runs once per process; the static flag in SdkState stops it from repeating.
        if (!sdkState.isInitialized()) {
            CryptoInitializer.initialize();
            sdkState.setInitialized(true);
        }

        // upgraded records that a CredentialFactory entry was converted. readFailed records a read
        // error, so the default credential is not saved over the unreadable file.
        boolean upgraded = false;
        boolean readFailed = false;
        synchronized (this.lock) {
            this.credentials = new ArrayList();
            SmartCredentialSDK.logInfo("SmartCredentialSDK", "Unserializing smart credential list.");
            SecretKey key;
            // If no key is available, nothing is read and readFailed stays false, so the list
            // falls through to the default-credential step below.
            if ((key = this.getStorageKey()) != null) {
                try {
                    List params = new ArrayList();
                    params.add(-5270003014203172318L);
                    params.add(-8243514366697798146L);
                    // A missing file surfaces here as FileNotFoundException and is handled as a
                    // first run.
                    Object stored = SecureFileStore.readEncryptedObject(context, storageFileName, key, params, 350698783333953127L);
                    // Anything that is not a List, null included, counts as corrupted and goes to
                    // the general catch, which sets readFailed.
                    if (!(stored instanceof List)) {
                        throw new Exception(storageFileName + " contains corrupted data");
                    }

                    List storedList = (List) stored;
                    Iterator iterator = storedList.iterator();
                    // Any entry that is not yet a JSON string means the old storage file has to be replaced
                    boolean rewriteNeeded = false;

                    while (iterator.hasNext()) {
                        Object entry = iterator.next();
                        SmartCredential credential;
                        // Current stored form: each entry is a JSON string that SmartCredential
                        // parses with the context.
                        if (entry instanceof String) {
                            credential = new SmartCredential((String) entry, context);
                            this.credentials.add(credential);
                        } else if (entry instanceof SmartCredential) {
                            credential = (SmartCredential) entry;
                            credential.reloadVirtualSmartCard(context);
                            this.credentials.add(credential);
                            rewriteNeeded = true;
                        } else if (entry instanceof CredentialFactory) {
                            try {
                                credential = ((CredentialFactory) entry).createCredential(context);
                                SmartCredentialSDK.logInfo("SmartCredentialSDK", "Upgraded SmartCredential: " + credential.getName());
                                this.credentials.add(credential);
                                upgraded = true;
                            } catch (IdentityGuardSCException upgradeException) {
                                SmartCredentialSDK.logError("SmartCredentialSDK", "Could not upgrade your stored SmartCredential to revision 3.1: " + upgradeException.getMessage());
                            }
                            rewriteNeeded = true;
                        } else {
                            SmartCredentialSDK.logError("SmartCredentialSDK", "Could not upgrade your stored SmartCredential to revision 3.1; it belongs to unsupported class: " + entry.getClass().getName());
                            rewriteNeeded = true;
                        }
                    }

                    // Deleting first and then saving replaces the file with only the credentials
                    // now in memory, all as JSON strings. Example: a file of [String,
                    // SmartCredential] loads two credentials and is rewritten as two strings.
                    if (rewriteNeeded) {
                        SmartCredentialSDK.logInfo("SmartCredentialSDK", "Upgrade to 3.3 identified. Delete old identities file: ");
                        SecureFileStore.deleteEncryptedFile(context, storageFileName);
                        this.save();
                    } else {
                        SmartCredentialSDK.logInfo("SmartCredentialSDK", "No action neccesary. 3.3 version upgrade or fresh install ");
                    }
                } catch (FileNotFoundException notFoundException) {
                    SmartCredentialSDK.logDebug("SmartCredentialSDK", "Smart credential list does not exist.  No smart credentials created yet.");
                } catch (Exception readException) {
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error reading smart credential list: ", readException);
                    readFailed = true;
                }
            }
        }

        // The list is empty on a first run, when no key is available, after a read error, or when
        // every stored entry was dropped. Example: a file with one entry of an unsupported type is
        // rewritten empty, then "Original" is created and saved.
        if (this.credentials.isEmpty()) {
            try {
                SmartCredential credential = new SmartCredential(context, defaultIdentityName);
                this.credentials.add(credential);
                // The default becomes both the current and the default credential in the options
                // store, even when readFailed keeps the file from being written.
                OptionsStore optionsStore = DataStore.getOptionsStore();
                optionsStore.setCurrentSmartCredentialName(defaultIdentityName);
                optionsStore.setDefaultSmartCredentialName(defaultIdentityName);
                // An unreadable list is kept for the next start rather than replaced by the default
                if (!readFailed) {
                    this.save();
                }
            } catch (Exception createException) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Error creating new empty smart credential: ", createException);
            }
        } else if (upgraded) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Updating the credential storage due to version upgrades ...");
            this.save();
        }

    }

    /**
     * Copies the list into a new array and sorts it by case-sensitive name, so reordering the
     * array does not change the stored list. Example: "b", "A", "a" sort to "A", "a", "b".
     */
    private SmartCredential[] getSortedCredentials() {
        SmartCredential[] sorted = new SmartCredential[this.credentials.size()];
        this.credentials.toArray(sorted);
        Arrays.sort(sorted, new CredentialNameComparator(this));
        return sorted;
    }

    /**
     * Initializes KeyManager with the store's context on every call and returns its secret key.
     * Any failure is logged and gives null, so both loading and saving skip the file.
     */
    private SecretKey getStorageKey() {
        SecretKey key = null;

        try {
            KeyManager.initialize(this.context);
            key = KeyManager.getInstance().getSecretKey();
        } catch (Exception keyException) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "SmartCredentialIdentityStore key management failure: ", keyException);
        }

        return key;
    }

    /**
     * Encodes each credential with toJSONString in list order; one failure discards the whole
     * result.
     */
    private List<String> buildCredentialStrings() {
        SmartCredentialSDK.logInfo("SmartCredentialSDK", "Write Smartcredential list to JSON array file");
        ArrayList jsonStrings = new ArrayList();

        try {
            Iterator iterator = this.credentials.iterator();

            while (iterator.hasNext()) {
                SmartCredential credential = (SmartCredential) iterator.next();
                jsonStrings.add(credential.toJSONString());
            }
        } catch (IdentityGuardSCException encodeException) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Unable to decode smart credential: ", encodeException);
            // A partial list is not written over the stored one
            return null;
        }

        return jsonStrings;
    }

    /**
     * Synchronized on the class, so only one store is ever built. The context from the first call
     * is kept and the contexts of later calls are ignored.
     */
    public static synchronized SmartCredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new SmartCredentialStore(context);
        }

        return instance;
    }

    /**
     * Never null: the static block sets a default name and the setter replaces null or empty with
     * it.
     */
    public static String getSmartCredentialStorageFileName() {
        return storageFileName;
    }

    /**
     * Only the constructor reads this name, so setting it has an effect only before the first
     * getInstance.
     */
    public static synchronized void setDefaultIdentityName(String name) {
        defaultIdentityName = name;
    }

    /**
     * Null or empty restores "SC_SmartCredentialStore". A name containing the platform separator,
     * such as "a/b" on Android, throws IllegalArgumentException and leaves the current name in
     * place.
     */
    public static void setSmartCredenttialStorageFileName(String fileName) {
        String message;
        if (fileName != null && !fileName.isEmpty()) {
            if (fileName.indexOf(File.separatorChar) > -1) {
                throw new IllegalArgumentException("the filename cannot include a path component: " + fileName);
            }

            storageFileName = fileName;
            message = "Changed storage file location ...";
        } else {
            storageFileName = "SC_SmartCredentialStore";
            message = "Changed storage file location to default";
        }

        SmartCredentialSDK.logDebug("SmartCredentialSDK", message);
    }

    /**
     * Holds the instance lock, gets the key, encodes the list and writes it encrypted. A missing
     * key or an encoding failure skips the write. Write errors are logged, not thrown, so callers
     * cannot tell whether the write happened.
     */
    public synchronized void save() {
        SmartCredentialSDK.logInfo("SmartCredentialSDK", "Serializing smart credential list.");
        SecretKey key;
        if ((key = this.getStorageKey()) != null) {
            try {
                List jsonStrings;
                if ((jsonStrings = this.buildCredentialStrings()) != null) {
                    SecureFileStore.writeEncryptedObject(this.context, storageFileName, jsonStrings, key);
                }
            } catch (Exception storeException) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Unable to store smart credential identity list: ", storeException);
            }
        }

    }

    /**
     * Replaces each stored credential whose name matches the argument's name, case-sensitively,
     * with the argument. The loop runs over a sorted copy, so changing the list inside it is
     * allowed. Nothing is saved here, and no match means no change.
     */
    public synchronized void updateCredential(SmartCredential credential) {
        SmartCredential[] smartCredentials;
        int count = (smartCredentials = this.getSortedCredentials()).length;

        for (int i = 0; i < count; ++i) {
            SmartCredential existing;
            if ((existing = smartCredentials[i]).getName().equals(credential.getName())) {
                this.credentials.remove(existing);
                this.credentials.add(credential);
            }
        }

    }

    /**
     * Rejects a name that is null, blank, longer than 20 characters after trimming, or equal to an
     * existing name ignoring case. Otherwise it adds a credential with the trimmed name and saves.
     * Example: " Work " throws when "work" already exists.
     */
    public synchronized SmartCredential createSmartCredential(Context context, String name) throws IdentityGuardSCException {
        if (!this.isSmartCredentialNameUnique(name)) {
            throw new IdentityGuardSCException("The provided name '" + name + "' is invalid or is not unique.");
        } else {
            SmartCredential credential = new SmartCredential(context, name.trim());
            this.credentials.add(credential);
            this.save();
            return credential;
        }
    }

    /**
     * A null argument is ignored. Membership and removal rely on SmartCredential's equals, and
     * only an actual removal triggers a save.
     */
    public synchronized void deleteSmartCredential(SmartCredential credential) {
        if (credential == null) {
            return;
        }

        if (!this.credentials.contains(credential)) {
            SmartCredentialSDK.logInfo("SmartCredentialSDK", "Attempt to delete unknown smart credential.");
        } else {
            this.credentials.remove(credential);
            this.save();
        }

    }

    /**
     * Returns the first credential whose name equals the trimmed argument, ignoring case. It
     * returns null for a null, blank or over-20-character name, an empty store, or no match.
     */
    public SmartCredential getSmartCredentialWithName(String name) {
        if (name != null && name.trim().length() != 0 && name.trim().length() <= 20) {
            SmartCredential[] smartCredentials = this.getSmartCredentials();
            if (smartCredentials != null && smartCredentials.length != 0) {
                for (int i = 0; i < smartCredentials.length; ++i) {
                    if (smartCredentials[i].getName().equalsIgnoreCase(name.trim())) {
                        return smartCredentials[i];
                    }
                }

                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same case-insensitive search, but by serial number, with the argument trimmed and no length
     * limit; no match or blank input returns null.
     */
    public SmartCredential getSmartCredentialWithSerialNumber(String serialNumber) {
        if (serialNumber != null && serialNumber.trim().length() != 0) {
            SmartCredential[] smartCredentials = this.getSmartCredentials();
            if (smartCredentials != null && smartCredentials.length != 0) {
                for (int i = 0; i < smartCredentials.length; ++i) {
                    if (smartCredentials[i].getSerialNumber().equalsIgnoreCase(serialNumber.trim())) {
                        return smartCredentials[i];
                    }
                }

                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null rather than an empty array when there are no credentials; otherwise returns a
     * new name-sorted copy.
     */
    public synchronized SmartCredential[] getSmartCredentials() {
        if (this.credentials == null) {
            this.credentials = new ArrayList();
        }

        return this.credentials.size() == 0 ? null : this.getSortedCredentials();
    }

    /**
     * A valid name has 1 to 20 characters after trimming and matches no existing name, ignoring
     * case; an empty store accepts any valid name. Example: "   " is rejected, and "ABC" clashes
     * with "abc".
     */
    public boolean isSmartCredentialNameUnique(String name) {
        if (name != null && name.trim().length() != 0 && name.trim().length() <= 20) {
            SmartCredential[] smartCredentials = this.getSmartCredentials();
            if (smartCredentials != null && smartCredentials.length != 0) {
                for (int i = 0; i < smartCredentials.length; ++i) {
                    if (smartCredentials[i].getName().equalsIgnoreCase(name.trim())) {
                        return false;
                    }
                }

                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Under the instance lock, sets the device id on each credential with notifications enabled.
     * It saves once afterwards if any of them reports isSavedRequired. save runs outside the
     * synchronized block but takes the lock itself.
     */
    public void upadteDeviceId(String deviceId) {
        boolean saveRequired = false;
        synchronized (this) {
            Iterator iterator = this.credentials.iterator();

            while (iterator.hasNext()) {
                SmartCredential credential;
                if ((credential = (SmartCredential) iterator.next()).isNotificationsEnabled()) {
                    credential.setDeviceId(deviceId);
                    saveRequired |= credential.isSavedRequired();
                }
            }
        }

        if (saveRequired) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "upadteDeviceId: SmartCredentials were updated, save them ...");
            this.save();
        }

    }

    static {
        CLASS_NAME = SmartCredentialStore.class.getName();
        instance = null;
        storageFileName = "SC_SmartCredentialStore";
        defaultIdentityName = "Original";
    }
}

/*
 * Keeps the app's settings as a string-to-string map that is loaded from an encrypted file at
 * construction and rewritten in full after every change. Every public getter and setter is
 * synchronized on the store, and each setter goes through putStringOption, which updates the map
 * and then calls persist. Booleans are stored as "1" or "0", numbers as decimal text, and lists as
 * JSON array text that the model classes decode. If no key can be obtained, a fresh map is used
 * and changes stay in memory only.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import android.content.Context;
import android.media.RingtoneManager;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.KeyManager;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.SecureFileStore;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

public class OptionsStore
{
	private static final String TAG = OptionsStore.class.getSimpleName();

	// Options Entries.

	private static final String AUTOCONNECT_KEY = "AUTOCONNECT";
	private static final String AUTOCONNECT_DEV_KEY = "AUTOCONNECT_DEV";
	private static final String AUTOCONNECT_SCID_KEY = "AUTOCONNECT_SCID";
	private static final String BT_PAIRED_DEVICES_KEY = "BT_PAIRED_DEVICES";
	private static final String CURRENT_SCID_KEY = "CURRENT_SCID";
	private static final String DEFAULT_SCID_KEY = "DEFAULT_SCID";
	private static final String LAST_TAB_KEY = "LAST_TAB";
	private static final String NOTIFICATION_SOUND_KEY = "NOTIFICATION_SOUND";
	private static final String NOTIFICATION_RINGTONE_KEY = "NOTIFICATION_RINGTONE";
	private static final String NOTIFICATION_VIBRATE_KEY = "NOTIFICATION_VIBRATE";
	private static final String NOTIFICATION_LED_KEY = "NOTIFICATION_LED";
	private static final String REQUIRE_CONFIRMATION_KEY = "REQUIRE_CONFIRMATION";
	private static final String ENABLE_AUTO_CERT_RENEWAL_KEY = "ENABLE_AUTO_CERT_RENEWAL";
	private static final String ENABLE_LOGGING_KEY = "ENABLE_LOGGING";
	private static final String PROXIMITY_DISCONNECT_KEY = "PROXIMITY_DISCONNECT";
	private static final String PIN_IDENTITY_MAP_KEY = "PIN_IDENTITY_MAP";

	/**
	 * Used on every persist to initialize the key manager again and to locate the options file.
	 */
	private Context context;

	/**
	 * Set of options. Keyed by key/value string pairs.
	 */
	private OptionsMap options;

	/**
	 * Create the options store.
	 */
	public OptionsStore(Context context)
	{
		this.context = context;

		// Read the stored options.
		SdkLog.logInfo(TAG, "Unserializing smart credential options.");		

		// Now find a key.
		SecretKey k = null;

		// A failure here leaves k null, which skips the read and falls through to a fresh map
		// below.
		try
		{
			KeyManager.initialize(context);
			k = KeyManager.getInstance().getSecretKey();
		}
		catch (Exception e)
		{
			SdkLog.logError(
				TAG,
				"OptionsStore key management failure: " + e.getMessage());
		}

		if (k != null)
		{
			try
			{
				// The cast expects the file to hold an OptionsMap. Anything else throws, is logged
				// by the general catch, and leaves options null.
				options =
					(OptionsMap)SecureFileStore.readEncryptedObject(
						context,
						getOptionsStorageFileName(),
						k,
						null,
						0L);
			}
			catch (FileNotFoundException e)
			{
				SdkLog.logInfo(
					TAG,
					"Smart credential options data file not found. Creating an initial one.");
			}
			catch (Exception e)
			{
				SdkLog.logError(
					TAG,
					"Problem reading smart credential options data file: " + e.getMessage());
			}
		}

		// Reached on a first run, on a key failure or on an unreadable file. When a key is
		// available, the file is then overwritten with this fresh map, so earlier unreadable
		// settings are replaced by defaults.
		if (options == null)
		{
			// For whatever reason, the encrypted file can't be read.
			// Create a new options map.
			options = new OptionsMap();

			// Set known defaults:
			setAutoConnect(false);

			persist();
		}
	}

	/**
	 * Returns defaultOption when the key is absent. A stored value that is not decimal integer
	 * text makes Integer.parseInt throw NumberFormatException to the caller.
	 */
	private int getIntOption(String key, int defaultOption)
	{
		int val;
		String o = getStringOption(key, null);
		if (o != null)
		{
			val = Integer.parseInt(o);
		}
		else
		{
			val = defaultOption;
		}
		return val;
	}

	private String getStringOption(String key, String defaultOption)
	{
		String rslt;
		String o = options.get(key);
		if (o != null)
		{
			rslt = o;
		}
		else
		{
			rslt = defaultOption;
		}
		return rslt;
	}

	/**
	 * Returns null both when the key is absent and when the stored text is not a valid JSON array.
	 * The model classes' decode methods turn that null into an empty collection.
	 */
	private JSONArray getJsonArrayOption(String key)
	{
		JSONArray rslt;
		String v = getStringOption(key, null);
		if (v != null)
		{
			try
			{
				rslt = new JSONArray(v);
			}
			catch (JSONException e)
			{
				SdkLog.logError(TAG, "Unable to retrieve JSONArray for option: " + key);
				rslt = null;
			}
		}
		else
		{
			rslt = null;
		}
		return rslt;
	}

	/**
	 * Writes the whole map, not only the changed entry. A write failure is only logged, so the
	 * in-memory map can differ from the file until a later write succeeds.
	 */
	private void persist()
	{
		// Look up the encryption key.
		SecretKey k = null;

		try
		{
			KeyManager.initialize(context);
			k = KeyManager.getInstance().getSecretKey();
		}
		catch (Exception e)
		{
			SdkLog.logError(
				TAG,
				"OptionsStore key management failure: " + e.getMessage());
		}

		// Persist options data if a key is available.

		if (k != null)
		{
			try
			{
				SecureFileStore.writeEncryptedObject(
					context,
					getOptionsStorageFileName(),
					options,
					k);
			}
			catch (Exception e)
			{
				SdkLog.logError(
					TAG,
					"Unable to store smart credential options: " + e.getMessage());
			}
		}
	}

	/**
	 * Expects a non-null array, whose JSON text becomes the stored value.
	 */
	private void putJsonArrayOption(String key, JSONArray value)
	{
		putStringOption(key, value.toString());
	}

	private void putIntOption(String key, int value)
	{
		putStringOption(key, Integer.toString(value));
	}

	/**
	 * Null removes the key, so later reads fall back to their defaults. Every call triggers a full
	 * persist, even one that leaves the map unchanged.
	 */
	private void putStringOption(String key, String value)
	{
		if (value == null)
		{
			options.remove(key);
		}
		else
		{
			options.put(key, value);
		}
		persist();
	}

	public static String getOptionsStorageFileName()
	{
		return "options_file";
	}

	/**
	 * Reads, parses and decodes in one call. A missing or unparseable entry yields an empty list.
	 */
	public synchronized List<NamedBluetoothDevice> decodeBTPairedDevices()
	{
		return NamedBluetoothDevice.decode(getBTPairedDevices());
	}

	/**
	 * Decode the pin identity mapping for this pairing.
	 * @return All known identities mapped to their PIN.
	 */
	public synchronized Set<IdentityPinMap> decodeIdentityPinEntries()
	{
		return IdentityPinMap.decode(getPinIdentityEntries());
	}

	public synchronized Set<ProximityEntry> decodeProximityDisconnect()
	{
		return ProximityEntry.decode(getProximityDisconnect());
	}

	public synchronized String getAutoConnectDevice()
	{
		return getStringOption(AUTOCONNECT_DEV_KEY, null);
	}

	/**
	 * Get the name of the smart credential to automatically try to login.
	 * 
	 * @return The name of the smart credential to automatically try to login.
	 */
	public synchronized String getAutoConnectIdentity()
	{
		return getStringOption(AUTOCONNECT_SCID_KEY, null);
	}

	public synchronized JSONArray getBTPairedDevices()
	{
		return getJsonArrayOption(BT_PAIRED_DEVICES_KEY);
	}

	public synchronized String getCurrentSmartCredentialName()
	{
		return getStringOption(CURRENT_SCID_KEY, null);
	}

	public synchronized String getDefaultSmartCredentialName()
	{
		return getStringOption(DEFAULT_SCID_KEY, null);
	}

	public synchronized int getLastTab()
	{
		return getIntOption(LAST_TAB_KEY, 0);
	}

	/**
	 * The system default notification URI is looked up on every call, even when a ringtone is
	 * stored, and is returned only when none is. Passing null to the setter removes the stored
	 * value and brings this default back.
	 */
	public synchronized String getNotificationRingtone()
	{
		return getStringOption(
			NOTIFICATION_RINGTONE_KEY,
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	public synchronized JSONArray getPinIdentityEntries()
	{
		return getJsonArrayOption(PIN_IDENTITY_MAP_KEY);
	}

	public synchronized JSONArray getProximityDisconnect()
	{
		return getJsonArrayOption(PROXIMITY_DISCONNECT_KEY);
	}

	/**
	 * Only the stored text "1" reads as true. When the value is absent it falls back to 0, so
	 * renewal is off until enabled; auto-connect works the same way.
	 */
	public synchronized boolean isAutoCertRenewalEnabled()
	{
		return getIntOption(ENABLE_AUTO_CERT_RENEWAL_KEY, 0) == 1;
	}

	/**
	 * Indicate if automatic connection is enabled.
	 * 
	 * @return True if automatic connection is enabled.
	 */
	public synchronized boolean isAutoConnect()
	{
		return getIntOption(AUTOCONNECT_KEY, 0) == 1;
	}

	/**
	 * Absent values default to 1, so logging starts enabled. The LED, sound, vibrate and
	 * confirmation options below use the same default-on rule, e.g. no stored LED entry gives 1,
	 * which reads as true.
	 */
	public synchronized boolean isLoggingEnabled()
	{
		return getIntOption(ENABLE_LOGGING_KEY, 1) == 1;
	}

	public synchronized boolean isNotificationLedEnabled()
	{
		return getIntOption(NOTIFICATION_LED_KEY, 1) == 1;
	}

	public synchronized boolean isNotificationSoundEnabled()
	{
		return getIntOption(NOTIFICATION_SOUND_KEY, 1) == 1;
	}

	public synchronized boolean isNotificationVibrateEnabled()
	{
		return getIntOption(NOTIFICATION_VIBRATE_KEY, 1) == 1;
	}

	public synchronized boolean isRequireConfirmation()
	{
		return getIntOption(REQUIRE_CONFIRMATION_KEY, 1) == 1;
	}

	public synchronized void setAutoCertRenewalEnabled(boolean value)
	{
		putIntOption(ENABLE_AUTO_CERT_RENEWAL_KEY, value ? 1 : 0);
	}

	/**
	 * Enable/disable automatic connection.
	 * 
	 * @param value
	 *        Set to true to enable automatic connection.
	 */
	public synchronized void setAutoConnect(boolean value)
	{
		putIntOption(AUTOCONNECT_KEY, value ? 1 : 0);
	}

	/**
	 * Set the device to automatically try to connect to.
	 * @param autoConnectDevice The device to automatically try to connect to,
	 * or null to clear it.
	 */
	public synchronized void setAutoConnectDevice(String autoConnectDevice)
	{
		putStringOption(AUTOCONNECT_DEV_KEY, autoConnectDevice);
	}

	public synchronized void setAutoConnectIdentity(String autoConnectIdentity)
	{
		putStringOption(AUTOCONNECT_SCID_KEY, autoConnectIdentity);
	}

	public synchronized void setBTPairedDevices(JSONArray btPairedDevices)
	{
		putJsonArrayOption(BT_PAIRED_DEVICES_KEY, btPairedDevices);
	}

	public synchronized void setCurrentSmartCredentialName(String currentName)
	{
		putStringOption(CURRENT_SCID_KEY, currentName);
	}

	/**
	 * Set the default name of the smart credential to connect to.
	 * @param defaultName The default name of the smart credential to connect to.
	 */
	public synchronized void setDefaultSmartCredentialName(String defaultName)
	{
		putStringOption(DEFAULT_SCID_KEY, defaultName);
	}

	public synchronized void setLastTab(int lastTab)
	{
		putIntOption(LAST_TAB_KEY, lastTab);
	}

	public synchronized void setLoggingEnabled(boolean value)
	{
		putIntOption(ENABLE_LOGGING_KEY, value ? 1 : 0);
	}

	public synchronized void setNotificationLedEnabled(boolean value)
	{
		putIntOption(NOTIFICATION_LED_KEY, value ? 1 : 0);
	}

	public synchronized void setNotificationRingtone(String value)
	{
		putStringOption(NOTIFICATION_RINGTONE_KEY, value);
	}

	public synchronized void setNotificationSoundEnabled(boolean value)
	{
		putIntOption(NOTIFICATION_SOUND_KEY, value ? 1 : 0);
	}

	public synchronized void setNotificationVibrateEnabled(boolean value)
	{
		putIntOption(NOTIFICATION_VIBRATE_KEY, value ? 1 : 0);
	}

	/**
	 * Replaces the whole stored array, so callers must pass every entry they want kept, not only a
	 * new one.
	 */
	public synchronized void setPinIdentityEntry(JSONArray newEntry)
	{
		putJsonArrayOption(PIN_IDENTITY_MAP_KEY, newEntry);
	}

	public synchronized void setProximityDisconnect(JSONArray entries)
	{
		putJsonArrayOption(PROXIMITY_DISCONNECT_KEY, entries);
	}

	public synchronized void setRequireConfirmation(boolean value)
	{
		putIntOption(REQUIRE_CONFIRMATION_KEY, value ? 1 : 0);
	}
}

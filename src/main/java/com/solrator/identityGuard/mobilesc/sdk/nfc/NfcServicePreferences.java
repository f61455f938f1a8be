/*
 * Wraps a private shared-preferences file that stores two values: whether the NFC service answers
 * APDUs, and the name of the credential to load automatically. It also checks whether the device
 * has the NFC hardware feature. Writers use commit(), which writes synchronously, so each value is
 * stored before the call returns. The enabled flag reads false until it is set, and the credential
 * name reads null until it is set.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class NfcServicePreferences {

    public static boolean isHwSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static void setServiceEnabled(Context context, boolean enable) {
        SharedPreferences preferences = getEdcNfcPrefs(context);
        preferences.edit().putBoolean("enabled", enable).commit();
    }

	private static SharedPreferences getEdcNfcPrefs(Context context)
	{
		return context.getSharedPreferences("edc_nfc_prefs", Context.MODE_PRIVATE);
	}

	public static boolean isServiceEnabled(Context context) {
		SharedPreferences preferences = getEdcNfcPrefs(context);
		return preferences.getBoolean("enabled", false);
	}

	public static String getAutoConnectSmartCredentialName(Context context)
	{
		SharedPreferences preferences = getEdcNfcPrefs(context);
		return preferences.getString("auto_conect_sc_name", null);
	}

	public static void setAutoConnectSmartCredentialName(Context context, String smartCredentialName)
	{
		SharedPreferences preferences = getEdcNfcPrefs(context);
		preferences.edit().putString("auto_conect_sc_name", smartCredentialName).commit();
	}
}

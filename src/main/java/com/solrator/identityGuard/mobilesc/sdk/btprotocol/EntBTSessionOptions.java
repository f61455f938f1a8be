/*
 * Keeps three string settings (the BLE public key, its modulus and the BT public key) in an
 * OptionsMap held in an encrypted app file, using the secret key from KeyManager. The constructor
 * loads the map. If the key or the file can't be read, it starts with an empty map and saves that
 * at once. Each setter changes the map and then rewrites the whole file.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.KeyManager;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.SecureFileStore;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class EntBTSessionOptions 
{
	private static final String logTag = EntBTSessionOptions.class.getSimpleName( );
	private Context context = null;
	private OptionsMap options;

	public EntBTSessionOptions( Context context )
	{
		this.context = context;

		SdkLog.logInfo( logTag, "Unserializing BlueTooth session options." );
		// Initialize the KeyManager so we can use the key store.
		SecretKey key = null;
		// On any key failure, key stays null. The file read below is then skipped and an empty map
		// is used.
		try 
		{
			KeyManager.initialize( this.context );
			key = KeyManager.getInstance().getSecretKey();
		}
		catch( Exception ex ) 
		{
			SdkLog.logError( logTag,"EntBTSessionOptions key management failure: " + ex.getMessage() );
		}
		if( key != null ) 
		{
			try
			{
				// Try to read the configuration file.
				List<Long> hashWhiteList = new ArrayList<Long>();
				hashWhiteList.add( -907604302357139607L );
				hashWhiteList.add( -8243514366697798146L);
				// The result is cast straight to OptionsMap. The final argument is the same value
				// as OptionsMap's serialVersionUID. Any exception here leaves options null.
				options = (OptionsMap)SecureFileStore.readEncryptedObject( this.context , 
						getBTOptionsStorageFileName( ), key, hashWhiteList,
						-5568935263930164815L);
			}
			catch( FileNotFoundException e ) 
			{
				// A missing file is the normal first-run case, and it falls through to the
				// creation below.
				SdkLog.logInfo( logTag, "BlueTooth session options data file not found. Creating an initial one." );
			}
			catch( Exception ex )
			{ 
				SdkLog.logError( logTag, "Problem reading BlueTooth session options data file: " + ex.getMessage() );
			}
		}

		// If we didn't initialize it because we couldn't access it or it didn't exist,
		// create a new one.
		if( options == null ) 
		{
			// Also reached after a read, decryption or cast failure, so the new empty map is saved
			// under the same file name.
			options = new OptionsMap();
			saveOptions( );
		}
	}

	/**
	 * The public getters all pass null as the default, so an unset option reads back as null.
	 */
	private String getOption( String sOptionName, String sDefaultValue )
	{
		String sValue = options.get( sOptionName );
		return (sValue != null) ? sValue : sDefaultValue;
	}

	/**
	 * If no key can be obtained, nothing is written; changes then live only in this instance's
	 * map.
	 */
	private void saveOptions() 
	{
		SdkLog.logInfo( logTag, "Serializing BlueTooth session options." );

		// Get the AES key.
		SecretKey key = null;
		try 
		{
			KeyManager.initialize( context );
			key = KeyManager.getInstance().getSecretKey();
		}
		catch( Exception ex ) 
		{
			SdkLog.logError( logTag, "OptionsStore key management failure: " + ex.getMessage() );
		}

		// Serialize the options.
		if( key != null ) 
		{
			try 
			{
				SecureFileStore.writeEncryptedObject( context, getBTOptionsStorageFileName(), options, key );
			} 
			catch( Exception ex ) 
			{
				SdkLog.logError( logTag, "Unable to store BlueTooth session options: " + ex.getMessage() );
			}
		}
	}

	/**
	 * A null value removes the entry instead of storing null. Every call saves the file, even when
	 * the value is unchanged.
	 */
	private void setOption( String sOptionName, String sOptionValue ) 
	{
		if( sOptionValue == null )
			options.remove( sOptionName );
		else
			options.put( sOptionName, sOptionValue );
		saveOptions();
	}


	/**
	 * Get the name of the BlueTooth session options storage file.
	 */
	public static String getBTOptionsStorageFileName() 
	{
		return "bt_options_file";
	}

	public synchronized String getBLEPublicKey() 
	{
		return getOption( "BLE_PUBLIC_KEY", null );
	}

	public synchronized String getBLEPublicKeyModulus() 
	{
		return getOption( "BLE_PUBLIC_KEY_MODULUS", null );
	}

	public synchronized  String getBTPublicKey() 
	{
		return getOption( "BT_PUBLIC_KEY", null );
	}

	public synchronized void setBLEPublicKey( String bleKey ) 
	{ 
		setOption( "BLE_PUBLIC_KEY", bleKey );
	}
	public synchronized  void setBLEPublicKeyModulus( String modulus )
	{
		setOption( "BLE_PUBLIC_KEY_MODULUS", modulus );
	}

	public synchronized  void setBTPublicKey( String btKey ) 
	{
		setOption( "BT_PUBLIC_KEY", btKey );
	}

}

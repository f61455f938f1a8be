package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

/**
 * Generate RSA keys, seal and encrypt AES session keys, etc.
 * Intended for use before or during BlueTooth secure channel transfers.
 * Errors are logged and raised as exceptions.
 */
public class SessionCrypto {
	public static boolean useSharedKeys = true;
	public static boolean verboseLogging = false;
	private static final String TAG = "SessionCrypto";

	private RSAPrivateKey privateKey = null;
	private RSAPublicKey publicKey = null;
	private SecretKeySpec aesKey = null;
	private byte[] iv = null;

	// Logging of keys and IVs
	private boolean loggingEnabled = false;

	// Use of fixed keys
	private boolean useFixedKeys = false;
	private byte[] fixedAesKey = HexUtils.fromHexString(
			"00 00 00 00 00 00 00 00" +
			" 00 00 00 00 00 00 00 00" +
			" 00 00 00 00 00 00 00 00" +
			" 00 00 00 00 00 00 00 00");
	private byte[] fixedIv = HexUtils.fromHexString(
			"00 00 00 00 00 00 00 00" +
			" 00 00 00 00 00 00 00 00");

	private static byte[] publicExponent = { 1,0,1 }; 

	public SessionCrypto( boolean useSharedKeys ) throws ProtocolException
	{
		if( useSharedKeys ) {
			generateAesKeyAndIv();
		} else {
			if( privateKey != null ) {
				return;
			} else {
				try {
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");			
					kpg.initialize(new RSAKeyGenParameterSpec(2048, new BigInteger( publicExponent )));
                    KeyPair kp = kpg.generateKeyPair();
					publicKey = (RSAPublicKey)kp.getPublic();
					privateKey = (RSAPrivateKey)kp.getPrivate();

					if( loggingEnabled ) {
						SdkLog.logInfo( TAG, "Creating new KeyPair." );
						
						byte[] modulus = publicKey.getModulus().toByteArray();
						byte[] privEx = privateKey.getPrivateExponent().toByteArray();
						
						SdkLog.logInfo( TAG, "Public:  "+HexUtils.toHexString(modulus) );
						SdkLog.logInfo( TAG, "Private: "+HexUtils.toHexString(privEx));
						
						RSAPublicKeySpec publicKeySpec = 
								new RSAPublicKeySpec( new BigInteger( modulus ), RSAKeyGenParameterSpec.F4 );
						RSAPublicKey reconstitutedPublicKey = (RSAPublicKey)
								KeyFactory.getInstance("RSA").generatePublic( publicKeySpec );

						RSAPrivateKeySpec privateKeySpec =
								new RSAPrivateKeySpec( new BigInteger( modulus ), new BigInteger( privEx ) );
						RSAPrivateKey reconstitutedPrivateKey = (RSAPrivateKey)
								KeyFactory.getInstance("RSA").generatePrivate( privateKeySpec );
						
						SdkLog.logInfo( TAG, "Newly-created KeyPair Reconstituted:" );
						modulus = reconstitutedPublicKey.getModulus().toByteArray();
						privEx = reconstitutedPrivateKey.getPrivateExponent().toByteArray();
						
						SdkLog.logInfo( TAG, "Public:  "+HexUtils.toHexString(modulus) );
						SdkLog.logInfo( TAG, "Private: "+HexUtils.toHexString(privEx));
					}
				} catch( Exception ex ) {
					SdkLog.logError( TAG, "EntBTSession() exception: "+ex.toString() );
					throw new ProtocolException( "Could not create keypair" );
				}
			}
		}
	}
	
	/**
	 * Use a public key that was received from the remote side.
	 * Used by the phone. (Sealing key, not verifying encrypted message, so not private key)
	 */
	public SessionCrypto( byte[] publicKeyReceived ) throws ProtocolException {
		// BigInteger input is half signed, half not.  This package doesn't
		// use the sign bit, so we add an empty byte to the front of any 
		// string that has the high bit set.
		if( loggingEnabled ) {
			SdkLog.logInfo( TAG, "Phone: Reusing public key passed into constructor:" );
			SdkLog.logInfo( TAG, "Public:  "+HexUtils.toHexString(publicKeyReceived));
		}
		if( (publicKeyReceived[0] & 0x80) == 0x80 ) {
			byte[] padded = new byte[publicKeyReceived.length+1];
			System.arraycopy( publicKeyReceived, 0, padded, 1, publicKeyReceived.length );
			padded[0]=0;
			publicKeyReceived = padded;
		}
		try {
			RSAPublicKeySpec publicKeySpec = 
					new RSAPublicKeySpec( new BigInteger( publicKeyReceived ), RSAKeyGenParameterSpec.F4 );
			publicKey = (RSAPublicKey)
					KeyFactory.getInstance("RSA").generatePublic( publicKeySpec );
			generateAesKeyAndIv();
			if( loggingEnabled ) {
				SdkLog.logInfo( TAG, "Phone: Reusing public key (reconstituted):" );
				byte[] modulus = publicKey.getModulus().toByteArray();
				SdkLog.logInfo( TAG, "Public:  "+HexUtils.toHexString(modulus) );
			}
		} catch( Exception ex ) {
			SdkLog.logError( TAG, "EntBTSession() exception: "+ex.toString() );
			throw new ProtocolException( ex.toString() );
		}
	}

	/**
	 * @param keyStream The encrypted counter block.
	 * @param inData the data to combine with the key stream.
	 * @param offset offset within inData to start at.
	 * @param length number of bytes to process.
	 * @return outData output array, xor'ed with the key stream
	 */
	private byte[] xorBlock(byte[] keyStream, byte[] inData, int offset, int length ) {
		byte[] outData = new byte[length];
		for( int i=0; i<length; i++ ) {
			outData[i] = (byte)(keyStream[i] ^ inData[offset+i]);
		}
		return outData;
	}

	/**
	 * Generate a symmetric key and 
	 * an IV (Initialization vector) for starting a CTR-mode stream.
     */
	private void generateAesKeyAndIv() {
		// For normal use, create the key and IV using a secure random generator.
		// Otherwise, the fixed key and IV are used.
		byte[] aesKeyBytes;
		byte[] ivBytes;
		if( useFixedKeys ) {
			aesKeyBytes = fixedAesKey;
			ivBytes = fixedIv;
		} else {
			SecureRandom secRandom = new SecureRandom();
			aesKeyBytes = new byte[32];
			ivBytes = new byte[16];
			secRandom.nextBytes(aesKeyBytes);
			secRandom.nextBytes(ivBytes);
		}
		aesKey = new SecretKeySpec( aesKeyBytes, "AES");
		iv = ivBytes;

		if( loggingEnabled ) {
			SdkLog.logInfo( TAG, "AES key: " + HexUtils.toHexString(aesKeyBytes) );
			SdkLog.logInfo( TAG, "IV:      "+HexUtils.toHexString(iv));
		}
	}

	
	/**
	 * Convert a sequence of bytes into an RSAPublicKey object.  
	 */
	private void importPublicKey( byte[] pubKey ) throws ProtocolException {
		// For BigInteger initialization, high-order bit is reserved as a sign bit.
		// If the high-order bit is on, we need to prepend an extra byte of zeros.
		if( (pubKey[0] & 0x80) == 0x80 ) {
			byte[] padded = new byte[ pubKey.length + 1 ];
			System.arraycopy( pubKey, 0, padded, 1, pubKey.length );
			padded[0] = 0;
			pubKey = padded;
		}
		try {
			BigInteger modulus = new BigInteger( pubKey );
			BigInteger pubEx = new BigInteger( publicExponent );
			RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec( modulus, pubEx);
			publicKey = (RSAPublicKey)
					KeyFactory.getInstance("RSA").generatePublic(pubKeySpec); 
		} catch( InvalidKeySpecException ise ) {
			// Probably a problem with the public key
			SdkLog.logError( TAG, "Supplied public key bytes were invalid: " + ise.getMessage() );
			throw new ProtocolException( ise.toString() );
		} catch( NoSuchAlgorithmException err ) {
			// Generic crypto failure
			SdkLog.logError( TAG, "Unable to import RSA public key: "+err.getMessage());
			throw new ProtocolException( err.toString() );
		}
	}

	/**
	 * Encrypt the two secure random portions of
	 * the session (AES) key using the public key and return raw,
	 * encrypted data.
	 */
	private byte[] rsaEncryptSessionKey() throws ProtocolException {
		try {
			byte[] aesRawKey = aesKey.getEncoded();
			byte[] ivAndKey = new byte[aesRawKey.length+iv.length];
			System.arraycopy(iv,0,ivAndKey,0,iv.length);
			System.arraycopy(aesRawKey,0,ivAndKey,iv.length,aesRawKey.length);
			if( loggingEnabled )
				SdkLog.logInfo( TAG, "AES Key + IV: " + HexUtils.toHexString(ivAndKey));
			
			Cipher rsaCipher = 
					Cipher.getInstance( "RSA/ECB/PKCS1PADDING" );
			rsaCipher.init( Cipher.ENCRYPT_MODE, publicKey );
			return rsaCipher.doFinal( ivAndKey );
		} catch( Exception err ) {
			// Generic crypto failure
			SdkLog.logError( TAG, "encryptSessionKey exception: "+err.toString());
			throw new ProtocolException( err.toString() );
		}
	}

	/**
	 * Increment this.iv by one.
	 */
	private void incrementIv() {
		for( int i=15; i>-1; i-- ) {
			if( ++iv[i] != 0 ) {
				break;
			}
		}
	}


	private static byte[] trimZeros(byte[] bignum) {
		// Remove leading zeros from a BigInteger
		int inputPos = 0;
		while( inputPos<bignum.length && bignum[inputPos]==0 ) {
			inputPos++;
		}
		// Remove trailing zeros from a BigInteger
		int endPos = bignum.length-1;
		while( endPos>inputPos && bignum[endPos]==0 ) {
			endPos--;
		}
		// If we didn't remove any zeros, return as-is
		if( inputPos==0 && endPos==bignum.length-1 ) {
			return bignum;
		}

		// Copy remaining number into new byte[] array
		byte[] trimmed = new byte[endPos-inputPos+1];
		System.arraycopy(bignum,inputPos,trimmed,0,trimmed.length);
		return trimmed;
	}


	public byte[] getModulus() {
		if( publicKey == null ) return null;
		return publicKey.getModulus().toByteArray();
	}

	/**
	 * Decrypts data from the remote side; in CTR mode that is the same key stream XOR as aesEncrypt.
	 */
	public byte[] decrypt( byte[] data) throws ProtocolException {
		return aesEncrypt(data);
	}

	/**
	 * Will generate an SHA-1 hash of the modulus of this object's public key.
	 * @return the hash of the modulus
	 */
	public byte[] getPublicKeyHash() throws ProtocolException {
		try {
			if( publicKey == null ) {
				return new byte[0];
			} else {
				MessageDigest md = MessageDigest.getInstance( "SHA1" );
				byte[] modulus = publicKey.getModulus().toByteArray();
				modulus = trimZeros( modulus );
				byte[] longHash = md.digest( modulus );
				// truncate 4 bytes
				byte[] keyHash = new byte[4];
				System.arraycopy( longHash, 0, keyHash, 0, 4 );
				return keyHash;
			}
		} catch( NoSuchAlgorithmException err ) {
			// Generic crypto failure. Should NOT occur
			SdkLog.logError( TAG, "Unable to create SHA-1 hash of public key: "+err.toString() );
			publicKey = null;
			throw new ProtocolException( err.toString() );
		}
	}

	public byte[] aesEncrypt(byte[] inData) throws ProtocolException {
		if( inData == null ) {
			return null;
		} else if( inData.length == 0 ) {
			return inData;
		}

		byte[] outData = new byte[inData.length];
		int numBlocks = inData.length/16;
		if( inData.length % 16 != 0 ) { numBlocks++ ; }

		Cipher aesCipher;
		try {
			aesCipher = Cipher.getInstance("AES/ECB/NOPADDING");
			aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);
		} catch( Exception e1 ) {
			throw new ProtocolException( e1.getMessage() );
		}

		// Encrypted IV and raw data are xor'd together, block by block.
		byte[] keyStream;
		byte[] outBlock;
		for( int i=0, remainingLength = inData.length; i<numBlocks; i++ ) {
			try {
				keyStream = aesCipher.doFinal( iv );
				int length = remainingLength<16 ? remainingLength : 16;
					outBlock = xorBlock( keyStream, inData, (i*16), length );
			} catch( Exception ex ) {
				SdkLog.logError( TAG, "Crypto.encrypt exception: "+ex.toString());
				throw new ProtocolException(ex.getMessage());
			}
			System.arraycopy(outBlock,0,outData,(i*16),outBlock.length);
			incrementIv();
			remainingLength -= 16;
		}
		return outData;
	}

	/**
	 * Given a public key's raw data (or, if null, the current public key),
	 * seal the AES session key using the public key.
	 */
	public byte[] sealSessionKey(byte[] publicKeyBytes) throws ProtocolException {
		byte[] modulus = this.getModulus();

		if( publicKeyBytes == null && modulus == null )
			throw new ProtocolException("No public key available");

		if( publicKeyBytes != null )
			importPublicKey(publicKeyBytes);

		return rsaEncryptSessionKey();
	}

	/**
	 * Will generate an SHA-1 hash of the given bytes, truncated to 4 bytes.
	 * Returns an empty array if this object has no public key.
	 * @return the truncated hash
	 */
	public byte[] hashWithSha1( byte[] bytesToHash ) throws ProtocolException {
		try {
			if( publicKey == null ) {
				return new byte[0];
			} else {
				MessageDigest md = MessageDigest.getInstance( "SHA1" );
				byte[] longHash = md.digest( bytesToHash );
				// truncate 4 bytes
				byte[] keyHash = new byte[4];
				System.arraycopy( longHash, 0, keyHash, 0, 4 );
				return keyHash;
			}
		} catch( NoSuchAlgorithmException err ) {
			// Generic crypto failure. Should NOT occur
			SdkLog.logError( TAG, "Unable to create SHA-1 hash of public key: "+err.toString() );
			publicKey = null;
			throw new ProtocolException( err.toString() );
		}
	}
}

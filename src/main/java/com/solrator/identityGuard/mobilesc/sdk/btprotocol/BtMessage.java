package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.util.Arrays;

/**
 * Helper class to encode and decode raw messages as defined in the 
 * BlueTooth Secure Channel protocol.
 */
public class BtMessage {
	public static boolean incomingIsRequest = true;
	// Request flag used for generated response messages
	public static boolean clientMode = false;
	
	private byte[] data = null;
	private int code = -1;
	private int lengthField = -1;
	private int payloadLength = -1;
	private boolean isRequest;
	
	/**
	 * Create an outgoing message.
	 *  
	 * @param isRequest (true if remote side will respond) 
	 * @param messageCode command value
	 * @param payload content of message body; if null, this will create an
	 * 		empty body
	 */
	public BtMessage(boolean isRequest, int messageCode, byte[] payload) {
		this.isRequest = isRequest;
		this.data = buildMessage( messageCode, payload );
		validateHeader();
	}
	
	/**
	 * Create a message from a received byte string
	 * @param isRequest (true if the message is a Request)
	 * @param incomingMessage
	 */
	public BtMessage(boolean isRequest, byte[] incomingMessage ) {
		this.isRequest = isRequest;
		this.data = incomingMessage.clone(); 
		validateHeader();
	}

	private static byte[] buildMessage( int messageCode, byte[] payload ) {
		if( payload == null ) 
			payload = new byte[0];
		if( payload.length > 65535 )
			throw new IllegalArgumentException("Message data too long." );
		int maxOldCommand = 9;
		if( messageCode > maxOldCommand && messageCode != 100 )
			throw new IllegalArgumentException( "Message code out of range.");
		
		byte[] outdata = new byte[payload.length+4];
		int messageLength = payload.length+2;
		outdata[0] = (byte)((messageLength >> 8) & 255); 
		outdata[1] = (byte)(messageLength & 255);
		outdata[2] = (byte)((messageCode >> 8) & 255); 
		outdata[3] = (byte)(messageCode & 255);
		if( payload.length > 0 )
			System.arraycopy( payload, 0, outdata, 4, payload.length );
		return outdata;
	}
	
	private void validateHeader() {
		// Is there a message?
		if( data==null || data.length<4 ) {
			throw new IllegalArgumentException( "Message header too short" );
		}
		// total length
		int actualMessageLength = (data[0] & 255);
		actualMessageLength = (actualMessageLength << 8) + (data[1] & 255);
		if( actualMessageLength > (data.length-2) ) {
			throw new IllegalArgumentException( "Message body too short" );
		}
		if( actualMessageLength < (data.length-2) ) {
			throw new IllegalArgumentException( "Message body too long" );
		}
		// parse out some other useful features
		code = (data[2] & 255);
		code = (code << 8) + (data[3] & 255);
		lengthField = (data[0] & 255);
		lengthField = (lengthField << 8) + (data[1] & 255);
		payloadLength = lengthField-2;
		// validate parameters
		if( isRequest ) {
			if( code == 1 ) {
				// command code for checking presence
				if( payloadLength < 6 ) {
					throw new IllegalArgumentException( "Message body too short for Presence command" );
				}
				int protocolVersion = (0x00ff & data[5]);
				protocolVersion += (0xff00 & (data[4]<<8));
				if( protocolVersion != 0 ) {
					throw new IllegalArgumentException( "Unsupported protocol version "+protocolVersion );
				}
			}
			if( code == 2 ) {
				if( payloadLength < 256 ) {
					throw new IllegalArgumentException( "Message body too short for Request Session Key command" );
				}
			}
		} else {
			if( code == 2 ) {
				if( payloadLength < 256 ) {
					throw new IllegalArgumentException( "SessionKey response too short" );
				}					
			}
			if( code == 3 ) {
				if( payloadLength < 256 ) {
					throw new IllegalArgumentException( "SessionKey response too short" );
				}					
			}
		}
	}
	
	/**
	 * Returns a short, converted copy of the full hash of the public key.
	 * 
	 * @throws ProtocolException when the right content is not present. currently only for Presence messages 
	 */
	private byte[] getPublicKeyHash() throws ProtocolException {
		if( code != 1 ) {
			throw new ProtocolException( "This message type does not contain public key hash" );
		} else {
			byte[] keyHash = new byte[4];
			System.arraycopy(data, 6, keyHash, 0, 4); 
			return keyHash;
		}
	}
	
	/**
	 * Will construct an appropriate response message, based on the input.
	 * @param keyHash
	 * @return a presence response whose payload is 2 when the message's key hash
	 * 	matches keyHash, and 1 otherwise.
	 */
	public BtMessage respondToKeyHash( byte[] keyHash ) {
		byte[] payload;
		try {
			if( Arrays.equals(this.getPublicKeyHash(),keyHash) ) {
				payload = new byte[] { 0, 0, 0, 2 };
			} else {
				payload = new byte[] { 0, 0, 0, 1 };
			}
		} catch( Exception ex ) {
			payload = new byte[] { 0, 0, 0, 1 };
		}
		return new BtMessage( false, 1, payload );
	}
	
	/**
	 * @return data, ready to write over the wire
	 */
	public byte[] toBytes() {
		return this.data.clone();
	}
	
    /**
     * Retrieve payload of a message
     * @param  modulusOnly true to return only the first 256 payload bytes (the modulus),
     *         false to return the whole payload
     * @return  payload
     */
    public byte[] getModulus( boolean modulusOnly ) throws ProtocolException
    {
    	if( code != 2 ) {
    		throw new ProtocolException( "This message type does not contain public key modulus" );
    	}
        byte[] modulus = new byte[256]; 
        System.arraycopy( this.data, 4, modulus, 0, 256 );

        byte[] payload = new byte[ data.length - 4];
        System.arraycopy( this.data, 4, payload, 0, payload.length );

        return modulusOnly ? modulus : payload;
    }

    public int getCode()
    {
        return this.code;
    }

    public byte[] getBody()
    {
    	int bodyLength = getBodyLength();
        byte[] body = new byte[ bodyLength ];
        System.arraycopy(this.data, 4, body, 0, bodyLength );
        return body;
    }
    
    public int getBodyLength() {
        return this.lengthField - 2;
    }

    public byte[] getHeader() {
        byte[] header = new byte[4];
        System.arraycopy( this.data, 0, header, 0, 4 );
        return header;
    }

    @Override
    public String toString() 
    {
        return HexUtils.toHexString( this.data );
    }
}

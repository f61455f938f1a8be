package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

public class HexUtils
{
	public static String toHexString( byte[] data )
	{
		StringBuffer sb = new StringBuffer( );
		if( data == null )
			return sb.append( "Array is null" ).toString( );

		for( int i = 0; i < data.length; i++ )
		{
			// Skip the nonsense that are in the upper part of the byte. 
			String val = Integer.toHexString( data[i] & 0xff );
			if( val.length( ) == 1 )
				sb.append( 0 );
			sb.append( val );
			sb.append( ' ' );
		}
		    
		return sb.toString( );
	}
	
	/**
	 * Produce byte-array from string 
	 * 
	 * Accept delimiters, but ignore them:
	 * Quotes ('"), Whitespace (" "), hex identifier (0x).
	 * Spaces, tabs, and other whitespace are ignored, as is ":0x"
	 * Must have proper number of fields (either nibble or byte)
	 */
	public static byte[] fromHexString(String hexString) {
		if( hexString == null ) {
			return null;
		}
		
		int max = hexString.length();
		// this is a LOT of memory if the string is really big -- 
		byte[] constructionArray = new byte[max];
		String strippedString = hexString.replace('"', ' ');
		strippedString = strippedString.replace('\'', ' ');
		strippedString = strippedString.trim(); 
		String[] bytes;
		int index = 0;

		// try to figure out what kind of string this is
		if( strippedString.indexOf(" ") != -1 || strippedString.indexOf(":") != -1 ) {
			if( strippedString.indexOf(" ") != -1 ) {
				bytes = strippedString.split("\\s");
			} else {
				bytes = strippedString.split(":0x"); // invalid parsing is dropped later
				bytes[0] = bytes[0].substring(2);
			}
			
			for( int i=0; i<bytes.length; i++ ) {
				if(bytes[i].trim().length()==0){ 
					continue; 
				}
				try {
					constructionArray[index++] = (byte)(Integer.parseInt( bytes[i].trim(), 16 ) & 0xff);
				} catch( NumberFormatException nfe ) {
					System.err.println( "Could not parse \"" + bytes[i].trim() + "\" as Integer");
					return null;
				}
			}			
		} else {
			// string is nothing but hex characters -- no delimiters
			int strippedLength = strippedString.length();
			if( strippedLength%2 > 0 ) {
				System.out.println( "Uneven number of nibbles in field");
				return null;
			} else {
				int length = strippedLength/2;			
				for( int i=0; i<length; i++ ) {
					String ss = strippedString.substring(2*i,2*i+2);
					try {
						constructionArray[i] = (byte)(Integer.parseInt( ss, 16 ) & 0xff);
						index++;
					} catch( NumberFormatException nfe ) {
						System.err.println( "Could not parse \"" + ss + "\" as Integer");
						return null;
					}
				}
			}
		}
		
		// copy from re-used buffer to minimal array
		byte[] returnVal = new byte[index];
		for( int i=0; i<index; i++ ) {
			returnVal[i] = constructionArray[i];
		}
		return returnVal;
	}

	public static byte[] copyFirstFiveBytes(byte[] data) {
		int bufferSize = data.length < 5 ? data.length : 5;
		byte[] subByte = new byte[bufferSize];

		System.arraycopy( data, 0, subByte, 0, bufferSize );
		
		return subByte;
	}

	public static byte[] lastTwoBytes(byte[] data) {
		int bufferSize = 2;
		byte[] subByte = new byte[bufferSize];
		int startIdx = data.length-bufferSize;
		
		System.arraycopy( data, startIdx, subByte, 0, bufferSize );

		return subByte;
		
	}
}

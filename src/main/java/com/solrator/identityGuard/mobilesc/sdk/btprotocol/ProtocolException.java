package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

/**
 * Used to describe errors during communications between 
 * client and server. 
 */
public class ProtocolException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ProtocolException( String errMessage ) {
		super( errMessage );
	}
}

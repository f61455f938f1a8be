/*
 * A serializable string-to-string map of session options, starting with capacity 3 for the three
 * keys.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.io.Serializable;
import java.util.HashMap;

class OptionsMap extends HashMap<String,String>
	implements Serializable
{
	private static final long serialVersionUID = -5568935263930164815L;

	public OptionsMap( ) {
		super( 3 );
	}
}

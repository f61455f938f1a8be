package com.solrator.identityGuard.mobilesc.sdk.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A simple class just to lock down the Serialization ID.
 */
class OptionsMap extends HashMap<String, String> implements Serializable
{
	private static final long serialVersionUID = 4731918335813173942L;

	public OptionsMap()
	{
		super(16);
	}
}

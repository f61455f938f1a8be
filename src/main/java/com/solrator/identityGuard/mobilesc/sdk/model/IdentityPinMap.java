/*
 * Holds one pairing of a serial string with a PIN string, read from a JSON object with keys serial
 * and pin, and turns a stored JSON array of such objects into a set.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

public class IdentityPinMap implements Serializable
{
	private static final long serialVersionUID = 5793312487329527042L;

	String serial;
	String pin;

	public IdentityPinMap(JSONObject jobj) throws JSONException
	{
		serial = jobj.getString("serial");
		pin = jobj.getString("pin");
	}

	public static Set<IdentityPinMap> decode(JSONArray jobj)
	{
		Set<IdentityPinMap> set;
		if (jobj == null)
		{
			// Nothing stored.
			set = new HashSet<IdentityPinMap>();
		}
		else
		{
			int len = jobj.length();
			set = new HashSet<IdentityPinMap>(len);

			for (int i = 0; i < len; ++i)
			{
				try
				{
					// An element that is not an object or lacks either key is logged and skipped.
					// Entries compare by identity, so repeated pairs are all kept.
					set.add(new IdentityPinMap(jobj.getJSONObject(i)));
				}
				catch (Exception e)
				{
					SdkLog.logError(
						"IdentityPinMap",
						"Unable to encode identity pin mapping JSON Array: " + e.toString());
				}
			}
		}
		return set;
	}
}

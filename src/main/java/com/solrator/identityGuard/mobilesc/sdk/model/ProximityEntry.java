/*
 * Pairs a name with an RSSI value and converts sets of these to and from a JSON array of objects
 * keyed name and rssi, so they can be kept as stored option text. Equality and hashing use both
 * fields, so decoding collapses repeated pairs into one set element.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

public class ProximityEntry implements Serializable
{
	private static final long serialVersionUID = 1416576372547869477L;

	String name;
	int rssi;

	public ProximityEntry(String name, int rssi)
	{
		this.name = name;
		this.rssi = rssi;
	}

	public ProximityEntry(JSONObject jobj) throws JSONException
	{
		name = jobj.getString("name");
		rssi = jobj.getInt("rssi");
	}

	/**
	 * Null gives an empty set, and an element that fails to decode is logged and skipped. For
	 * example, two objects both holding name A and rssi -60 yield one entry.
	 */
	public static Set<ProximityEntry> decode(JSONArray jobj)
	{
		Set<ProximityEntry> set;
		if (jobj == null)
		{
			// Nothing stored.
			set = new HashSet<ProximityEntry>();
		}
		else
		{
			int len = jobj.length();
			set = new HashSet<ProximityEntry>(len);

			for (int i = 0; i < len; ++i)
			{
				try
				{
					set.add(new ProximityEntry(jobj.getJSONObject(i)));
				}
				catch (Exception e)
				{
					SdkLog.logError(
						"ProximityDisconnect",
						"Unable to decode Proximity Disconnect JSON Array: " + e.toString());
				}
			}
		}
		return set;
	}

	/**
	 * Set iteration order decides array order, so it need not match the order in which entries
	 * were added.
	 */
	public static JSONArray encode(Set<ProximityEntry> entries)
	{
		JSONArray jobjArray = new JSONArray();

		if (entries != null)
		{
			for (ProximityEntry pe : entries)
			{
				try
				{
					jobjArray.put(pe.toJson());
				}
				catch (Exception e)
				{
					SdkLog.logError(
						"ProximityDisconnect",
						"Unable to encode Proximity Disconnect JSON Array: " + e.toString());
				}
			}
		}
		return jobjArray;
	}

	public String getName()
	{
		return name;
	}

	public int getRssi()
	{
		return rssi;
	}

	public JSONObject toJson() throws JSONException
	{
		JSONObject jobj = new JSONObject();
		jobj.put("name", name);
		jobj.put("rssi", rssi);
		return jobj;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ProximityEntry that = (ProximityEntry)o;
		if (rssi != that.rssi)
			return false;
		return name != null ? name.equals(that.name) : that.name == null;
	}

	/**
	 * Computes 31 * nameHash + rssi, with 0 for a null name, over the same fields equals compares.
	 */
	@Override
	public int hashCode()
	{
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + rssi;
		return result;
	}
}

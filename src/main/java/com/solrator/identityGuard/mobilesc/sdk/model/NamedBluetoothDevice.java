/*
 * Wraps a Bluetooth device with the name, address and type kept for it, and converts lists of
 * these to and from a JSON array so paired devices can be stored as option text. The live device
 * and any open socket are transient, so only name, address and type survive storage or Java
 * deserialization. Instances compare and hash by address alone, which lets an entry decoded from
 * storage match one built from a live device.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

public class NamedBluetoothDevice implements Serializable
{
	private static final long serialVersionUID = 1994070356033672723L;

	/**
	 * Null after Java deserialization and for instances built from JSON.
	 */
	private transient BluetoothDevice device;

	/**
	 * Once we are connected to the device, save the connection here.
	 */
	private transient BluetoothSocket connection;

	// Name of the device.
	private String name;

	// Address of the Device
	private String address;

	// Type of device.
	private int deviceType;

	public NamedBluetoothDevice(
		BluetoothDevice device,
		String name,
		String address,
		int deviceType)
	{
		this.device = device;
		this.name = name;
		this.address = address;
		this.deviceType = deviceType;
	}

	/**
	 * This leaves device null; instances decoded from JSON compare by address.
	 */
	public NamedBluetoothDevice(JSONObject jobj) throws JSONException
	{
		name = jobj.getString("name");
		address = jobj.getString("address");
		deviceType = jobj.getInt("type");
	}

	/**
	 * Keeps the array's order. A null array gives an empty list, and an element that fails to
	 * decode is logged and skipped, so the list can be shorter than the array.
	 */
	public static List<NamedBluetoothDevice> decode(JSONArray jobj)
	{
		List<NamedBluetoothDevice> devs;
		if (jobj == null)
		{
			// Nothing stored.
			devs = new ArrayList<NamedBluetoothDevice>();
		}
		else
		{
			int len = jobj.length();
			devs = new ArrayList<NamedBluetoothDevice>(len);

			for (int i = 0; i < len; ++i)
			{
				try
				{
					devs.add(new NamedBluetoothDevice(jobj.getJSONObject(i)));
				}
				catch (Exception e)
				{
					SdkLog.logError(
						"NamedBluetoothDevice",
						"Unable to decode Paired Devices JSON Array: " + e.toString());
				}
			}
		}
		return devs;
	}

	/**
	 * Writes each device with encode(), the inverse of the JSON constructor. A null list gives an
	 * empty array, and a device that fails to encode is left out.
	 */
	public static JSONArray encode(List<NamedBluetoothDevice> devs)
	{
		JSONArray jobjArray = new JSONArray();

		if (devs != null)
		{
			for (NamedBluetoothDevice ds : devs)
			{
				try
				{
					jobjArray.put(ds.encode());
				}
				catch (Exception e)
				{
					SdkLog.logError(
						"NamedBluetoothDevice",
						"Unable to encode Paired Devices JSON Array: " + e.toString());
				}
			}
		}
		return jobjArray;
	}

	/**
	 * Synchronized with setCurrentConnection so the two do not interleave. A close failure is
	 * ignored and the field is cleared either way, so a second call does nothing.
	 */
	public synchronized void cancelConnection()
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (IOException e)
			{
				// Ignore.
			}
			connection = null;
		}
	}

	/**
	 * Uses the same keys the JSON constructor reads (name, type and address), so encoded entries
	 * decode back to equal objects.
	 */
	public JSONObject encode() throws JSONException
	{
		JSONObject jobj = new JSONObject();
		jobj.put("name", this.name);
		jobj.put("type", this.deviceType);
		jobj.put("address", this.address);
		return jobj;
	}

	/**
	 * Equality rests only on the device address, as the wrapped device's own equality does; name
	 * and type are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof NamedBluetoothDevice))
		{
			return false;
		}
		NamedBluetoothDevice other = (NamedBluetoothDevice)obj;
		if (address == null)
		{
			if (other.address != null)
			{
				return false;
			}
		}
		else if (!address.equals(other.address))
		{
			return false;
		}
		return true;
	}

	public String getAddress()
	{
		return address;
	}

	public BluetoothDevice getDevice()
	{
		return device;
	}

	public int getDeviceType()
	{
		return deviceType;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Kept consistent with equals by hashing only the address.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		return result;
	}

	public synchronized void setCurrentConnection(BluetoothSocket connection)
	{
		this.connection = connection;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}

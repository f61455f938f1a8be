/*
 * Keeps byte arrays in memory under random hex handles, and converts them to and from a JSON
 * object holding a dataItems array of handle and hex data pairs. toJson caches its string, and
 * store, fromJson and remove clear that cache so the next toJson rebuilds it.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

public class DataManager {

    private String cachedJson;
    private Map<String, byte[]> dataItems;
    private SecureRandom random;

    public DataManager() {
        this.random = new SecureRandom();
        this.dataItems = new HashMap<>();
        this.cachedJson = null;
    }

    /**
     * 8 random bytes give a 16-character lowercase hex handle.
     */
    private String generateHandle() {
        byte[] handleBytes = new byte[8];
        this.random.nextBytes(handleBytes);
        return ByteArrayCodec.toHex(handleBytes);
    }

    public String toJson() {

        if (null != cachedJson) {
            return cachedJson;
        }

        // Items come out in HashMap iteration order, which is unspecified.
        JSONObject jsonDataManager = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();

            for (String handle : this.dataItems.keySet()) {
                byte[] data = this.dataItems.get(handle);
                JSONObject jsonDataItem = new JSONObject();
                jsonDataItem.put("handle", handle);
                jsonDataItem.put("data", ByteArrayCodec.toHex(data));
                jsonArray.put(jsonDataItem);
            }

            jsonDataManager.put("dataItems", jsonArray);

        } catch (Exception ex) {
            SdkLog.logError("DataManager", "Failure while converting DataManager to JSON. Error: " + ex.getMessage());
        }

        // The object is cached even after a failure, so later calls return the partial result
        // until something changes.
        cachedJson = jsonDataManager.toString();

        return cachedJson;
    }

    /**
     * Draws handles until one is unused, so an existing item is never overwritten; the array is
     * stored without copying.
     */
    public synchronized String store(byte[] data) {
        cachedJson = null;
        String handle;
        do {
            handle = generateHandle();
        } while (this.dataItems.containsKey(handle));

        this.dataItems.put(handle, data);

        return handle;
    }

    /**
     * Adds to the current items rather than replacing them, and an existing handle is overwritten;
     * array entries that are not objects are skipped.
     */
    public void fromJson(JSONObject jsonDataManager) {
        cachedJson = null;

        Object o = jsonDataManager.opt("dataItems");
        if (o instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) o;
            for (int i = 0; i < jsonArray.length(); i++) {
                o = jsonArray.opt(i);
                if (o instanceof JSONObject) {
                    JSONObject jsonDataItem = (JSONObject) o;
                    String handle = (String) jsonDataItem.opt("handle");
                    String dataString = (String) jsonDataItem.opt("data");
                    // A missing data field reaches fromHex as null and throws; the item is logged
                    // and skipped, and loading goes on with the next one.
                    try {
                        byte[] data = ByteArrayCodec.fromHex(dataString);
                        this.dataItems.put(handle, data);
                    }catch (Exception e) {
                        SdkLog.logError("DataManager", "Failed to load data item with handle: " + handle);
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Null for an unknown handle.
     */
    public byte[] getData(String handle) {
        return this.dataItems.get(handle);
    }

    /**
     * Returns true whether or not the handle was present.
     */
    public boolean remove(String handle) {
        this.cachedJson = null;
        this.dataItems.remove(handle);
        return true;
    }

}

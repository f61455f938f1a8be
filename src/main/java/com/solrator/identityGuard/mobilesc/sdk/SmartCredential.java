package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.credential.ByteArrayCodec;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel;
import com.solrator.identityGuard.mobilesc.sdk.credential.VirtualSmartCard;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class represents a Smart Credential.
 * 
 */
public class SmartCredential implements Serializable
{

	/**
	 * Non-null default so toJsonObject always writes a "fav" entry unless a caller sets null;
	 * loadFields never reads "fav" back, so a restored credential starts with "" again.
	 */
	private volatile String favorite = "";

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    /**
     * Construct a Smart Credential with the given name. The name is required by the SDK to distinguish between Smart Credentials.
     * 
     * @param name The Smart Credential name.
     * @throws IdentityGuardSCException If an IdentityGuardSCException occurs.
     */
    public SmartCredential(Context context, String name) throws IdentityGuardSCException
    {
        // A null name is rejected before trim() is called on it; an over-long name after trimming
        // gets the SDK exception instead.
        if (name == null)
            throw new IllegalArgumentException("Name cannot be null.");

        // The 20-character limit applies to the trimmed name, so "  abc  " passes and is stored as
        // "abc". An empty or all-blank name is not rejected here.
        if (name.trim().length() > 20)
            throw new IdentityGuardSCException("Invalid name specified.  Name must be between 1-20 characters.");

        this.name = name.trim();
        // A fresh random UUID names the virtual card's backing file, so each new credential gets
        // its own card even when two share a display name.
        virtualCardFileName = UUID.randomUUID().toString();
        virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);
        // The serial number comes from the newly created card; equals() compares only this value,
        // so it identifies the credential.
        serialNumber = ByteArrayCodec.toHex(this.virtualSmartCard.getSerialNumberData());
    }

    /**
     * Construct a Smart Credential with the supplied JSON data.
     * 
     * @param jsonData The Smart Credential data in JSON format.
     * @param context The application Context.
     * @throws IdentityGuardSCException If an IdentityGuardSCException occurs.
     */
    public SmartCredential(String jsonData, Context context) throws IdentityGuardSCException
    {
        // JSON and SDK failures are both rewrapped with the same prefix, so callers only need to
        // handle IdentityGuardSCException.
        try
        {
            restoreFromJson(jsonData, context);
        }
        catch (IdentityGuardSCException ex)
        {
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + ex.getMessage());
        }
        catch (JSONException ex)
        {
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + ex.getMessage());
        }
    }

    /**
     * Construct a Smart Credential with the supplied byte array.
     * 
     * @param state The Smart Credential data in serialized byte array format.
     * @param encrypted Not used when restoring the state.
     */
    public SmartCredential(byte[] state, boolean encrypted) throws IdentityGuardSCException
    {
        // Passing a null card makes loadFields build the card from the "vc" object inside the
        // state.
        this(state, encrypted, null);
    }

    public SmartCredential(byte[] state, boolean encrypted, VirtualSmartCard vsc) throws IdentityGuardSCException
    {
        // Checked before decoding, so an empty array never reaches the JSON tokenizer.
        if (state == null || state.length == 0)
            throw new IdentityGuardSCException("Smart Credential state cannot be null or empty.");

        try
        {
            // The state bytes are decoded as UTF-8, which matches getBytes(), so output of
            // getBytes() can be passed back in here.
            restoreFromStateJson(new String(state, "UTF-8"), vsc);
        }
        catch (IdentityGuardSCException ex)
        {
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + ex.getMessage());
        }
        catch (JSONException ex)
        {
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + ex.getMessage());
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new IdentityGuardSCException("Smart credential state data is invalid.  " + ex.getMessage());
        }
    }

    private Object fromJson(String jsonString, Type type)     {
        Gson deserializer = new Gson();

        return deserializer.fromJson(jsonString, type);
    }

    /**
     * Parses a flat credential object such as toJSONString() produces. The context lets loadFields
     * reopen the card by file name when there is no "vc" entry.
     */
    private void restoreFromJson(String jsonData, Context context) throws IdentityGuardSCException, JSONException
    {
        JSONTokener tokener = new JSONTokener(jsonData);
        // The cast throws ClassCastException if the top-level value is not an object, for example
        // an array. That exception is not one of the checked types the constructors catch.
        JSONObject root = (JSONObject) tokener.nextValue();
        if (root == null)
            throw new IdentityGuardSCException("JSON parsing resulted in a null object.");
        loadFields(root, context, null);
    }

    /**
     * Expects the wrapped form written by getBytes(): {"sc": credential, "vc": card}.
     * getJSONObject throws JSONException if "sc" is missing.
     */
    private void restoreFromStateJson(String jsonData, VirtualSmartCard vsc) throws IdentityGuardSCException, JSONException
    {
        JSONTokener tokener = new JSONTokener(jsonData);
        JSONObject root = (JSONObject) tokener.nextValue();
        if (root == null)
            throw new IdentityGuardSCException("JSON parsing resulted in a null object.");
        // The "vc" part is handed to loadFields inside "sc", so with a null vsc the card is
        // restored from it.
        JSONObject scRoot = root.getJSONObject("sc");
        if (root.has("vc"))
            scRoot.put("vc", root.getJSONObject("vc"));
        loadFields(scRoot, null, vsc);
    }

    /**
     * Restores every persisted field from obj, then attaches a virtual card. Card sources are
     * tried in this order: the supplied vsc, an embedded "vc" object, then the card file reopened
     * with context.
     */
    private void loadFields(JSONObject obj, Context context, VirtualSmartCard vsc) throws IdentityGuardSCException, JSONException
    {
        // optString returns "" rather than null for a missing key, so the empty check is what
        // rejects a missing "nm".
        name = obj.optString("nm");
        if (name == null || name.length() == 0)
            throw new IdentityGuardSCException("Name cannot be null or empty.");
        serialNumber = obj.optString("sn");
        if (serialNumber == null || serialNumber.length() == 0)
            throw new IdentityGuardSCException("Serial number cannot be null or empty.");

        providerUrl = obj.optString("url");
        smartCredentialId = obj.optString("id");

        // A missing "pp" leaves pinPromptPolicy null, and getPinPromptPolicy then reports
        // TRANSACTION. valueOf throws IllegalArgumentException on an unknown label, and that
        // exception is not rewrapped.
        String ppPolicy = obj.optString("pp");

        if (ppPolicy != null && !ppPolicy.trim().equals(""))
        {
            pinPromptPolicy = PinPromptPolicy.valueOf(ppPolicy);
        }

        cachedPin = obj.optString("cp");
        lastPinPrompt = obj.optLong("lpp");
        // A missing "pt" reads as 0, not -1.
        pinPromptTimeout = obj.optInt("pt");
        deviceId = obj.optString("di");
        hardwareId = obj.optString("hi");
        registered = obj.optBoolean("rg");
        notificationsEnabled = obj.optBoolean("ne");
        m_allowFaceAuthentication = obj.optBoolean("fae");
        // A missing "cv" passes "" to the converter; toJsonObject omits "cv" whenever customValues
        // is null.
        customValues = (HashMap<String, Object>) fromJson(obj.optString("cv"), new TypeToken<HashMap<String, Object>>() {}.getType());
        certList = (ArrayList<String>) fromJson(obj.optString("cl"), new TypeToken<ArrayList<String>>() {}.getType());
        allowUnsecured = obj.optBoolean("ud", false);
        expiredAlertDisplayed = obj.optBoolean("ea", false);
        // A missing "vcfn" gives "", not null, so the context branch below can still run with an
        // empty file name.
        virtualCardFileName = obj.optString("vcfn");
        // A freshly loaded state is not dirty, and any pin that was read is discarded so a cached
        // PIN never survives a restore.
        saveRequired = false;
        cachedPin = "";

        if (vsc != null)
        {
            virtualSmartCard = vsc;
        }
        else if (obj.has("vc"))
        {
            JSONObject vcObj = obj.getJSONObject("vc");
            virtualSmartCard = new VirtualSmartCard(vcObj);
        }
        else if (virtualCardFileName != null && context != null)
        {
            virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);
        }
        else
        {
            throw new IdentityGuardSCException("Smart credential state data is missing VirtualSmartCard information");
        }
    }

    /**
     * Builds the flat credential object without the card. Null strings are skipped, while booleans
     * and numbers are always written. cachedPin is never written.
     */
    private JSONObject toJsonObject() throws IdentityGuardSCException
    {

        JSONObject json = new JSONObject();

        Gson serializer = new Gson();

        try
        {
            if (name != null)
                json.put("nm", name);
            if (providerUrl != null)
                json.put("url", providerUrl);
            json.put("rg", registered);
            json.put("ne", notificationsEnabled);

            if (serialNumber != null)
                json.put("sn", serialNumber);

            json.put("ea", expiredAlertDisplayed);

            if (pinPromptPolicy != null)
                json.put("pp", pinPromptPolicy.toString());

            json.put("pt", pinPromptTimeout);

            if (smartCredentialId != null)
                json.put("id", smartCredentialId);

            if (customValues != null)
                json.put("cv", serializer.toJson(customValues));

            // Written even when null; org.json put() with a null value removes the key rather than
            // storing null.
            json.put("vcfn", virtualCardFileName);
            json.put("ud", allowUnsecured);

            // An empty cert list is omitted, so on restore it comes back as whatever the converter
            // returns for "".
            if (this.certList != null && !this.certList.isEmpty())
                json.put("cl", serializer.toJson(certList));

            if (hardwareId != null)
                json.put("hi", hardwareId);

            json.put("lpp", lastPinPrompt);
            json.put("fae", m_allowFaceAuthentication);

            if (deviceId != null)
                json.put("di", deviceId);

            if (favorite != null) {
                json.put("fav", favorite);
            }
        }
        catch (JSONException ex)
        {
            throw new IdentityGuardSCException("Error tokenizing smart credential data.");
        }

        return json;
    }

    /**
     * Get the virtual smart card.
     *
     * @return The virtual smart card.
     */
    public VirtualSmartCard getVirtualSmartCard(Context context)
    {
        // Lazily reopens the card from its file, for example after Java deserialization, where the
        // transient card field is null.
        if (virtualSmartCard == null && virtualCardFileName != null)
            virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);
        return virtualSmartCard;
    }

    /**
     * Set the Smart Credential ID. This function is typically called after registering a Smart Credential. The Smart Credential ID is used to distinguish between Smart Credentials.
     * 
     * @param smartCredentialId The Smart Credential ID.
     */
    public void setSmartCredentialId(String smartCredentialId)
    {
        this.smartCredentialId = smartCredentialId;
        saveRequired = true;
    }

    /**
     * Set the list of certs from admin. This function is typically called after registering a Smart Credential.
     *
     * @param certList The certActiveList.
     */
    public void setCertList(ArrayList<String> certList)
    {
        // A null argument is ignored, so the current list stays. This setter does not mark the
        // credential dirty.
        if (certList != null)
            this.certList = certList;
    }

    /**
     * Set an indicator to specify whether or not the Smart Credential has been registered. This function is typically called after registering a Smart Credential.
     * 
     * @param registered A boolean value indicating whether or not the Smart Credential has been registered.
     */
    public void setRegistered(boolean registered)
    {
        this.registered = registered;
        saveRequired = true;
    }

    /**
     * Discards the in-memory card and cached PIN and rereads the card from its file. It also
     * clears the dirty flag, so pending unsaved changes are not written by a later save().
     */
    public void reloadVirtualSmartCard(Context context)
    {
        saveRequired = false;
        cachedPin = "";
        virtualSmartCard = null;
        if (virtualCardFileName != null)
        {
            virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);
        }
    }

    public void setDeviceId(String deviceId)
    {
        // Marks the credential dirty only when the value actually changes, including a change to
        // or from null.
        if ((this.deviceId == null && deviceId != null) || (this.deviceId != null && !this.deviceId.equals(deviceId)))
        {
            this.deviceId = deviceId;
            saveRequired = true;
        }
    }

    public void setNotificationsEnabled(boolean notificationsEnabled)
    {
        this.notificationsEnabled = notificationsEnabled;
        saveRequired = true;
    }

    /**
     * Equality uses only serialNumber; hashCode is not overridden, so hash-based collections will
     * not group equal credentials.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SmartCredential other = (SmartCredential) obj;
        if (serialNumber == null)
        {
            if (other.serialNumber != null)
                return false;
        }
        else if (!serialNumber.equals(other.serialNumber))
            return false;
        return true;
    }

    /**
     * Get a boolean indicator of whether the smart credential expired alert has been previous diplayed for this smart credential.
     * 
     * @return A boolean value indicating whether or not the smart credential expired alert has been previous diplayed for this smart credential.
     */
    public boolean expiredAlertDisplayed()
    {
        return expiredAlertDisplayed;
    }

    /**
     * Get the activation status for this smart credential. This function will return a SmartCredentialActivationStatus object which represents the current activation status for this smart credential.
     * 
     * @param context The application Context.
     * @return A SmartCredentialActivationStatus containing the current activation status for this smart credential.
     */
    public SmartCredentialActivationStatus getActivationStatus(Context context)
    {
        // Returns null instead of throwing when the card has to be loaded but there is no context.
        if (virtualSmartCard == null)
        {
            if (context == null)
                return null;
            virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);
        }
        return virtualSmartCard.getActivationStatus();
    }

    /**
     * Get all of the certificates on the virtual smart card and their expiration dates.
     * 
     * @return A map of certificate expiry dates keyed on certificate hash.
     */
    public Map<String, Date> getAllCertificateExpiryDates()
    {
        return virtualSmartCard.getAllCertificateExpiryDates();
    }

    /**
     * Get a boolean indicator of whether or not unsecured sources are allowed for this smart credential.
     * 
     * @return A boolean value indicating whether or not unsecured sources are allowed for this smart credential.
     */
    public boolean getAllowUnsecured()
    {
        return allowUnsecured;
    }

    /**
     * Get the Smart Credential object data in a serialized byte array.
     * 
     * @return The Smart Credentials data in serialized byte array format.
     * @throws IdentityGuardSCException If an IdentityGuardSCException occurs.
     */
    public byte[] getBytes() throws IdentityGuardSCException
    {
        // Produces {"sc":...,"vc":...}, the format restoreFromStateJson reads. It needs a loaded
        // card, otherwise the virtualSmartCard call throws NullPointerException.
        StringBuffer json = new StringBuffer();

        json.append("{").append("\"").append("sc").append("\"").append(":").append(toJSONString()).append(",").append("\"").append("vc").append("\"").append(":").append(virtualSmartCard.toJSONString()).append("}");

        try
        {
            return json.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new IdentityGuardSCException("Error serializing the smart credential.");
        }
    }

    public String getCachedPin()
    {
        return cachedPin;
    }

    /**
     * Get the face image stored on the smart card.
     *
     * @return The face image from the smart card.
     */
    public byte[] getCardHolderFacialImage()
    {
        return virtualSmartCard.getCardHolderFacialImage();
    }

    public ArrayList<String> getCertList() {
        return this.certList;
    }

    /**
     * Get the USER encoded certificate for this smart credential.
     * 
     * @return A byte array containing the USER encoded certificate for this smart credential.
     */
    public byte[] getCertificate()
    {
        return virtualSmartCard.getCertificate();
    }

    /**
     * Get the encoded certificate by the specific key type for this smart credential.
     *
     * @param id The PIV key and certificate type.
     * @return A byte array containing the encoded certificate for this smart credential.
     */
    public byte[] getCertificate(PIVKeyAndCertType id) {
        return virtualSmartCard.getCertificate(id);
    }

    /**
     * Get a custom value associated with this smart credential. Note that customer values must be of type String, Integer, Long or Boolean.
     * 
     * @param name The name of the custom value.
     * @return The custom value stored under the given name.
     * @throws IdentityGuardSCException If no custom value exists for the given name.
     */
    public Object getCustomValue(String name) throws IdentityGuardSCException
    {
        // Tests whether the key is present, so a key stored with a null value returns null instead
        // of throwing.
        if (!hasCustomValue(name))
            throw new IdentityGuardSCException("No custom value exists for the given name, " + name);
        return customValues.get(name);
    }

    /**
     * Get the device id from smart credential.
     * 
     * @return The Smart Credential device id.
     */
    public String getDeviceId()
    {
        return deviceId;
    }

    /**
     * Get the expiry date for this smart credential.
     * 
     * @return The expiry date for this smart credential.
     */
    public Date getExpiryDate()
    {
        return virtualSmartCard.getExpiryDate();
    }

    /**
     * Get the hardware ID this smart credential is bound to.
     * 
     * @return The hardware ID of this smart credential.
     */
    public String getHardwareId()
    {
        return hardwareId;
    }

    /**
     * Get the JavaScript smart credential object for this native smart credential.
     * 
     * @param context The application's Context.
     * @return A JavaScript smart credential object.
     */
    public JavaScriptCardChannel getJavaScriptSmartCredential(Context context)
    {
        if (virtualSmartCard == null)
            virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);
        return JavaScriptCardChannel.getInstance(context, virtualSmartCard);
    }

    /**
     * Get the time the pin was last prompted for.
     * 
     * @return The time the pin was last prompted for.
     */
    public long getLastPinPrompt()
    {
        return lastPinPrompt;
    }

    /**
     * Get the most recent certificate expiry date for the smart credential.
     * 
     * @return The most recent certificate expiry date for the smart credential. Returns null if none available.
     */
    public Date getMostRecentCertificateExpiryDate()
    {
        return virtualSmartCard.getMostRecentCertificateExpiryDate();
    }

    /**
     * Get the name for this smart credential.
     * 
     * @return The smart credential name.
     */
    public String getName()
    {
        return name;
    }

    public Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> getPIVKeyAndCertPairsWithTypes(List<PIVKeyAndCertType> keyIdsOfInterest) {
        return virtualSmartCard.getPIVKeyAndCertPairsWithTypes(keyIdsOfInterest);
    }

    /**
     * Get the number of pin attempts left for this smart credential.
     * 
     * @param context The application Context.
     * @return The number of pin attempts left for this smart credential.
     */
    public int getPinAttemptsRemaining(Context context)
    {
        if (virtualSmartCard == null)
            virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);
        return virtualSmartCard.getPinAttemptsRemaining();
    }

    /**
     * Get the pin prompt policy for this smart credential.
     * 
     * @return The pin prompt policy for this smart credential.
     */
    public PinPromptPolicy getPinPromptPolicy()
    {
        // Unset policy defaults to TRANSACTION.
        if (pinPromptPolicy == null)
            return PinPromptPolicy.TRANSACTION;
        return pinPromptPolicy;
    }

    /**
     * Get the pin prompt timeout for this smart credential.
     * 
     * @return The pin prompt timeout for this smart credential.
     */
    public int getPinPromptTimeout()
    {
        // A stored timeout of -1 is reported as 5
        if (pinPromptTimeout == -1)
            return 5;
        return pinPromptTimeout;
    }

    /**
     * Get the pin rules for this smart credential.
     * 
     * @param context The application Context.
     * @return The pin rules for this smart credential.
     */
    public SmartCredentialPinRules getPinRules(Context context)
    {
        if (virtualSmartCard == null)
            virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);
        return virtualSmartCard.getPinRules();
    }

    /**
     * Get the PIV container tags and container data for this smart credential.
     *
     * @return the PIV container tags mapped to their container data.
     */
    public HashMap<String, String> getPivContainerTags(PIVKeyAndCertType keyId) {
        return virtualSmartCard.getPivContainerTags(keyId);
    }

    /**
     * Get the private key for this smart credential.
     *
     * @param keyReference The PIV key reference, such as 0x9A.
     * @return The smart credential PrivateKey.  Returns null if the virtual smart card is not loaded.
     */
    public PrivateKey getPrivateKey(int keyReference)
    {
        // Unlike the other card accessors, this one does not lazily load the card; it returns
        // null.
        if (virtualSmartCard == null)
            return null;
        return virtualSmartCard.getPrivateKey(keyReference);
    }

    /**
     * Get the provider URL for this smart credential object.
     * 
     * @return The provider URL for this smart credential.
     */
    public String getProviderUrl()
    {
        return providerUrl;
    }

    /**
     * Get the serial number for this smart credential object.
     * 
     * @return The serial number for this smart credential.
     */
    public String getSerialNumber()
    {
        return this.serialNumber;
    }

    /**
     * Get the smart credential ID. Typically called after registration.
     *
     * @return The smart credential ID.
     */
    public String getSmartCredentialId()
    {
        return smartCredentialId;
    }

    /**
     * Check to see if this smart credential contains the given custom value name.
     * 
     * @param name The name to be searched for.
     * @return True if the given name exists in the custom value map.
     */
    public boolean hasCustomValue(String name)
    {
        return customValues != null && customValues.containsKey(name);
    }

    /**
     * Checks whether the most recent certificate expiry date of this smart credential has been reached.
     * 
     * @return True if the smart credential has expired, false otherwise.
     */
    public boolean hasExpired()
    {
        if (getMostRecentCertificateExpiryDate() == null)
            return false;

        // Counts as expired when the expiry moment is now or earlier; the comparison uses the
        // device clock.
        return getMostRecentCertificateExpiryDate().compareTo(new Date()) <= 0;
    }

    public boolean isActivationOrUsageAllowed(Context context)
    {
        // Activation or usage is always allowed for any status other than ACTIVATED, including a
        // null status from a missing context. Only ACTIVATED defers to the SDK-wide check.
        return (getActivationStatus(context) != SmartCredentialActivationStatus.ACTIVATED) || SmartCredentialSDK.isActivationOrUsageAllowed(allowUnsecured);
    }

    /**
     * Get a boolean indicator of whether FIPS mode is required for this smart credential.
     * 
     * @param context The application Context.
     * @return A boolean value indicating whether FIPS mode is required for this smart credential.
     */
    public boolean isFipsModeRequired(Context context)
    {
        if (virtualSmartCard == null)
            virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);

        return virtualSmartCard.isFipsModeRequired();
    }

    /**
     * Get a boolean indicator of whether this smart credential requires FIPS mode while the SDK is not FIPS 140 compliant.
     * 
     * @param context The application Context.
     * @return True if FIPS mode is required for this smart credential and the SDK is not FIPS 140 compliant.
     */
    public boolean isLockedFipsNonCompliant(Context context)
    {
        return isFipsModeRequired(context) && !SmartCredentialSDK.isFips140Compliant();
    }

    /**
     * Return a Boolean value indicating whether or not push notifications for this smart credential are enabled for the current device.
     * 
     * @return A Boolean value indicating whether or not push notifications for this smart credential are enabled for the current device.
     */
    public boolean isNotificationsEnabled()
    {
        return notificationsEnabled;
    }

    /**
     * Check to see if the pin for this smart credential is blocked.
     * 
     * @param context The application Context.
     * @return True if the pin for this smart credential is blocked.
     */
    public boolean isPinBlocked(Context context)
    {
        // Exactly zero attempts means blocked.
        return getPinAttemptsRemaining(context) == 0;
    }

    /**
     * Get a boolean indicator of whether or not this smart credential support remote PIN unblocking.
     * 
     * @param context The application Context.
     * @return A boolean indicator of whether or not this smart credential support remote PIN unblocking.
     */
    public boolean isPinUnblockSupported(Context context)
    {
        if (virtualSmartCard == null)
            virtualSmartCard = new VirtualSmartCard(context, virtualCardFileName);

        return virtualSmartCard.isPinUnblockSupported();
    }

    /**
     * Checks to see if this smart credential has been registered with the supplied provider URL, and returns true if so.
     * 
     * @return true if the smart credential has been registered.
     */
    public boolean isRegistered()
    {
        // Requires the registered flag and a non-blank provider URL, so clearing the URL makes the
        // credential unregistered again.
        return registered && providerUrl != null && !providerUrl.trim().equals("");
    }

    /**
     * Check to see if the smart credential needs to be saved.  This is true if any of the values get are actually modified.
     *
     * @return True if the smart credential is dirty and must be saved.
     */
    public boolean isSavedRequired()
    {
        return saveRequired;
    }

    /**
     * Get a boolean indicator of whether or not the smart credential can be used.
     * 
     * @return A boolean value indicating whether or not the smart credential can be used.
     */
    public boolean isUsageAllowed()
    {
        return SmartCredentialSDK.isActivationOrUsageAllowed(allowUnsecured);
    }

    /**
     * Read the certificate from the smart card.
     * 
     * @return A byte array containing the USER encoded certificate for this smart credential.
     */
    public byte[] readCertificate(int keyReference)
    {
        return virtualSmartCard.readCertificate(keyReference);
    }

    /**
     * Removes the custom value stored with the given name.
     * 
     * @param name The name of the custom value to be removed.
     */
    public void removeCustomValue(String name)
    {
        if (customValues != null)
            customValues.remove(name);
        saveRequired = true;
    }

    /**
     * Does nothing unless dirty. The store is updated and saved before the flag is cleared, so if
     * either store call throws, the flag stays set.
     */
    public void save(Context context)
    {
        if (saveRequired) {
            SmartCredentialStore.getInstance(context).updateCredential(this);
            SmartCredentialStore.getInstance(context).save();
            saveRequired = false;
        }
    }

    /**
     * Set a boolean value indicating whether or not unsecured sources are allowed for this smart credential.
     * 
     * @param allowUnsecured A boolean value indicating whether or not unsecured sources are allowed for this smart credential.
     */
    public void setAllowUnsecured(boolean allowUnsecured)
    {
        this.allowUnsecured = allowUnsecured;
        saveRequired = true;
    }

    public void setCachedPin(String pin)
    {
        // The cached PIN is transient and not serialized to JSON, so it lasts only for this
        // in-memory instance.
        cachedPin = pin;
    }

    /**
     * Set the custom value for this smart credential. Note that customer values must be of type String, Integer, Long or Boolean. Any other type will not be stored and will cause an exception to be thrown.
     * 
     * @param name The name for the custom value.
     * @param value The custom value.
     */
    public void setCustomValue(String name, Object value)
    {
        if (name == null)
            throw new IllegalArgumentException("Name cannot be null");
        // Only the types allowed here are accepted; null values are stored as-is.
        if (value != null && !(value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Boolean))
            throw new IllegalArgumentException("The value must be of type String, Integer, Long or Boolean.");
        if (customValues == null)
            customValues = new HashMap<String, Object>();

        customValues.put(name, value);
        saveRequired = true;
    }

    /**
     * Set an indicator that this smart credential expired alert has been previous diplayed for this smart credential.
     */
    public void setExpiredAlertDisplayed()
    {
        expiredAlertDisplayed = true;
        saveRequired = true;
    }

    /**
     * Set the hardware ID this smart credential is bound to.
     * 
     * @param hardwareId The hardware ID of this smart credential.
     */
    public void setHardwareId(String hardwareId)
    {
        this.hardwareId = hardwareId;
        saveRequired = true;
    }

    /**
     * Set the time the pin was last prompted for. The value is a long representing the number of milliseconds since January 1, 1970.
     * 
     * @param lastPinPrompt Time of last pin prompt.
     */
    public void setLastPinPrompt(long lastPinPrompt)
    {
        // Not marked dirty, so only a save triggered by another change persists it.
        this.lastPinPrompt = lastPinPrompt;
    }

    /**
     * Set the name for this smart credential.
     * 
     * @param name The name for this smart credential.
     */
    public void setName(String name)
    {
        if (name == null)
            throw new IllegalArgumentException("Name cannot be null.");
        // Unlike the constructor, this setter neither trims nor rejects empty names.
        if (name.length() > 20)
            throw new IllegalArgumentException("Name must be between 1-20 characters.");
        this.name = name;
        saveRequired = true;
    }

    /**
     * Set the pin prompt policy for this smart credential.
     * 
     * @param pinPromptPolicy PinPromptPolicy value for this smart credential.
     */
    public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy)
    {
        this.pinPromptPolicy = pinPromptPolicy;
        saveRequired = true;
    }

    /**
     * Set the pin prompt timeout period for this smart credential.
     * 
     * @param pinPromptTimeout The pin prompt timeout period for this smart credential.
     */
    public void setPinPromptTimeout(int pinPromptTimeout)
    {
        this.pinPromptTimeout = pinPromptTimeout;
        saveRequired = true;
    }

    /**
     * Set the provider URL for this smart credential object.
     * 
     * @param providerUrl The provider URL to be set for this smart credential object.
     */
    public void setProviderUrl(String providerUrl)
    {
        this.providerUrl = providerUrl;
        saveRequired = true;
    }

    /**
     * Get the state for this smart credential in JSON String format.
     * 
     * @return The state for this smart credential in JSON String format.
     * @throws IdentityGuardSCException If an IdentityGuardSCException occurs.
     */
    public String toJSONString() throws IdentityGuardSCException
    {
        return toJsonObject().toString();
    }

    private static final long serialVersionUID = 350698783333953127L;

    private String name;
    private String providerUrl;
    private String serialNumber;
    private String smartCredentialId;
    private int pinPromptTimeout = 0;
    private PinPromptPolicy pinPromptPolicy;
    private HashMap<String, Object> customValues;
    private String virtualCardFileName;
    boolean allowUnsecured = false;
    private boolean expiredAlertDisplayed;
    private String hardwareId;
    private long lastPinPrompt;
    private boolean registered;
    /**
     * Transient fields are lost with Java serialization; the card is reloaded from
     * virtualCardFileName on demand.
     */
    private transient VirtualSmartCard virtualSmartCard;
    private transient String cachedPin;
    private boolean notificationsEnabled;
    private ArrayList<String> certList;
    private boolean m_allowFaceAuthentication;

    private volatile String deviceId;
    /**
     * Transient, so it is reset to false after Java deserialization.
     */
    private transient boolean saveRequired;
}

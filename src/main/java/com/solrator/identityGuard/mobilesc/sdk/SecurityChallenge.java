/*
 * Carries a security challenge's data together with the user's answer, and turns that answer into
 * a UTF-8 XML response document. toXmlBytes writes into one StringBuffer through the static
 * helpers: open and close tags wrap each element, text elements pass their value through
 * escapeXml, the date goes through ByteArrayCodec.formatUtcDate, and transaction details expand
 * into nested name and value elements. smartCredential and challengeResponse must be set before
 * toXmlBytes is called, since it dereferences both. The remaining fields are only stored and
 * returned through the accessors.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.credential.ByteArrayCodec;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * A security challenge and the user's response to it.
 */
public class SecurityChallenge implements Serializable {

	private static final long serialVersionUID = -4127537813585115525L;

	private String    challengeId;
    private Date      date;
    private String    digest;
    private String    digestSignature;
    private String    userId;
    private String    smartCredentialName;
               
    private HashAlgorithm hashAlgorithm;
    private HashAlgorithm digestHashAlgorithm;
    
    private SecurityChallengeMode        mode;
    private SecurityChallengeState       securityChallengeState;
    private ChallengeResponse            challengeResponse;
    
    private String      appName;
    private String 	challenge;
    private String 	summary;
    /**
     * Raw Vector expected to hold NameValue elements; appendTransactionDetails casts each one, so
     * any other element type throws ClassCastException during toXmlBytes.
     */
    private Vector      transactionDetails;
    
    private SmartCredential smartCredential;
    private List<String>    smartCredentials;
    
    /**
     * Default constructor
     */
    public SecurityChallenge(){
    }    
   
    
    /**
     * Ampersand must be replaced first; otherwise the ampersands introduced by the later entities
     * would be escaped again, giving "&amp;lt;" for "<".
     */
    private static String escapeXml (String s) {
    	s = ByteArrayCodec.replaceAll (s, "&", "&amp;");
    	s = ByteArrayCodec.replaceAll (s, "\"", "&quot;");
    	s = ByteArrayCodec.replaceAll (s, "'", "&apos;");
    	// Example: a < b & c becomes a &lt; b &amp; c, and quotes and apostrophes become &quot;
    	// and &apos; so the text can also sit inside quoted attribute values.
    	s = ByteArrayCodec.replaceAll (s, "<", "&lt;");
    	s = ByteArrayCodec.replaceAll (s, ">", "&gt;");
    	return s;
    }

    /**
     * The tag name is written without escaping, so only fixed element names are passed here.
     */
    private static void appendOpenTag (StringBuffer out, String s) {
    	out.append ("<");
    	out.append (s);
    	out.append (">");		
	}

    private static void appendTextElement (StringBuffer out, String name, String value) {
    	appendOpenTag (out,name);
    	// Only the value is escaped; the element name comes from the caller as a literal.
    	out.append(escapeXml(value));
    	appendCloseTag (out,name);
    }

    private static void appendDateElement (StringBuffer out, String name, Date value) {
    	appendOpenTag (out,name);
    	// The formatted date is appended as is, without going through escapeXml.
    	out.append(ByteArrayCodec.formatUtcDate (value));
    	appendCloseTag (out,name);
    }

    /**
     * Emits one transactionDetail per element in Vector order; toXmlBytes calls it only for a
     * non-empty Vector, so the wrapper is never empty there.
     */
    private static void appendTransactionDetails (StringBuffer out, Vector details) {
    	appendOpenTag (out, "transactionDetails");
    	NameValue nv;
    	for (int i=0;i<details.size();i++) {
    		nv = (NameValue)details.elementAt(i);
    		appendOpenTag (out, "transactionDetail");
    		appendTextElement (out, "name", nv.getName());
    		appendTextElement (out, "value", nv.getValue());
    		appendCloseTag (out, "transactionDetail");
    	}
    	appendCloseTag (out, "transactionDetails");
    }

    
    private static void appendCloseTag (StringBuffer out, String s) {
		out.append ("</");
		out.append (s);
    	out.append (">");		
	}

	/**
	 * Serializes the response as UTF-8 XML:
	 * 
	 * <response> 
     *   <userid> the userID </userid> 
     *   <id> the SmartCredentialID</id> 
     *   <transactionId> the ChallengeID</transactionId> 
     *   <challenge> the challenge</challenge> 
     *   <status> the challenge response </status> 
     *   <date> the date </date> 
     *   <digestSignature> the digest signature </digestSignature> 
     *   <transactionDetails> 
     *   <transactionDetail> 
     *     <name> name</name> 
     *     <value> the value </value> 
     *     </transactionDetail> 
     *   </transactionDetails> 
	 * </response>
	 * 
	 * The digest signature and transaction details are only written when the response is CONFIRM.
	 */
    public byte[] toXmlBytes() {
        StringBuffer out = new StringBuffer();
    	    	
        // The declaration names utf-8, matching the encoding used when the buffer is converted to
        // bytes below, except in the fallback branch.
        out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.append("\n");
        appendOpenTag(out,"response");
		appendTextElement(out, "userid", userId);
		// The id element comes from the SmartCredential object rather than smartCredentialName,
		// and a null smartCredential throws NullPointerException here.
		appendTextElement(out,"id", smartCredential.getSmartCredentialId()); 
		appendTextElement(out,"transactionId", this.challengeId);
        appendTextElement(out,"challenge", this.challenge);
        // status is the label of the ChallengeResponse constant; a null challengeResponse throws
        // NullPointerException before any later element is written.
        appendTextElement(out,"status", this.challengeResponse.toString());
        appendDateElement(out,"date", date);
        // A null digestSignature omits the element even when the response is CONFIRM.
        if (this.digestSignature!= null && this.challengeResponse.equals(ChallengeResponse.CONFIRM))
        {
        	appendTextElement(out,"digestSignature", digestSignature);
		}
        // A null or empty details Vector omits the whole transactionDetails element rather than
        // writing an empty one.
        if (this.transactionDetails != null && this.transactionDetails.size() > 0 && this.challengeResponse.equals(ChallengeResponse.CONFIRM))
        {
        	appendTransactionDetails(out, this.transactionDetails);
        }
		appendCloseTag(out,"response");
		final String ret = out.toString();
		// getBytes(String) declares the checked UnsupportedEncodingException, so the catch is
		// required; its fallback encodes with the platform default charset instead.
		try {
			return ret.getBytes("UTF-8");
		} catch (Exception e) {
			return ret.getBytes();
		}
	}

	public String getAppName() {
		return appName;
	}


	public String getChallenge() {
		return challenge;
	}


	public String getChallengeId() {
		return challengeId;
	}


	public ChallengeResponse getChallengeResponse() {
		return challengeResponse;
	}


	public Date getDate() {
		return date;
	}


	public String getDigest() {
		return digest;
	}


	public HashAlgorithm getDigestHashAlgorithm() {
		return digestHashAlgorithm;
	}


	public String getDigestSignature() {
		return digestSignature;
	}


	/**
	 * @return hash algorithm
	 */
	public HashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}


	public SecurityChallengeMode getMode() {
		return mode;
	}


	public SecurityChallengeState getSecurityChallengeState() {
		return securityChallengeState;
	}


	public SmartCredential getSmartCredential() {
		return smartCredential;
	}


	public String getSmartCredentialName() {
		return smartCredentialName;
	}


	public List<String> getSmartCredentials() {
		return smartCredentials;
	}


	public String getSummary() {
		return summary;
	}


	/**
	 * Returns the stored Vector itself, so elements added through it change what a later
	 * toXmlBytes writes.
	 */
	public Vector getTransactionDetails() {
		return transactionDetails;
	}


	public String getUserId() {
		return userId;
	}


	public void setAppName(String appName) {
		this.appName = appName;
	}


	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}


	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}


	/**
	 * Must be set before toXmlBytes; only CONFIRM lets digestSignature and transaction details
	 * into the XML.
	 */
	public void setChallengeResponse(ChallengeResponse challengeResponse) {
		this.challengeResponse = challengeResponse;
	}


	/**
	 * Written by toXmlBytes through ByteArrayCodec.formatUtcDate.
	 */
	public void setDate(Date date) {
		this.date = date;
	}


	public void setDigest(String digest) {
		this.digest= digest;
	}


	public void setDigestHashAlgorithm(HashAlgorithm digestHashAlgorithm) {
		this.digestHashAlgorithm = digestHashAlgorithm;
	}


	public void setDigestSignature(String digestSignature) {
		this.digestSignature = digestSignature;
	}


	public void setHashAlgorithm(HashAlgorithm hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}


	public void setMode(SecurityChallengeMode mode) {
		this.mode = mode;
	}


	public void setSecurityChallengeState(
			SecurityChallengeState securityChallengeState) {
		this.securityChallengeState = securityChallengeState;
	}


	/**
	 * Must be set before toXmlBytes, which reads the id from this object.
	 */
	public void setSmartCredential(SmartCredential smartCredential) {
		this.smartCredential = smartCredential;
	}


	public void setSmartCredentialName(String smartCredentialName) {
		this.smartCredentialName = smartCredentialName;
	}


	public void setSmartCredentials(List<String> smartCredentials) {
		this.smartCredentials = smartCredentials;
	}


	public void setSummary(String summary) {
		this.summary = summary;
	}


	/**
	 * Stores the reference without copying; every element must be a NameValue for toXmlBytes to
	 * succeed.
	 */
	public void setTransactionDetails(Vector transactionDetails) {
		this.transactionDetails = transactionDetails;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}

}

/*
 * Holds one mutable pair of name and value strings; SecurityChallenge expects its transaction
 * details Vector to contain these and writes each pair as name and value XML elements.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * Used to construct transaction details
 */
public class NameValue implements Serializable {

	
	private static final long serialVersionUID = 3660383240084704403L;
	
	
	public NameValue(String pName, String pValue) {
		name = pName;
		value = pValue;
	}

	public String getName() {
		return(name);
	}

	public String getValue() {
		return(value);
	}

	private String name;
	private String value;

        public void setName(String name){this.name=name;}
    	public void setValue(String value){this.value=value;}
}

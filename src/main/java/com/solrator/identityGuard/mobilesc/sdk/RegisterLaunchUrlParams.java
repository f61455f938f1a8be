package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Launch URL parameters for registration, adding the registration URL and serial number.
 */
public class RegisterLaunchUrlParams extends LaunchUrlParams
{
	/**
	 * Both fields are null until set; they add to, and do not replace, the scheme, action and URI
	 * held by the parent.
	 */
	private String registrationUrl;
	private String serialNumber;
	
	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	} 
	
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	} 
	
	public String getRegistrationUrl() {
		return registrationUrl;
	} 
	public String getSerialNumber() {
		return serialNumber;
	} 
}

package com.solrator.identityGuard.mobilesc.sdk;

import android.net.Uri;

/**
 * Parameters of a launch URL: its scheme, action and the URI itself.
 */
public class LaunchUrlParams {

	private String scheme;
	private String action;

	/**
	 * Set independently of scheme and action; nothing here checks that they agree with the URI,
	 * and every field stays null until its setter runs.
	 */
	private Uri url;
	
	public LaunchUrlParams() 
	{
	}
	

	public void setUrl(Uri url) {
		this.url = url;
	}

	public void setScheme(java.lang.String scheme) {
		this.scheme = scheme;
	}

	public void setAction(String action) {
		this.action = action;
	}


	/**
	 * @return the action of the launch URL
	 */
	public String getAction()
	{
		return action;
	}
	
	/**
	 * @return the scheme of the launch URL
	 */
	public String getScheme()
	{
		return scheme;
	}
	
	/**
	 * @return the parsed URI
	 */
	public Uri getUrl() {
		return url;
	}
}

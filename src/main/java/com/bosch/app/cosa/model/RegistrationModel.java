/*
 * Holds registration data and checks a token against a hash of username, mandant and validity
 * combined with a fixed salt string.
 */
package com.bosch.app.cosa.model;

import app.util.HashUtils;

public class RegistrationModel
{

	private String mandant;
	private String token;
	private String username;
	private long validity;

	public void setValidity(final long validity)
	{
		this.validity = validity;
	}

	/**
	 * Unparseable or null text sets validity to 0 instead of throwing.
	 */
	public void setValidity(final String validity)
	{
		try
		{
			setValidity(Long.parseLong(validity));
		}
		catch (final NumberFormatException e) 
		{
			setValidity(0L);
		}
	}

	public String getMandant()
	{
		return mandant;
	}

	public String getPasswort()
	{
		return HashUtils.md5(username + mandant + "<SALT>" + validity);
	}

	public String getToken()
	{
		return token;
	}

	public String getUsername()
	{
		return username;
	}

	public long getValidity()
	{
		return validity;
	}

	public boolean isValid()
	{
		// The token is valid only when it equals this hash; validity comes before the salt here,
		// whereas getPasswort places it after.
		return HashUtils.md5(username + mandant + validity + "<SALT>").equals(token);
	}

	public void setMandant(final String mandant)
	{
		this.mandant = mandant.trim();
	}

	public void setToken(final String token)
	{
		this.token = token.trim();
	}

	public void setUsername(final String username)
	{
		this.username = username.trim();
	}
}

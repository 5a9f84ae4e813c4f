/*
 * Stands in where no login exists. requiresAuthentication reports false, and authenticate starts
 * nothing and returns null, so a caller that cancels the returned handle must check it for null
 * first.
 */
package com.belronor.android.framework.wxdata.controller;

import com.belronor.android.framework.settings.AuthenticationSettings;

/**
 * Mock class used when there is no security available for
 * Weather Apps.
 */
public class MockSecurityGuardian implements ISecurityGuardian{

	@Override
	public SecurityGuardian.AuthenticationResult authenticate(
			SecurityGuardian.AuthenticationProcessCallback callback,
			AuthenticationSettings authenticationSettings)
	{
		// No callback method is invoked, so the callback never hears that an attempt started or
		// ended.
		return null;
	}

	@Override
	public SecurityGuardian.AuthenticationResult authenticate(
			SecurityGuardian.AuthenticationProcessCallback callback,
			AuthenticationSettings authenticationSettings, String username,
			String password)
	{
		return null;
	}

	@Override
	public String getUsername()
	{
		// Credentials are always null here, and resetAuthCredentials has nothing to clear.
		return null;
	}

	@Override
	public String getPassword()
	{
		return null;
	}

	@Override
	public boolean requiresAuthentication()
	{
		return false;
	}

	@Override
	public void resetAuthCredentials() {
	}

}

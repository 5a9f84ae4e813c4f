/*
 * Contract for checking credentials asynchronously. The two-argument authenticate uses the stored
 * credentials and the four-argument one takes explicit ones. Both return a handle that can cancel
 * the attempt.
 */
package com.belronor.android.framework.wxdata.controller;

import com.belronor.android.framework.settings.AuthenticationSettings;

public interface ISecurityGuardian
{
	SecurityGuardian.AuthenticationResult authenticate(
			SecurityGuardian.AuthenticationProcessCallback callback,
			AuthenticationSettings authenticationSettings);

	SecurityGuardian.AuthenticationResult authenticate(
			SecurityGuardian.AuthenticationProcessCallback callback,
			AuthenticationSettings authenticationSettings, String username, String password);

	String getUsername();

	String getPassword();

	boolean requiresAuthentication();
	
	void resetAuthCredentials();
}

/*
 * Checks credentials against a configured HTTP endpoint on an AsyncTask and remembers the last
 * accepted pair. authenticate creates an AuthenticationProcess, which calls starting on the UI
 * thread and sends a GET or POST in the background. It judges the result by an exact response body
 * or by HTTP 200, then persists credentials and calls one callback method in onPostExecute.
 * Credentials live both in lastUsername/lastPassword and in default SharedPreferences under "user"
 * and "pass". A failure or a reset overwrites both with empty strings.
 */
package com.belronor.android.framework.wxdata.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.AuthenticationSettings;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class SecurityGuardian implements ISecurityGuardian
{
	/**
	 * Outcome of the background step; onPostExecute maps each value to exactly one callback
	 * method.
	 */
	private static enum AuthenticationTaskResult
	{
		SUCCESS, FAILURE, NETWORK_OFFLINE, FAILED_TO_BUILD_POST_REQUEST
	}

	public static interface AuthenticationProcessCallback
	{
		void starting();
		void success();

		/**
		 * Normally called in case of wrong username or password 
		 */
		void failure();
		
		/**
		 * Called in case of connection error
		 */
		void networkOffline();
		void buildRequestFailed();
		void canceled();
	}
	
	public static final class AuthenticationResult
	{
		private AuthenticationProcess process;
		private AuthenticationProcessCallback callback;
		
		public AuthenticationResult(
				AuthenticationProcess process,
				AuthenticationProcessCallback callback)
		{
			this.process = process;
			this.callback = callback;
		}
		
		/**
		 * The callback hears canceled at once, not when the task stops. Because onPostExecute
		 * skips dispatch for a cancelled task, success or failure does not follow. If the task had
		 * already finished, its result callback has already fired before canceled.
		 */
		public void cancel()
		{
			process.cancel(true);
			process = null;
			callback.canceled();
			callback = null;
		}
	}

	private static final String KEY_USERNAME = "user";
	private static final String KEY_PASSWORD = "pass";

	protected static final String URL_PARAMS_SEPARATOR        = "?";
	
	protected static final String TAG = SecurityGuardian.class.getSimpleName();

	private Context context;
	protected String lastUsername;
	protected String lastPassword;

	protected void persistUsernameAndPassword(String username, String password)
	{
		// Writes only when the pair differs from the in-memory copy. Both arguments must be
		// non-null because equals is called on them. On the first call lastUsername is null, so
		// equals returns false and the write happens. Both keys go in one commit, so they change
		// together.
		if (!username.equals(lastUsername) || !password.equals(lastPassword))
		{
			lastUsername = username;
			lastPassword = password;
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(KEY_USERNAME, username);
			ed.putString(KEY_PASSWORD, password);
			ed.commit();
		}
	}

	public SecurityGuardian(Context context)
	{
		this.context = context;
	}

	@Override
	public AuthenticationResult authenticate(
			AuthenticationProcessCallback callback,
			AuthenticationSettings authenticationSettings)
	{
		// The stored values may be null if nothing was ever saved, or "" after a failure or reset.
		// They are passed on unchanged.
		String username = getUsername();
		String password = getPassword();
		return authenticate(callback, authenticationSettings, username, password);
	}

	@Override
	public AuthenticationResult authenticate(
			AuthenticationProcessCallback callback,
			AuthenticationSettings authenticationSettings, String username, String password)
	{
		AuthenticationProcess process =
				new AuthenticationProcess(callback, username, password);
		// AsyncTask requires execute on the UI thread. The call returns immediately, and settings
		// arrive in doInBackground as params[0].
		process.execute(authenticationSettings);
		return new AuthenticationResult(process, callback);
	}

	@Override
	public String getUsername()
	{
		// The memory copy wins. After a reset it holds "", which is non-null, so "" is returned
		// without re-reading preferences.
		if (lastUsername != null)
		{
			return lastUsername;
		} else
		{
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			return sp.getString(KEY_USERNAME, null);
		}
	}

	@Override
	public String getPassword()
	{
		if (lastPassword != null)
		{
			return lastPassword;
		} else
		{
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			return sp.getString(KEY_PASSWORD, null);
		}
	}

	@Override
	public boolean requiresAuthentication()
	{
		return true;
	}
	
	protected final class AuthenticationProcess extends
			AsyncTask<AuthenticationSettings, Void, AuthenticationTaskResult>
	{
		
		private final AuthenticationProcessCallback callback;
		private final String username;
		private final String password;
		
		public AuthenticationProcess(
				AuthenticationProcessCallback callback, String username, String password)
		{
			super();
			this.callback = callback;
			this.username = username;
			this.password = password;
		}
		
		@Override
		protected void onPreExecute()
		{
			callback.starting();
		}
		
		@Override
		protected AuthenticationTaskResult doInBackground(AuthenticationSettings... params)
		{
			try
			{
				AuthenticationSettings settings = params[0];
				HttpRequestBase request = buildRequest(settings);
				if (request == null)
				{
					return AuthenticationTaskResult.FAILED_TO_BUILD_POST_REQUEST;
				}
				HttpClient client = new DefaultHttpClient();
				// A configured valid-response string selects the check mode: an exact body match;
				// otherwise the status code must be 200.
				String expectedResponse = settings.getValidResponce();
				if (expectedResponse != null)
				{
					// server returned a string
					ResponseHandler<String> handler = new BasicResponseHandler();
					// BasicResponseHandler throws HttpResponseException, a
					// ClientProtocolException, for status 300 and above. Such a response, e.g. a
					// 401, is therefore reported as NETWORK_OFFLINE rather than FAILURE.
					String responce = client.execute(request,
							handler);
					if (WxAppConfigInfo.DEBUG)
					{
						Log.d(TAG, "auth: validating response string: " + responce);
					}
					// The comparison is exact and case-sensitive, so a body of "OK\n" against an
					// expected "OK" yields FAILURE.
					return expectedResponse.equals(responce)
							? AuthenticationTaskResult.SUCCESS
							: AuthenticationTaskResult.FAILURE;
				} 
				else
				{
					HttpResponse response = client.execute(request);
					StatusLine status = response.getStatusLine();
					if (WxAppConfigInfo.DEBUG)
					{
						Log.d(TAG, "auth: validating response code: " + status);
					}
					// response status code - if OK, report success
					return status.getStatusCode() == HttpURLConnection.HTTP_OK
							? AuthenticationTaskResult.SUCCESS
							: AuthenticationTaskResult.FAILURE;
				}
			} catch (ClientProtocolException e)
			{
				if (WxAppConfigInfo.DEBUG)
				{
					Log.w(TAG, "authentication error", e);
				}
			} catch (IOException e)
			{
				if (WxAppConfigInfo.DEBUG)
				{
					Log.w(TAG, "authentication error", e);
				}
			}
			// Reached only through the catch blocks, so every protocol or I/O error reports
			// offline.
			return AuthenticationTaskResult.NETWORK_OFFLINE;
		}

		private HttpRequestBase buildRequest(AuthenticationSettings settings)
		{
			// The field names come from settings. The username passes through
			// ServiceUtils.clearMailSuffix first; the password is sent as given.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair(settings.getUserNameField(),
					ServiceUtils.clearMailSuffix(username)));
			nameValuePairs.add(new BasicNameValuePair(settings.getPasswordField(),
					password));
			HttpRequestBase result;
			// method 1 sends the credentials as GET query parameters, anything else as a POST form
			if (settings.getMethod() == 1)
			{
				// Example: authUrl plus "?" plus "u=name&p=a%26b", where u and p are the
				// configured field names and values are UTF-8 percent-encoded.
				result = new HttpGet(settings.getAuthUrl()
						+ SecurityGuardian.URL_PARAMS_SEPARATOR
						+ URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8));
			} else
			{
				HttpPost post = null;
				try
				{
					post = new HttpPost(settings.getAuthUrl());
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				} catch (UnsupportedEncodingException e)
				{
					if (WxAppConfigInfo.DEBUG)
					{
						Log.w(TAG, "error on building post request");
					}
					// Null makes doInBackground return FAILED_TO_BUILD_POST_REQUEST, which reaches
					// buildRequestFailed.
					return null;
				}
				result = post;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(AuthenticationTaskResult result)
		{
			// AsyncTask normally sends a cancelled task to onCancelled instead; this guard also
			// keeps any dispatch from happening.
			if (isCancelled())
			{
				return;
			}
			switch (result)
			{
			case SUCCESS:
				// Only an accepted pair is persisted, so a later two-argument authenticate reuses
				// it.
				persistUsernameAndPassword(username, password);
				callback.success();
				break;
			case FAILED_TO_BUILD_POST_REQUEST:
				callback.buildRequestFailed();
				break;
			case FAILURE:
				// A rejection wipes stored credentials to "", so the next stored-credential
				// attempt sends empty fields. Offline and build failures keep the old pair.
				persistUsernameAndPassword("", "");
				callback.failure();
				break;
			case NETWORK_OFFLINE:
				callback.networkOffline();
				break;
			}
		}
	}

	@Override
	public void resetAuthCredentials()
	{
		// Empty strings rather than null keep getUsername and getPassword returning "" instead of
		// falling back to preferences.
		persistUsernameAndPassword("", "");
	}
}

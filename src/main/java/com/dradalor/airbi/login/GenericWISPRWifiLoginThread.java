package com.dradalor.airbi.login;

import java.io.IOException;
import java.net.URLEncoder;

import android.content.Context;

import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.rest.RESTResponse;
import com.dradalor.airbi.storage.WiFiNetworkPreferencesManager;
import com.dradalor.airbi.util.Logger;

/**
 * Logs in to a WISPr 1.0 hotspot: the probe address answers an unauthenticated client with the
 * gateway's Redirect message (MessageType 100) naming the LoginURL; the udid is posted there as
 * UserName and Password, and the AuthenticationReply (MessageType 120) gives the ResponseCode
 * (50 = login succeeded, 100 = login failed) and the LogoffURL.
 * Runs the whole procedure in run(), so start it on a worker thread.
 */
public class GenericWISPRWifiLoginThread extends WiFiNetworkLogin implements Runnable 
{
	//WISPr message types and response codes
	private static final String WISPR_REDIRECT = "100";
	/**
	 * Matched against ResponseCode. WISPR_LOGIN_FAILED has the same text as WISPR_REDIRECT, but
	 * that one is matched against MessageType.
	 */
	private static final String WISPR_LOGIN_SUCCEEDED = "50";
	private static final String WISPR_LOGIN_FAILED = "100";

	//Credentials
	private String udid = null;

	//Config
	private String probeUrl = null;

	public GenericWISPRWifiLoginThread(String ssid, Context mContext, int attemptLimit, LoginListener listener, String udid, String probeUrl) 
	{
		super(ssid, mContext, attemptLimit, listener);
		this.udid = udid;
		this.probeUrl = probeUrl;
	}

	public void run() 
	{
		startWiFiLoginProcedure();
	}

	@Override
	protected boolean verifyUserCredential() 
	{
		// A null or empty udid counts as no credential, since it is sent as both UserName and
		// Password.
		return udid != null && udid.length() > 0;
	}

	@Override
	protected LoginResultDescriptor loginProcedure() 
	{
		try {
			RESTResponse probe = RESTRequestExecutor.completeExecute(new RESTRequest(probeUrl));
			Logger.d("ab-engine", "GenericWISPRWifiLoginThread: probe status " + probe.getStatusCode(), Logger.DEBUG_LOG);

			// A 200 without a WISPr block means the probe reached the real address, so no login is
			// needed. Any other status, including a 302 the executor does not follow, goes on to
			// look for the Redirect message.
			if (probe.getStatusCode() == 200 && probe.getBody().indexOf("<WISPAccessGatewayParam") < 0) {
				// No gateway in the way: the session is already open.
				Logger.d("ab-engine", "GenericWISPRWifiLoginThread: already authenticated", Logger.GENERAL_LOG);
				return new LoginResultDescriptor(LOGIN_SUCCESS, "ALREADY_AUTHENTICATED");
			}

			String loginUrl = getXmlValue(probe.getBody(), "LoginURL");
			// Both the Redirect message type and a LoginURL are needed; a gateway page without
			// either cannot be logged in to.
			if (!WISPR_REDIRECT.equals(getXmlValue(probe.getBody(), "MessageType")) || loginUrl == null) {
				Logger.e("ab-engine", "GenericWISPRWifiLoginThread: no WISPr redirect from the probe", Logger.GENERAL_LOG);
				return new LoginResultDescriptor(UNABLE_TO_REDIRECT, "UNABLE_TO_REDIRECT");
			}

			RESTRequest login = new RESTRequest(loginUrl);
			login.setMethod("POST");
			login.addHeader("Content-Type", "application/x-www-form-urlencoded");
			// Form encoding: a udid "a b&c" is sent as "a+b%26c".
			login.setBody("UserName=" + URLEncoder.encode(udid, "UTF-8") + "&Password=" + URLEncoder.encode(udid, "UTF-8"));
			RESTResponse reply = RESTRequestExecutor.completeExecute(login);

			String responseCode = getXmlValue(reply.getBody(), "ResponseCode");
			Logger.d("ab-engine", "GenericWISPRWifiLoginThread: WISPr ResponseCode " + responseCode, Logger.GENERAL_LOG);

			if (WISPR_LOGIN_SUCCEEDED.equals(responseCode)) {
				String logoffUrl = getXmlValue(reply.getBody(), "LogoffURL");
				// Only a successful login stores a logoff address; a reply without one leaves the
				// stored address as it was.
				if (logoffUrl != null)
					WiFiNetworkPreferencesManager.storeLastLogoutUrl(mContext, logoffUrl);
				return new LoginResultDescriptor(LOGIN_SUCCESS, "LOGIN_SUCCESS");
			}
			else if (WISPR_LOGIN_FAILED.equals(responseCode)) {
				return new LoginResultDescriptor(LOGIN_FAILURE, "LOGIN_FAILURE");
			}
			else {
				// Any other ResponseCode, or none at all (getXmlValue gives null), counts as
				// ACCESS_FAILURE.
				return new LoginResultDescriptor(ACCESS_FAILURE, "ACCESS_FAILURE");
			}
		}
		catch (IOException e) {
			// A timeout or unreachable host in either request ends here.
			Logger.e("ab-engine", "GenericWISPRWifiLoginThread: " + e, Logger.GENERAL_LOG);
			return new LoginResultDescriptor(HTTP_CONNECTION_FAILED, "HTTP_CONNECTION_FAILED");
		}
	}

	/**
	 * The text of the first <tag> element of a WISPr message, null when there is none.
	 */
	private static String getXmlValue(String xml, String tag) 
	{
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		if (start < 0 || end < start)
			return null;
		// Skips the opening tag: for "LoginURL" that is 8 + 2 = 10 characters. Only &amp; is
		// unescaped, so a URL with & in its query comes out usable. A closing tag found before the
		// opening one gives null.
		return xml.substring(start + tag.length() + 2, end).trim().replace("&amp;", "&");
	}
}

/*
 * Runs one logout from a captive-portal session on whatever thread executes it. It calls the
 * logout URL last saved in preferences, or DEFAULT_LOGOUT_URL if none is saved, and reports the
 * result to an optional LogoutListener. It then drops the Wi-Fi connection through WifiManager.
 * The disconnect happens on the success path, the error path and the exception path alike, so the
 * device always leaves the network whatever the portal answers.
 */
package com.dradalor.airbi.login;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dradalor.airbi.descriptors.CandidateNetworkDescriptor;
import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.rest.RESTResponse;
import com.dradalor.airbi.storage.WiFiNetworkPreferencesManager;
import com.dradalor.airbi.util.Logger;

public class DradalorLogoutRunnable implements Runnable 
{
	/**
	 * Used only when WiFiNetworkPreferencesManager returns null for the stored logout URL.
	 */
	public static final String DEFAULT_LOGOUT_URL = "http://portal-exit.example";
	
	//parent
	private Context mContext = null;
	
	//State
	private CandidateNetworkDescriptor connectedNetwork = null;

	//Listener
	private LogoutListener listener = null;
	
	//Config
	private int attemptLimit = 1;

	private WifiManager wm = null;

	public DradalorLogoutRunnable(CandidateNetworkDescriptor connectedNetwork, Context mContext, int attemptLimit, LogoutListener listener) 
	{
		this.mContext = mContext;
		this.connectedNetwork = connectedNetwork;
		this.listener = listener;
		this.attemptLimit = attemptLimit;
		// The WifiManager is taken once here from the given context, so mContext must be non-null
		// at construction.
		wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	}

	/*
	 * Calls the stored (or default) logout URL, notifies the listener and disconnects from the Wi-Fi network.
	 * @see java.lang.Runnable#run()
	 */
	public void run() 
	{
		Logger.d("ab-engine", "DradalorLogoutRunnable ---> run()", Logger.GENERAL_LOG);
		
		try {

			String tmp_url = WiFiNetworkPreferencesManager.getStoredLastLogoutUrl(mContext);
			// A null stored URL selects the default; a stored empty string is still used as the
			// URL.
			String url = (tmp_url == null) ? DEFAULT_LOGOUT_URL : tmp_url;
 
			RESTRequest request = new RESTRequest(url);
			RESTResponse response = RESTRequestExecutor.completeExecute(request);
			
			// Any non-empty body counts as a finished logout; its content is not checked.
			if (response != null && response.getBody().length() > 0) {

				//the logout procedure has terminated
				if (listener != null) {
					listener.onLogoutSuccess();
				}
				
				disconnectFromWiFi();
				
			}
			else {
				Logger.e("ab-engine", "DradalorLogoutRunnable ---> logout response null !", Logger.GENERAL_LOG);

				if (listener != null) {
					listener.onLogoutError(); //same event
				}
				
				// The device disconnects even when the logout call fails, so it does not stay on
				// the portal network.
				disconnectFromWiFi();
				
			}

		}
		catch(Exception e) {
			Logger.d("ab-engine", "DradalorLogoutRunnable ---> run()", Logger.GENERAL_LOG);

			if (listener != null) {
				listener.onLogoutError();
			}
			
			disconnectFromWiFi();
			
		}

	}
	
	/**
	 * Wraps wm.disconnect() so a failure there is only logged and never escapes run() or its catch
	 * block.
	 */
	private void disconnectFromWiFi() {	
		
		try {
			
			Logger.d("ab-engine", "DradalorLogoutRunnable disconnectFromWiFi()", Logger.DEBUG_LOG);
			wm.disconnect();
		}
		catch(Exception e) {
			Logger.e("ab-engine", "DradalorLogoutRunnable disconnectFromWiFi() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}
		
	}

	/*
	 * Getters and Setters
	 */
	
	//parent
	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	//State
	public CandidateNetworkDescriptor getConnectedNetwork() {
		return connectedNetwork;
	}

	public void setConnectedNetwork(CandidateNetworkDescriptor connectedNetwork) {
		this.connectedNetwork = connectedNetwork;
	}

	//listener
	public LogoutListener getListener() {
		return listener;
	}

	public void setListener(LogoutListener listener) {
		this.listener = listener;
	}

	//Config
	public int getAttemptLimit() {
		return attemptLimit;
	}

	public void setAttemptLimit(int attemptLimit) {
		this.attemptLimit = attemptLimit;
	}

}

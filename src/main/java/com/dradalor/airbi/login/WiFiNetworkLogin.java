/*
 * Base for logins to an open Wi-Fi network by SSID that retries several times and reports through
 * a LoginListener. startWiFiLoginProcedure drives each attempt. It calls the subclass hook
 * verifyUserCredential, then associateWiFiNetwork, then the subclass hook loginProcedure, and maps
 * the result to onLoginSuccess or onLoginError. associateWiFiNetwork blocks on this object's
 * monitor while NewWifiStateBroadcastReceiver, registered for network-state broadcasts, checks the
 * connection and calls notify. The two share correct_associated, netId and isReceiverRegistered,
 * all guarded by synchronizing on this instance.
 */
package com.dradalor.airbi.login;

import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dradalor.airbi.util.Logger;

public abstract class WiFiNetworkLogin 
{	
	//Config
	protected int netId = -1;
	protected ConnectivityManager cm = null;
	protected WifiManager wm = null;
	protected String ssid = null;
	/**
	 * Set by associateWiFiNetwork or by the receiver once the current connection has the target
	 * SSID and a non-zero IP address; read by startWiFiLoginProcedure after association.
	 */
	protected boolean correct_associated = false;
	protected boolean isReceiverRegistered = false;
	protected int attemptLimit = 3;
	
	//parent
	protected Context mContext = null;
	
	//runtime state
	protected int highestPriority;
	/**
	 * True only when the target network was already connected before association began, so no
	 * configuration was added or enabled.
	 */
	protected boolean old_assoc_state;
	
	//Listener
	private LoginListener listener = null;

	//Result codes
	public static final short LOGIN_FAILURE = 60;
	/**
	 * Both LOGIN_SUCCESS and AUT_LOGIN_SUCCESS end the retry loop as a success; any other code
	 * returned by loginProcedure leads to another attempt.
	 */
	public static final short LOGIN_SUCCESS = 100;
	public static final short AUT_LOGIN_SUCCESS = 50;
	public static final short INVALID_QUERYSTRING = 301;
	public static final short UNKNOWN_ERROR = 300;
	public static final short ALREADY_LOGGED_OUT = 303;
	public static final short PROCEDURE_ERROR = 304;
	public static final short LOCATION_DENYED = 305;
	public static final short ACCESS_FAILURE = 306;
	public static final short ACCOUNT_NOT_ACTIVE = 307;
	public static final short ZERO_TIME = 308;
	public static final short UNAUTHORIZED = 309;
	public static final short EMPTY_CREDENTIALS = 302;    
	public static final short CONTACTING_WEB_SERVICE = 5211;
	public static final short ILLEGAL_CREDENTIALS = 5210;
	public static final short GW_AUTHENTICATION_TIMED_OUT = 511;
	public static final short GW_AUTHENTICATION_FAILED = 512;
	public static final short ALREADY_CONNECTED = 70;
	public static final short ERROR_SETTING_PROFILE = 520;
	public static final short INTERFACE_NOT_FOUND = 519;
	public static final short INTERFACE_CONNECTION_ERROR = 521;    //unable to connect to Wifi associated network
	public static final short NO_CONNECTION = 522;
	public static final short WRONG_WIFI_NETWORK = 523;            //a wrong wifi network is associated
	public static final short WRONG_WIFI_NETWORK_NO_CONNECTION = 524;
	public static final short UNABLE_TO_REDIRECT = 525;
	public static final short HTTP_CONNECTION_FAILED = 526;
	public static final short LOCATION_NOT_FOUND = 527;
	public static final short LOCATION_CORRUPTED = 528;
	public static final short GENERIC_OR_TIMED_OUT = 529;
	 
	/**
	 * Both system services are fetched from mContext, so it must be non-null; ssid is the bare
	 * name without surrounding quotes.
	 */
	public WiFiNetworkLogin(String ssid, Context mContext, int attemptLimit, LoginListener listener) 
	{
		cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		this.mContext = mContext;
		this.ssid = ssid;
		this.attemptLimit = attemptLimit;
		this.listener = listener;
	}
	
	/**
	 * A false result skips association for that attempt and records ILLEGAL_CREDENTIALS.
	 */
	protected abstract boolean verifyUserCredential();
	
	/**
	 * Called only after a correct association; may return null, which the retry loop treats as a
	 * failed attempt.
	 */
	protected abstract LoginResultDescriptor loginProcedure();
	
	/**
	 * Wakes the thread waiting in associateWiFiNetwork, either on reaching the target network or
	 * after enough unrelated broadcasts.
	 */
	class NewWifiStateBroadcastReceiver extends BroadcastReceiver
	{
		public int intentCount = 0;
		public boolean registered = false;
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Logger.d("ab-engine", "NewWifiStateBroadcastReceiver Intent: " + intent, Logger.DEBUG_LOG);

			//start async reception
			synchronized(WiFiNetworkLogin.this)
			{
				WifiInfo wi = wm.getConnectionInfo();
				
				if (wi != null)
					Logger.d("ab-engine", "NewWifiStateBroadcastReceiver: " + wi.getSSID() + "/" + wi.getIpAddress() + "/" + ssid, Logger.DEBUG_LOG);
				else
					Logger.w("ab-engine", "NewWifiStateBroadcastReceiver: wi NULL !", Logger.GENERAL_LOG);
				
				// getSSID may come back wrapped in quotes, so quotes are stripped before
				// comparing; an IP of 0 means no address is assigned yet. On a mismatch,
				// intentCount is tested and then incremented: the first eleven mismatches pass,
				// and the twelfth (count 11 > 10) and every later one call notify without setting
				// correct_associated.
				if(wi != null && wi.getSSID() != null && wi.getSSID().length() > 0 
						&& wi.getSSID().replace("\"", "").equals(ssid) && wi.getIpAddress() != 0)
				{
					correct_associated = true;
					WiFiNetworkLogin.this.notify(); //wake up the parent
				}
				else if(intentCount++ > 10)
					WiFiNetworkLogin.this.notify();
			}
		}
		
	}
	
	/**
	 * <p>Wi-Fi association procedure: associates to the open network named by ssid,
	 * adding a new configuration for it if none exists, and waits for the association.</p>
	 */   
	protected void associateWiFiNetwork() 
	{  
		try
		{
			// Reset on each attempt, so netId -1 means no open configuration for this SSID has
			// been found yet, and an association from an earlier attempt does not count.
			this.netId=-1;
			this.correct_associated = false;
			this.highestPriority=-1;
			this.old_assoc_state = false;

			// If the target SSID is already connected with an address, the network id is taken
			// from the connection and no receiver or wait is needed.
			WifiInfo wiFiInfo = wm.getConnectionInfo();

			if(wiFiInfo != null && wiFiInfo.getSSID() != null && wiFiInfo.getSSID().length() > 0 
					&& wiFiInfo.getSSID().replace("\"", "").equals(this.ssid) && wiFiInfo.getIpAddress() != 0)
			{
				this.correct_associated = true;
				this.old_assoc_state = true; //the network was already associated
				this.netId = wiFiInfo.getNetworkId();
				
				Logger.d("ab-engine", "WiFiNetworkLogin ---> Network Already Associated !", Logger.GENERAL_LOG);
			}
			else
			{
				List<WifiConfiguration> wifiNetworks = wm.getConfiguredNetworks();           
	
				for(WifiConfiguration conf : wifiNetworks)
				{
					// Only open configurations (KeyMgmt.NONE) with SSID stored quoted, e.g.
					// "\"Cafe\"" for ssid Cafe, are reused; the loop does not break, so the last
					// match in the list wins.
					if(conf.SSID != null && conf.SSID.equals("\"" + this.ssid + "\"") && !conf.allowedKeyManagement.isEmpty() && conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
					{
						this.netId = conf.networkId;
						
						Logger.d("ab-engine", "WiFiNetworkLogin ---> WifiConfiguration.KeyMgmt.NONE, netId: " + this.netId, Logger.DEBUG_LOG);
					}
	
					// The highest priority is tracked over every configuration, matching or not,
					// so a newly added one can rank above all.
					if(conf.priority > this.highestPriority)
						this.highestPriority = conf.priority;
				}
	
				//now associate to the wifi network
				final NewWifiStateBroadcastReceiver myReceiver = new NewWifiStateBroadcastReceiver();
				myReceiver.intentCount = 0; //reset the count of received intents
				
				// The monitor is held from registration to wait, and onReceive also locks this
				// object, so a broadcast cannot run its notify before wait releases the monitor.
				synchronized(this)
				{
					try 
					{
						// The flag keeps a second receiver from being registered while a previous
						// one is still marked as registered.
						if(!isReceiverRegistered)
						{
							mContext.registerReceiver(myReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
							isReceiverRegistered = true;
						}
					}
					catch(Exception e) {Logger.e("ab-engine", "WiFiNetworkLogin ---> " + e.getLocalizedMessage(), Logger.GENERAL_LOG);}
	
					if (this.netId > -1)
					{
						boolean enableNetwork = wm.enableNetwork(this.netId, true);
						Logger.d("ab-engine", "WiFiNetworkLogin: netId > -1: netId = " + this.netId, Logger.DEBUG_LOG);
						Logger.d("ab-engine", "WiFiNetworkLogin: enableNetwork result: " + enableNetwork, Logger.DEBUG_LOG);
					}
					else
					{
						WifiConfiguration netConfig = new WifiConfiguration();
						netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						netConfig.SSID = "\"" + this.ssid + "\"";
						// With existing priorities 0, 3 and 5 the new configuration gets 6; with
						// no configurations highestPriority stays -1 and it gets 0.
						netConfig.priority = this.highestPriority + 1;
	
						this.netId = wm.addNetwork(netConfig);
						
						Logger.d("ab-engine", "WiFiNetworkLogin: enableNetwork: " + wm.enableNetwork(this.netId, true), Logger.DEBUG_LOG);
					}
					
					// Enabling can connect at once, in which case the receiver is removed right
					// away and no wait happens.
					WifiInfo wi = wm.getConnectionInfo();

					if(wi != null && wi.getSSID() != null && wi.getSSID().length() > 0 
							&& wi.getSSID().replace("\"", "").equals(this.ssid) && wi.getIpAddress() != 0)
					{
						this.correct_associated = true;
						
						Logger.d("ab-engine", "WiFiNetworkLogin: correct_associated = true\n", Logger.GENERAL_LOG);
	
						myReceiver.registered = false;
						
						try{mContext.unregisterReceiver(myReceiver);}catch(Exception e){Logger.e("ab-engine", "WiFiNetworkLogin ---> " + e.getLocalizedMessage(), Logger.GENERAL_LOG);}
						isReceiverRegistered = false;
					}
					else
					{
						// The wait that follows lasts at most 20 seconds and is ended early by the
						// receiver's notify. registerReceiver without a handler delivers onReceive
						// on the main thread, so this method must run on another thread for that
						// wake-up to arrive. The receiver is unregistered in finally whether the
						// wait ends by notify, timeout or interruption.
						wm.reconnect();
						
						Logger.d("ab-engine", "WiFiNetworkLogin ---> reconnect\n", Logger.GENERAL_LOG);
						
						//wait until the receiver reports the association or gives up
						try {wait(20000); Logger.d("ab-engine", "WiFiNetworkLogin: wake after association\n", Logger.GENERAL_LOG);}
						catch(InterruptedException e) {Logger.e("ab-engine", "WiFiNetworkLogin ---> " + e.getLocalizedMessage(), Logger.GENERAL_LOG);}
						finally {try{mContext.unregisterReceiver(myReceiver);}catch(Exception e){Logger.e("ab-engine", "WiFiNetworkLogin ---> " + e.getLocalizedMessage(), Logger.GENERAL_LOG);}; isReceiverRegistered = false;}
					}
				}
			}                           
		}
		catch(Exception e)
		{
			// Any exception here leaves correct_associated false, which the caller reports as
			// INTERFACE_CONNECTION_ERROR.
			Logger.e("ab-engine", "WiFiNetworkLogin ---> " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}
	}

	/**
	 * Expected to run on a worker thread: it blocks in associateWiFiNetwork and sleeps between
	 * attempts.
	 */
	protected void startWiFiLoginProcedure() {
		
		try {
	
			if (listener != null) {
				listener.onProcedureStarted();
			}
			
			LoginResultDescriptor loginResultDescriptor = null;
			// The loop always makes three attempts, replacing the limit passed to the constructor.
			attemptLimit = 3;
			for(int x = 0; x < attemptLimit; x++) {
				
				Logger.d("ab-engine", "WiFiNetworkLogin: Login Procedure Attempt: " + (x+1), Logger.GENERAL_LOG);
				Logger.d("ab-engine", "WiFiNetworkLogin: networkPreference: " + cm.getNetworkPreference(), Logger.GENERAL_LOG);
				Logger.d("ab-engine", "WiFiNetworkLogin: SSID: " + ssid, Logger.GENERAL_LOG);
				
				if(!verifyUserCredential()) {
					loginResultDescriptor = new LoginResultDescriptor(ILLEGAL_CREDENTIALS,"ILLEGAL_CREDENTIALS");
				}
				else {
					this.associateWiFiNetwork();
					if(!this.correct_associated) {
						Logger.e("ab-engine", "WiFiNetworkLogin: Login Error ! Unable to correctly associate to the Ssid: " + ssid, Logger.GENERAL_LOG);
						loginResultDescriptor = new LoginResultDescriptor(INTERFACE_CONNECTION_ERROR,"INTERFACE_CONNECTION_ERROR");
					}
					else {
						Logger.d("ab-engine", "WiFiNetworkLogin: Network Correctly Associated !", Logger.GENERAL_LOG);
						loginResultDescriptor = loginProcedure();
					}
				}
				
				if(loginResultDescriptor == null)
					Logger.e("ab-engine", "WiFiNetworkLogin: LOGIN RESULT OBJ == NULL!",Logger.DEBUG_LOG);
				else
					Logger.d("ab-engine", "WiFiNetworkLogin: LOGIN RESULT " + loginResultDescriptor.getCode(),Logger.DEBUG_LOG);
				
				// Success returns at once without the sleep; the listener gets -1 as its first
				// argument and the id of the associated network.
				if(loginResultDescriptor != null && (loginResultDescriptor.getCode() == AUT_LOGIN_SUCCESS || loginResultDescriptor.getCode() == LOGIN_SUCCESS)) {
					//associated to the wifi-network
					if (listener != null) {
						listener.onLoginSuccess((short) -1, this.netId);
					}
					return;
					
				}
				
				// The two-second pause also follows the last failed attempt, before the error is
				// reported.
				Thread.sleep(2000);
			}
			
			//we only capture the last error
			if (loginResultDescriptor == null)
				loginResultDescriptor = new LoginResultDescriptor(UNKNOWN_ERROR, "UNKNOWN_ERROR");
			// Only the last attempt's result is reported; a null result becomes UNKNOWN_ERROR.
			Logger.e("ab-engine", "WiFiNetworkLogin: login procedure error: " + loginResultDescriptor.getMsg(), Logger.GENERAL_LOG);
			// The network from the last attempt is disabled and dropped so the device does not
			// stay on a network where login failed.
			wm.disableNetwork(this.netId);
			wm.disconnect();
			
			if (listener != null) {
				listener.onLoginError(loginResultDescriptor.getCode(), loginResultDescriptor.getMsg());
			}
		}
		catch(Exception e) {
			// Exceptions are logged and reported to the listener as a procedure error.
			Logger.e("ab-engine", "GenericWISPRWifiLoginThread: login procedure exception ! " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
			// Any exception, including an interruption during the sleep, is reported as
			// PROCEDURE_ERROR, and the network is left as it is.
			if (listener != null) {
				listener.onLoginError(PROCEDURE_ERROR, "PROCEDURE_ERROR");
			}
		}
		
	}
	
}

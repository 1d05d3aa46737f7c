package com.dradalor.airbi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.dradalor.airbi.login.GenericWISPRWifiLoginThread;
import com.dradalor.airbi.login.LoginListener;
import com.dradalor.airbi.util.Logger;

/**
 * The engine's entry point: init() checks the device, startABWiFiService() logs in to the
 * hotspot named by the app's setting on a worker thread.
 * Settings are the host app's string resources, read by name: airbi_hotspot_ssid (the hotspot's
 * SSID) and airbi_probe_url (the address probed for the captive portal).
 */
public class ABEngine 
{
	//Result codes of init()
	public static final int INIT_OK = 0;
	public static final int INIT_NO_WIFI = 1;

	//Config
	private static final int ATTEMPT_LIMIT = 3;

	private static ABEngine instance = null;

	//parent
	private Context mContext = null;

	/**
	 * The one engine, holding the caller's application context (the same one for the app's whole life).
	 */
	public static synchronized ABEngine getInstance(Context context) 
	{
		// Created on the first call only; every later call returns the same engine.
		if (instance == null)
			instance = new ABEngine();
		// Set on every call, not only the first. The application context outlives any activity
		// passed in, so the engine never holds an activity.
		instance.mContext = context.getApplicationContext();
		return instance;
	}

	/**
	 * @return INIT_OK when the device has Wi-Fi, INIT_NO_WIFI when not; it only checks, so it may be called again.
	 */
	public int init() 
	{
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// A missing WifiManager and a missing Wi-Fi feature both report INIT_NO_WIFI.
		if (wm == null || !mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
			Logger.e("ab-engine", "ABEngine: no Wi-Fi on this device", Logger.GENERAL_LOG);
			return INIT_NO_WIFI;
		}
		return INIT_OK;
	}

	/**
	 * Starts the login to the hotspot on a new worker thread; the listener (may be null) hears it there.
	 */
	public void startABWiFiService(String udid, LoginListener listener) 
	{
		// Both settings are read here on the calling thread; the worker gets their values, not
		// their names.
		GenericWISPRWifiLoginThread loginThread = new GenericWISPRWifiLoginThread(getSetting("airbi_hotspot_ssid"), mContext,
				ATTEMPT_LIMIT, listener, udid, getSetting("airbi_probe_url"));
		// Each call starts its own thread, so two calls run two logins side by side.
		new Thread(loginThread, "ab-engine-login").start();
	}

	private String getSetting(String name) 
	{
		// getIdentifier gives 0 when the host app has no string of that name, and getString(0)
		// then throws Resources.NotFoundException.
		return mContext.getString(mContext.getResources().getIdentifier(name, "string", mContext.getPackageName()));
	}
}

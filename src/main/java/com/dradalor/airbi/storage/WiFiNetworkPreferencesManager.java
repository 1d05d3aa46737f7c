/*
 * Keeps the last WISPr logoff address in an app-private SharedPreferences file, so it outlives the
 * process; the single key is overwritten by each store.
 */
package com.dradalor.airbi.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class WiFiNetworkPreferencesManager 
{
	private static final String PREFS_NAME = "airbi_wifi_network";
	private static final String KEY_LAST_LOGOUT_URL = "last_logout_url";

	private static SharedPreferences getPreferences(Context mContext) 
	{
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The logoff address the portal gave at the last login, null when none is stored.
	 */
	public static String getStoredLastLogoutUrl(Context mContext) 
	{
		return getPreferences(mContext).getString(KEY_LAST_LOGOUT_URL, null);
	}

	public static void storeLastLogoutUrl(Context mContext, String url) 
	{
		// apply() writes to disk in the background, but the new value is readable at once.
		getPreferences(mContext).edit().putString(KEY_LAST_LOGOUT_URL, url).apply();
	}
}

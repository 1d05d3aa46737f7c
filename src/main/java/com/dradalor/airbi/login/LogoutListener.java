package com.dradalor.airbi.login;

/**
 * Hears DradalorLogoutRunnable; the calls come on the thread that runs it.
 */
public interface LogoutListener 
{
	/**
	 * No detail is passed; the listener only learns whether logout worked.
	 */
	void onLogoutSuccess();

	void onLogoutError();
}

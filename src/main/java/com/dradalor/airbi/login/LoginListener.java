package com.dradalor.airbi.login;

/**
 * Hears the login procedure; the calls come on the procedure's worker thread.
 */
public interface LoginListener 
{
	/**
	 * Called on the worker thread; a listener that touches views has to post to the main thread.
	 */
	void onProcedureStarted();

	void onLoginSuccess(short code, int netId);

	void onLoginError(short code, String msg);
}

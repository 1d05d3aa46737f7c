package com.dradalor.airbi.util;

import android.util.Log;

public class Logger 
{
	//Log types
	public static final int GENERAL_LOG = 0;
	/**
	 * Any type other than GENERAL_LOG behaves like DEBUG_LOG.
	 */
	public static final int DEBUG_LOG = 1;

	/**
	 * DEBUG_LOG messages are written only while this is on; GENERAL_LOG messages always are.
	 */
	private static final boolean DEBUG = true;

	public static void d(String tag, String msg, int type) 
	{
		// Callers build the message string even when it is not written.
		if (type == GENERAL_LOG || DEBUG)
			Log.d(tag, msg);
	}

	public static void w(String tag, String msg, int type) 
	{
		if (type == GENERAL_LOG || DEBUG)
			Log.w(tag, msg);
	}

	public static void e(String tag, String msg, int type) 
	{
		if (type == GENERAL_LOG || DEBUG)
			Log.e(tag, msg);
	}
}

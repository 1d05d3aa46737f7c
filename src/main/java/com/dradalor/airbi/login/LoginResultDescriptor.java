package com.dradalor.airbi.login;

/**
 * The outcome of one login attempt: one of WiFiNetworkLogin's result codes and its message.
 */
public class LoginResultDescriptor 
{
	/**
	 * In the login thread, msg is a fixed label named after the code, never text from the server.
	 */
	private short code;
	private String msg = null;

	public LoginResultDescriptor(short code, String msg) 
	{
		this.code = code;
		this.msg = msg;
	}

	public short getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}

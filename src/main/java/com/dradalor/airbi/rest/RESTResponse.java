package com.dradalor.airbi.rest;

/**
 * The answer to a RESTRequest: the status code and the whole body as text ("" when empty).
 */
public class RESTResponse 
{
	private int statusCode;
	private String body = null;

	public RESTResponse(int statusCode, String body) 
	{
		this.statusCode = statusCode;
		// The executor always passes a body, "" when empty, so callers use indexOf on it without a
		// null check.
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}
}

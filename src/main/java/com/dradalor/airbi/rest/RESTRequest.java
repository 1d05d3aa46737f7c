package com.dradalor.airbi.rest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: a GET of the url unless a method and a body are set.
 */
public class RESTRequest 
{
	private String url = null;
	/**
	 * GET by default; the login POST sets both the method and a body.
	 */
	private String method = "GET";
	private String body = null;
	/**
	 * Keeps insertion order, so headers are sent in the order they were added. Adding a name again
	 * replaces its value.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public RESTRequest(String url) 
	{
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}
}

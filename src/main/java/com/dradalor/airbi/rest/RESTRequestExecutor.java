/*
 * Sends one RESTRequest over HttpURLConnection and returns its status code and full body as a
 * RESTResponse; any connection, timeout or stream failure surfaces as an IOException to the
 * caller.
 */
package com.dradalor.airbi.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RESTRequestExecutor 
{
	/**
	 * Connect and read timeouts in milliseconds: a silent server fails each phase with an
	 * IOException after 10 s rather than blocking the thread.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Runs the request on the calling thread and reads the whole answer, error bodies included.
	 * Redirects are not followed: a captive portal's redirect carries its own body.
	 */
	public static RESTResponse completeExecute(RESTRequest request) throws IOException 
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try {
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestMethod(request.getMethod());
			for (Map.Entry<String, String> header : request.getHeaders().entrySet())
				conn.setRequestProperty(header.getKey(), header.getValue());

			// Headers must already be set here, since request properties cannot change once the
			// output stream is open.
			if (request.getBody() != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(request.getBody().getBytes("UTF-8"));
				out.close();
			}

			int statusCode = conn.getResponseCode();
			// For status 400 and up getInputStream throws, so the error stream is read instead; it
			// may be null, leaving the body "".
			InputStream in = (statusCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					body.write(buffer, 0, n);
				in.close();
			}
			return new RESTResponse(statusCode, body.toString("UTF-8"));
		}
		finally {
			// Runs on success and on exception alike, releasing the connection.
			conn.disconnect();
		}
	}
}

/*
 * Tests one plain HTTP URL for internet access by sending a GET with five-second connect and read
 * timeouts. A 2xx reply counts as connected unless WisprDetector finds WISPr content in the body.
 * A 3xx reply with a Location header is handed to ConnectionTestFactory as a new test that carries
 * the redirect count, so the chain may move to HTTPS. An IOException or CheckException is logged
 * and reported as not connected, and the connection is disconnected in finally.
 */
package com.selvavik.offload.agent.network;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpConnectionChecker extends ResponseReader
{
	private static final String TAG = HttpConnectionChecker.class.getName();

	private static final WisprDetector wisprDetector = new WisprDetector();


	private URL url;


	public HttpConnectionChecker(URL url)
	{
		if (url == null)
		{
			throw new IllegalArgumentException("Cannot test connect to a null URL");
		}

		this.url = url;
	}

	@Override
	public boolean canConnect()
	{
		boolean connected = false;

		Log.d(TAG, "checking connection to [" + url + "]");

		HttpURLConnection conn = null;
		
		try
		{
			conn = (HttpURLConnection)url.openConnection();
			
			// Ask for the connection to be closed after the request.
			if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				conn.setRequestProperty("Connection", "close");
			}

			// Redirects are followed by hand in checkResponse.
			conn.setInstanceFollowRedirects(false);

			connected = checkResponse(conn);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not open a connection to [" + url + "]", e);
		}
		catch (CheckException e)
		{
			Log.e(TAG, "Could not check connection to [" + url + "]", e);
		}
		finally
		{
			if (conn != null)
			{
				// Errors while disconnecting are swallowed, so they cannot replace the result
				// already computed.
				try { conn.disconnect(); } catch (Throwable t) { }
			}
		}

		if (connected)
		{
			Log.d(TAG, "device can connect to [" + url + "]");
		}
		else
		{
			Log.d(TAG, "device cannot connect to [" + url + "]");
		}

		return connected;
	}

	private boolean checkResponse(HttpURLConnection conn) throws IOException, CheckException
	{
		boolean connected = false;

		conn.setRequestMethod("GET");
		conn.setReadTimeout(5000); // millis
		conn.setConnectTimeout(5000); // millis
		conn.connect();

		int responseCode = conn.getResponseCode();
		Log.d(TAG, "Got response code [" + responseCode);

		if (200 <= responseCode && 299 >= responseCode)
		{
			boolean wisprDetected = false;

			String responseContent = readStream(conn.getInputStream());

			if (responseContent == null || responseContent.isEmpty())
			{
				Log.d(TAG, "No content in the response so WISPr to be detected.");
				wisprDetected = false;
			}
			else
			{
				wisprDetected = wisprDetector.isWisprContent(responseContent);
			}

			// Example: a 200 reply with WISPr content gives false, and a 204 with no body gives
			// true.
			connected = !wisprDetected;
		}
		else if (300 <= responseCode && 399 >= responseCode && redirects < MAX_REDIRECTS)
		{
			// A redirect is checked as a fresh test, which may be HTTP or HTTPS by the new URL;
			// chains recurse up to MAX_REDIRECTS deep.
			String location = conn.getHeaderField("Location");

			Log.d(TAG, "Redirected to [" + location + "]");

			if (location != null && !location.isEmpty())
			{
				// A relative Location makes new URL throw MalformedURLException, an IOException
				// that canConnect logs as not connected.
				ConnectionTest test = ConnectionTestFactory.createTest(new URL(location));
				if (test instanceof ResponseReader)
				{
					((ResponseReader) test).redirects = redirects + 1;
				}
				// Example: the first checker has redirects 0 and the third hop runs with redirects
				// 2. A 3xx reached at redirects 20 skips this branch and returns false.
				connected = test.canConnect();
			}
			else
			{
				// Reached when the header is absent or empty; canConnect catches this as an
				// IOException.
				throw new MalformedURLException("Redirect location [" + location + "] is invalid.");
			}
		}

		// Codes outside 2xx and 3xx, and a redirect past the limit, return false.
		return connected;
	}
}

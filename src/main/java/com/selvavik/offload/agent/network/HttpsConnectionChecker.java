/*
 * Tests one HTTPS URL for internet access with the same rules as the HTTP checker, but with
 * 30-second timeouts and its own SSL context. The constructor builds a TLS context, or an SSL one
 * if TLS is unavailable, and initialises it with the default managers. canConnect installs that
 * context's socket factory on the connection. A 2xx reply is connected unless WisprDetector finds
 * WISPr content. A 3xx is followed through ConnectionTestFactory with the redirect count carried
 * forward. Failures are logged and read as not connected.
 */
package com.selvavik.offload.agent.network;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsConnectionChecker extends ResponseReader
{
	private static final String TAG = HttpsConnectionChecker.class.getName();

	private static final WisprDetector wisprDetector = new WisprDetector();


	private URL url;

	private SSLContext sslContext;

	/**
	 * If neither TLS nor SSL exists, the NoSuchAlgorithmException from the SSL lookup propagates,
	 * and init can throw KeyManagementException.
	 */
	public HttpsConnectionChecker(URL url) throws KeyManagementException, NoSuchAlgorithmException
	{
		if (url == null)
		{
			throw new IllegalArgumentException("Cannot test connect to a null URL");
		}

		this.url = url;

		try
		{
			Log.d(TAG, "Setting TLS context.");
			sslContext = SSLContext.getInstance("TLS");
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.d(TAG, "TLS context creation failed... falling back to SSL.");
			sslContext= SSLContext.getInstance("SSL");
		}

		// Use the platform's default trust managers.
		sslContext.init(null, null, new SecureRandom());
	}

	@Override
	public boolean canConnect()
	{
		boolean connected = false;

		Log.d(TAG, "checking connection to [" + url + "]");

		HttpsURLConnection conn = null;

		try
		{
			conn = (HttpsURLConnection)url.openConnection();
			// Redirects are followed by hand in checkResponse.
			conn.setInstanceFollowRedirects(false);
			// Without this, the connection would use the default HTTPS socket factory instead of
			// the context built in the constructor.
			conn.setSSLSocketFactory(sslContext.getSocketFactory());
			
			// Ask for the connection to be closed after the request.
			if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				conn.setRequestProperty("Connection", "close");
			}

			connected = checkResponse(conn);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not open a connection to [" + url + "]", e);
		}
		catch (CheckException e)
		{
			Log.e(TAG, "Could check connection to [" + url + "]", e);
		}
		finally
		{
			if (conn != null)
			{
				// Errors while disconnecting are swallowed, so the computed result is still
				// returned.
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

	private boolean checkResponse(HttpsURLConnection conn) throws IOException, CheckException
	{
		boolean connected = false;

		conn.setRequestMethod("GET");
		// Connect and each read may each wait up to 30 seconds here, against five seconds in the
		// HTTP checker.
		conn.setReadTimeout(30000); // 30 seconds
		conn.setConnectTimeout(30000); // 30 seconds
		conn.connect();
		
		int responseCode = conn.getResponseCode();
		Log.d(TAG, "Got response code [" + responseCode + "]");

		if (200 <= responseCode && 299 >= responseCode)
		{
			boolean wisprDetected = false;

			String responseContent = readStream(conn.getInputStream());

			if (responseContent == null || responseContent.isEmpty())
			{
				Log.d(TAG, "No content in the response so WISPr cannot be detected.");
				wisprDetected = false;
			}
			else
			{
				wisprDetected = wisprDetector.isWisprContent(responseContent);
			}
			
			// Example: a 200 reply whose body WisprDetector flags gives false, and a 200 with an
			// empty body gives true.
			connected = !wisprDetected;
		}
		else if (300 <= responseCode && 399 >= responseCode && redirects < MAX_REDIRECTS)
		{
			String location = conn.getHeaderField("Location");
			
			Log.d(TAG, "Redirected to [" + location + "]");

			if (location != null && !location.isEmpty())
			{
				// The new test is chosen by the Location's scheme, so an HTTPS URL may redirect to
				// plain HTTP. A relative Location throws MalformedURLException, which canConnect
				// logs.
				ConnectionTest test = ConnectionTestFactory.createTest(new URL(location));
				if (test instanceof ResponseReader)
				{
					((ResponseReader) test).redirects = redirects + 1;
				}
				// The count only carries over when the new test is a ResponseReader. A 3xx reached
				// at redirects 20 falls through and returns false.
				connected = test.canConnect();
			}
			else
			{
				// Reached when the header is missing or empty; canConnect catches it as an
				// IOException.
				throw new MalformedURLException("Redirect location [" + location + "] is invalid.");
			}
		}

		// Codes outside 2xx and 3xx, and a redirect past the limit, report no connectivity.
		return connected;
	}
}

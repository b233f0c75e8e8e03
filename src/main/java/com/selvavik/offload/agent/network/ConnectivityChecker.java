/*
 * Decides whether the device has working external connectivity by testing URLs from a rotating
 * list, one at a time, until one passes or the attempt budget runs out. ConnectionTestFactory
 * turns each URL into a test, and that test's canConnect result is used as it is. Bad URLs and
 * check failures are logged and count as failed attempts. The rotation position is static, so all
 * instances share it. Another thread can call stop to end the loop between attempts.
 */
package com.selvavik.offload.agent.network;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class ConnectivityChecker
{
	private static final String TAG = ConnectivityChecker.class.getName();

	private static int hostIndex = 0;

	private String[] hosts = null;

	volatile boolean stopped = false;


	public ConnectivityChecker(String[] hosts)
	{
		if (hosts == null)
		{
			String msg = "Supplied hosts to check connectivity against is null."; 
			Log.e(TAG, msg);
			throw new IllegalArgumentException(msg);
		}
		else if (hosts.length == 0)
		{
			String msg = "No hosts to check connectivity against.";
			Log.e(TAG, msg);
			throw new IllegalArgumentException(msg);
		}
		else
		{
			this.hosts = hosts;
		}
	}

	/**
	 * Check for full external connectivity.
	 * Will check up to maxAttempts hosts with http connections to determine if
	 * we have an acceptable connection or not. 
	 */
	public boolean checkConnectivity(int maxAttempts)
	{
		boolean canConnect = false;
		stopped = false;
		
		// With a maxAttempts of zero or less, no URL is tried and false is returned.
		for (int i=0; i<maxAttempts && !stopped; i++)
		{
			String url = nextHost();

			try
			{
				canConnect = checkUrl(url);

				if (canConnect)
				{
					// Make sure we exit the loop if the last
					// attempt was successful.
					break;
				}
			}
			catch (MalformedURLException e)
			{
				Log.e(TAG, "Supplied connectivity check URL is invalid.", e);
			}
			catch (CheckException e)
			{
				Log.e(TAG, "Problem occured while getting connectivity checker for url [" + url, e);
			}
		}

		return canConnect;
	}
	
	public void stop()
	{
		stopped = true;
	}

	private boolean checkUrl(final String url) throws MalformedURLException, CheckException
	{
		boolean canConnect = false;
		
		if (url != null && !url.isEmpty())
		{
			URL testUrl = new URL(url);
			canConnect = ConnectionTestFactory
			  .createTest(testUrl)
			  .canConnect();
		}
		else
		{
			throw new MalformedURLException(
					  "Cannot check connectivity to invalid url [" +
					  url + "]");
		}

		return canConnect;
	}


	private String nextHost()
	{
		// Example: with 3 hosts and hostIndex at 4, this returns hosts[1] and leaves hostIndex at
		// 5.
		return hosts[hostIndex++ % hosts.length];
	}

}

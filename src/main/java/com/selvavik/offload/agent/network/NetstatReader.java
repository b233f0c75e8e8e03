/*
 * Parses /proc/net/netstat into a map from counter name to integer value, and reads the
 * TCPTimeouts counter from that map. The file is read as pairs of lines: a line of names followed
 * by a line of values, matched by position. Both methods are static and keep no state between
 * calls.
 */
package com.selvavik.offload.agent.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class NetstatReader {
	
	private static final String TAG = NetstatReader.class.getSimpleName();
	private static String NETSTAT_PATH = "/proc/net/netstat";
	
	public static Map<String, Integer> readNetstat() 
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		
		BufferedReader reader = null;
	    try 
	    {
	    	String lineNames, lineValues;
	    	reader = new BufferedReader(new InputStreamReader(new FileInputStream(NetstatReader.NETSTAT_PATH)));
	
	        while ((lineNames = reader.readLine()) != null) 
	        {
	        	// Each names line needs a following values line; an odd trailing line ends
	        	// parsing.
	        	lineValues = reader.readLine();
	        	if (lineValues == null)
	        	{
	        		break;
	        	}
	        	
	        	// Example: "TcpExt: SyncookiesSent TCPTimeouts" with "TcpExt: 0 42" logs a parse
	        	// error for the prefix token, maps SyncookiesSent to 0 and TCPTimeouts to 42. A
	        	// name repeated in a later section overwrites the earlier value.
	        	String[] names = lineNames.split("[\\s]+");
	        	String[] values = lineValues.split("[\\s]+");
	        	
	        	if (names.length != values.length)
	        	{
	        		Log.e(TAG, "Mismatch field # name, # value");
	        		// A count mismatch stops reading but keeps the pairs already parsed.
	        		break;
	        	}
	        	else
	        	{
	        		int nindex = 0;
	        		for (String sname:names)
	        		{
	        			try
	        			{
	        				result.put(sname, Integer.valueOf((values[nindex].trim())));
	        			}
	        			catch (Exception ex)
	        			{
	        				Log.e(TAG, "Error parsing [" + sname + "] ");
	        			}
	        			nindex++;
	        		}
	        	}
	        }
	
	    } 
	    catch (IOException ex) 
	    {
	    	// An unreadable file yields whatever was parsed before the error, possibly an empty
	    	// map.
	    	Log.e(TAG, "Error parsing netstat file", ex);
	    }
	    finally
	    {
	    	if (reader != null)
	    	{
	    		try 
	    		{ 
	    			reader.close();
	        	} 
	    		catch (IOException ioe) 
	        	{ 
	    			// Ignore this. 
	        	}
	    	}
	    }
	    
	    return result;
	}
	
	
	public static int getTcpTimeouts()
	{
		int result = 0;
		
		Map<String, Integer> netstat = NetstatReader.readNetstat();
		if (netstat == null)
		{
			Log.e(TAG, "Null getMetricsValues");
		}
		else
		{
			try
			{
				// If TCPTimeouts is absent, get returns null and unboxing throws
				// NullPointerException, which is caught below, leaving the result at 0.
				result = netstat.get("TCPTimeouts");
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error on getTCPTimeouts", ex);
			}
		}
		
		return result;
	}

}

/*
 * Reads the ICMP InDestUnreachs counter from /proc/net/snmp. The file is read as pairs of header
 * and value lines. In the pair where both lines start with "Icmp:", the value in the column named
 * InDestUnreachs is stored in an IcmpStats. The holder's counter stays null if no such column
 * exists. The method returns null instead when the file is missing or unreadable, a header line
 * has no value line, or a value does not parse.
 */
package com.selvavik.offload.agent.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class SnmpReader {
	
	private static final String TAG = SnmpReader.class.getSimpleName();
	
	/**
	 * Holds one counter; the getter returns null until the setter has been called.
	 */
	public static class IcmpStats 
	{
		// "InDestUnreachs" (Incoming ICMP "Destination Unreachable")
		Integer inDestUnreachs;

		public void setInDestUnreachs(int inDestUnreachs)
		{
			this.inDestUnreachs = inDestUnreachs;
		}

		public Integer getInDestUnreachs()
		{
			return inDestUnreachs;
		}
	}
	
	
	public IcmpStats readIcmpStats()
	{
		IcmpStats result = null;
		BufferedReader reader = null;

		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/snmp")));
			IcmpStats stats = new IcmpStats();
			
			String headerLine;
			while ((headerLine = reader.readLine()) != null)
			{
				headerLine = headerLine.trim();
				String[] headers = headerLine.split("\\s+");
				
				String valuesLine = reader.readLine();
				if (valuesLine == null)
				{
					Log.w(TAG, "Missing values in /proc/net/snmp for headers " + valuesLine);
					// An unpaired header line discards the whole result, including any counter
					// already found.
					return null;
				}
				
				valuesLine = valuesLine.trim();
				String[] values = valuesLine.split("\\s+");

				// Check that  enough headers (4) to contain  field we want (3)
				if (headers.length < 4 || values.length < 4)
				{
					Log.w(TAG, "Too few headrs or values"
									+ " Headrs=[" + headerLine
									+ "], Values=[" + valuesLine
									+ "]");
				}


				// Short lines are only logged.
				if ((("Icmp:".equals(headers[0])) && ("Icmp:".equals(values[0]))))
				{
					// Newer kernels add columns before InDestUnreachs, so it is found by its name.
					for (int i = 1; i < headers.length && i < values.length; i++)
					{
						// Example: headers "Icmp: InMsgs InErrors InCsumErrors InDestUnreachs"
						// with values "Icmp: 9 0 0 5" store 5.
						if ("InDestUnreachs".equals(headers[i]))
						{
							stats.setInDestUnreachs(Integer.parseInt(values[i]));
						}
					}
				}

			}

			// Reached only after every pair parses, so a null return means a read or parse
			// failure, not a missing counter.
			result = stats;
		}
		catch (NumberFormatException e)
		{
			Log.e(TAG, "Error parsing snmp file", e);
		}
		catch (FileNotFoundException e)
		{
			Log.w(TAG, "SNMP proc file does not exist");
		}
		catch (IOException e)
		{
			Log.w(TAG, "SNMP reading Wilreless proc file", e);
		}
		finally
		{
			if (reader != null)
			{
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		
		return result;
	}

}

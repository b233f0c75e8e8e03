/*
 * Process-wide settings store backed by one private SharedPreferences file that init opens once.
 * Reads fall back to the defaults table when a key has never been written, and return null or
 * false before init has run. String arrays are kept as one string of comma-joined Base64 items, so
 * encodeList and decodeList must stay inverses of each other; the defaults table also uses
 * encodeList for its list entry.
 */
package com.selvavik.offload.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AgentConfig {

	/**
	 * Read-only fallback values, all held as strings: getBoolean parses them with
	 * Boolean.parseBoolean, and list entries must already be in encodeList form.
	 */
	public static final Map<String, String> defaults = Collections.unmodifiableMap(new HashMap<String, String>()
	{{
																		   put("serverurl", "");
																		   put("username", "");
																		   put("password", "");
																		   put("onboot", "true");
																		   put("batterysaver", "false");
																		   put("wifi_enforcement", "false");
																		   put("data_usage_collection_interval", "60");
                                                                           put("key_data_usage_persistance_interval", "120");
                                                                           put("use_wbxml", "false");
																		   put("auth_method", "basic");
                                                                           put("syncml_port", "22100");
                                                                           put("sync_period", "86400");
                                                                           put("userid_specs", "false");
																		   put("blacklist_policy_period", "10800");
																		   put("blacklist_force_reconnection_timeout", "0");
                                                                           put("blacklist_qoe_loo_period", "600");
                                                                           put("rescan_interval", "60");
                                                                           put("stats_store_period", "3600");
                                                                           put("qoe_check_connected", "600");
                                                                           put("connectiviy_check_period", "20");
                                                                           put("connectiviy_check_urls", encodeList(new String[]{"http://google.com", "http://amazon.com", "http://youtube.com", "http://facebook.com"}));
                                                                           put("max_time_without_sync", "172800");
                                                                           put("max_stats_node", "300");
                                                                           put("device_without_simcard_deviceid", "");
                                                                           put("device_without_simcard_clientid", "");
                                                                           put("last_credentials_failed", "false");
																		   }});

	private static Context appContext = null;
	private static SharedPreferences prefs;

	/**
	 * Only the first call binds the context and opens the preferences file; later calls are
	 * ignored, so the first context passed in is the one kept.
	 */
	public static void init(Context context)
	{
		if (appContext == null)
		{
			appContext = context;
			prefs = appContext.getSharedPreferences("com.selvavik.offloadconfig", Context.MODE_PRIVATE);
		}
	}

	/**
	 * Returns the stored value when the key exists, otherwise its default, otherwise null; e.g. an
	 * unwritten "syncml_port" gives "22100", while a key absent from both gives null.
	 */
	public static String getString(String key)
	{
		String value = null;
		if (prefs != null)
		{
			if (!prefs.contains(key))
			{
				if (defaults.containsKey(key))
				{
					value = defaults.get(key);
				}
			}
			else
			{
				value = prefs.getString(key, null);
			}
		}
		return value;
	}

	public static boolean setString(String key, String value)
	{
		boolean result = false;

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			// Removing first in the same editor drops any earlier value under this key before the
			// new one is written; commit writes synchronously and reports whether it succeeded.
			editor.remove(key);
			editor.putString(key, value);
			result = editor.commit();
		}
		return result;
	}

	public static boolean setBoolean(String key, Boolean value)
	{
		boolean result = false;

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(key);
			editor.putBoolean(key, value);
			result = editor.commit();
		}
		return result;
	}

	/**
	 * Same lookup order as getString, but defaults are parsed, so any default other than "true"
	 * (case ignored) reads as false.
	 */
	public static boolean getBoolean(String key)
	{
		boolean value = false;
		if (prefs != null)
		{
			if (!prefs.contains(key))
			{
				if (defaults.containsKey(key))
				{
					value = Boolean.parseBoolean(defaults.get(key));
				}
			}
			else
			{
				value = prefs.getBoolean(key, false);
			}
		}
		return value;
	}

	public static boolean setStringArray(String key, String[] value)
	{
		return setString(key, encodeList(value));
	}

	/**
	 * Returns true whenever the key existed, whatever commit reports.
	 */
	public static boolean remove(String key)
	{
		boolean result = false;

		if (prefs != null && prefs.contains(key))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(key);
			editor.commit();
			result = true;
		}
		return result;
	}

	// Joins the Base64-encoded values with commas
	private static String encodeList(String[] list)
	{
		StringBuffer encoded = new StringBuffer();
		for (String value : list)
		{
			if (encoded.length() != 0)
			{
				encoded.append(",");
			}
			// Base64 output never contains a comma, so items that contain commas still survive the
			// split in decodeList; getBytes uses the platform default charset, which new String in
			// decodeList matches.
			encoded.append(Base64.encodeToString(value.getBytes(), Base64.DEFAULT));
		}
		return encoded.toString();
	}

	/**
	 * Null when getString finds neither a stored value nor a default, or before init.
	 */
	public static String[] getStringArray(String key)
	{
		String value = getString(key);
		return (value == null ? null : decodeList(value));
	}

	private static String[] decodeList(String encoded)
	{
		// Without this check an empty stored string would split into one empty item, giving a
		// one-element array holding "" instead of an empty array.
		String [] encodedList = encoded.length() == 0 ? new String[0] : encoded.split(",");
		String [] list = new String[encodedList.length];
		for(int i=0 ; i<encodedList.length ; i++)
		{
			list[i] = new String(Base64.decode(encodedList[i], Base64.DEFAULT));
		}
		return list;
	}
}

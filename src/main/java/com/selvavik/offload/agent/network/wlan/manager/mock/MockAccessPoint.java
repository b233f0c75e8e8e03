package com.selvavik.offload.agent.network.wlan.manager.mock;

import android.net.wifi.WifiConfiguration;

import com.selvavik.offload.agent.network.wlan.ScanResultWrapper;
import com.selvavik.offload.agent.network.wlan.eap.EapAuthenticationPEAPMSCHAPV2;
import com.selvavik.util.AgentLog;

/**
 * A fake access point that checks a connection attempt against its own WifiConfiguration.
 */
public class MockAccessPoint
{
	/**
	 * The wrapped scan result describing this access point
	 */
	protected ScanResultWrapper accessPoint;
	/**
	 * the WifiConfiguration which has been used or not used by the attacher (app), which contains the authentication information. initialised with null.
	 */
	protected WifiConfiguration wifiConfiguration;
	
	public ScanResultWrapper getAccessPoint ()
	{
		return accessPoint;
	}
	
	/**
	 * Returns false when this access point has no configuration or uses a key management type not
	 * handled here. The checks run in order: 802.1X first, then WPA_PSK, then NONE, so a
	 * configuration allowing several uses the first match.
	 */
	public boolean authenticate(WifiConfiguration configurationUsedWhenAttempting)
	{
		boolean authenticated = false;
		
		if (this.wifiConfiguration != null)
		{
			/* configure this accessPoints security */
			if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
			{
				/*
				 * 802.1X: delegate to the mock PEAP-MSCHAPv2 authenticator
				 */
				AgentLog.error ("MockVisibleAccessPoint::authenticate auth 802.1X try EAP-PEAP-MSCHAPV2 auth");
				EapAuthenticationPEAPMSCHAPV2 authenticator = new EapAuthenticationPEAPMSCHAPV2 ();
				authenticated = authenticator.mockAuthentication(wifiConfiguration, configurationUsedWhenAttempting);
			}
			else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
			{
				// An attempt without a key fails; keys must match exactly, case included.
				authenticated = wifiConfiguration.preSharedKey.equals(configurationUsedWhenAttempting.preSharedKey);
			}
			else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
			{
				/* if the accessPoint is open, the attempt must allow open key management as well */
				authenticated = configurationUsedWhenAttempting.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
			}
			else
			{
				AgentLog.error ("MockVisibleAccessPoint::authenticate auth unknown");
			}
		}
		
		return authenticated;
	}

}

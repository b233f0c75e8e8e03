package com.selvavik.offload.agent.network.wlan.emulator;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * This interface dictates what methods we need to implement to only capture and allow changes to the behaviour of
 * WifiManager. Anything else should be kept "native"
 */
public interface WifiManagerApi
{
	int addNetwork (WifiConfiguration config);
	WifiManager.WifiLock createWifiLock(String tag);
	boolean removeNetwork(int netId);
	boolean enableNetwork (int netId, boolean disableOthers);
	boolean setWifiEnabled(boolean enabled);
	List<WifiConfiguration> getConfiguredNetworks();
	boolean disableNetwork(int netId);
	boolean startScan();
	boolean reconnect();
	boolean isWifiEnabled();
	int getWifiState();
	NetworkInfo.State getNetworkState();
	List<ScanResult> getScanResults();
	/**
	 * Returns a snapshot rather than the platform WifiInfo, so implementations can adjust values
	 * such as rssi.
	 */
	WifiInfoSnapshot getConnectionInfo();
	boolean disconnect();
  
}

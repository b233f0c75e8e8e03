/*
 * Implements WifiManagerApi by forwarding each call to a platform WifiManager, so the rest of the
 * agent can be given another implementation in its place. Two methods do more than forward.
 * getConnectionInfo wraps the platform WifiInfo in a WifiInfoSnapshot and may overwrite its rssi
 * with the level held by a WlanHelper. getNetworkState does not use the WifiManager at all; it
 * asks the ConnectivityManager, found through the stored Context, for the Wi-Fi network state.
 * equals, hashCode and toString report those of the wrapped manager.
 */
package com.selvavik.offload.agent.network.wlan.emulator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selvavik.offload.agent.network.wlan.WlanHelper;

import java.util.List;

public class WifiManagerAdapter implements WifiManagerApi
{
    /**
     * Used only by getNetworkState to look up the connectivity service.
     */
    private Context context;
    private WifiManager wifiManager;
    
    public WifiManagerAdapter(Context context, WifiManager nativeWifiInterface)
    {
        this.context = context;
        this.wifiManager = nativeWifiInterface;
    }
    
    public int addNetwork(WifiConfiguration config)
    {
        return wifiManager.addNetwork(config);
    }

    public WifiManager.WifiLock createWifiLock(String tag)
    {
        return wifiManager.createWifiLock(tag);
    }

    public boolean disableNetwork(int netId)
    {
        return wifiManager.disableNetwork(netId);
    }

    public boolean disconnect()
    {
        return wifiManager.disconnect();
    }

    public boolean enableNetwork(int netId, boolean disableOthers)
    {
        return wifiManager.enableNetwork(netId, disableOthers);
    }

    /**
     * Equality is delegated to the wrapped manager, and hashCode below does the same, so two
     * adapters over one manager hash alike.
     */
    public boolean equals(Object obj)
    {
        return wifiManager.equals(obj);
    }

    public List<WifiConfiguration> getConfiguredNetworks()
    {
        return wifiManager.getConfiguredNetworks();
    }

    /**
     * Created along with each adapter; getConnectionInfo reads its rssi on every call.
     */
    private WlanHelper wlanHelper = new WlanHelper();
    /**
     * Returns null when the platform reports no connection info, and otherwise a fresh snapshot on
     * each call.
     */
    public WifiInfoSnapshot getConnectionInfo()
    {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        
        WifiInfoSnapshot wifiInfoMocked = null;
        if (wifiInfo != null)
        {
            // wrap it in our own mock object
            wifiInfoMocked = new WifiInfoSnapshot(wifiInfo);
            
            // since this info might have been requested after the connection was lost,
            // the rssi level kept by the wlan helper is used whenever it holds a value
            int rssi = wlanHelper.getRssi();
            // Integer.MAX_VALUE is taken as "no stored level": for example, a helper value of -65
            // replaces the platform rssi, while MAX_VALUE leaves the platform rssi in place.
            if (Integer.MAX_VALUE != rssi)
            {
                wifiInfoMocked.setRssi(rssi);
            }
        }
        
        return wifiInfoMocked;
    }

    public List<ScanResult> getScanResults()
    {
        return wifiManager.getScanResults();
    }

    public int getWifiState()
    {
        return wifiManager.getWifiState();
    }
    
    @Override
    public NetworkInfo.State getNetworkState()
    {
        // getSystemService can return null, which is checked below.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            // no connectivity service, state is unknown
            return NetworkInfo.State.UNKNOWN;
        }
        
        // getNetworkInfo may return null for TYPE_WIFI on some devices: the state is then unknown.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing NetworkInfo and a missing service both map to UNKNOWN, so callers never get
        // null from this method.
        return info == null ? NetworkInfo.State.UNKNOWN : info.getState();
    }

    public int hashCode()
    {
        return wifiManager.hashCode();
    }

    public boolean isWifiEnabled()
    {
        return wifiManager.isWifiEnabled();
    }

    public boolean reconnect()
    {
        return wifiManager.reconnect();
    }

    public boolean removeNetwork(int netId)
    {
        return wifiManager.removeNetwork(netId);
    }

    public boolean setWifiEnabled(boolean enabled)
    {
        return wifiManager.setWifiEnabled(enabled);
    }

    public boolean startScan()
    {
        return wifiManager.startScan();
    }

    public String toString()
    {
        return wifiManager.toString();
    }

}

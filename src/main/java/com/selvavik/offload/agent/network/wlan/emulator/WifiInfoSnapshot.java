/*
 * Holds a serializable copy of one Wi-Fi connection's network id, signal level, BSSID, SSID and
 * link speed. It is filled either from the platform WifiInfo or from a scan result, so later
 * changes to the source object do not show up here. WifiManagerAdapter and WifiObserver pass it
 * around in place of WifiInfo; only the network id and the rssi can be changed afterwards.
 */
package com.selvavik.offload.agent.network.wlan.emulator;

import android.net.wifi.WifiInfo;

import com.selvavik.offload.agent.network.wlan.ScanResultWrapper;
import com.selvavik.offload.agent.routing.StringUtils;

import java.io.Serializable;

/** A snapshot of the device's wifi connection status taken a particular point in time. */
public class WifiInfoSnapshot implements Serializable
{
    private int networkId;
    private int rssi;
    private String bssid;
    private String ssid;
    private int linkSpeed;

    /**
     * Copies each value from the platform object at construction time; the SSID is kept exactly as
     * getSSID() returns it, so readers unquote it before comparing.
     */
    public WifiInfoSnapshot( WifiInfo nativeObject )
    {
        this.ssid = nativeObject.getSSID();
        this.bssid = nativeObject.getBSSID();
        this.linkSpeed = nativeObject.getLinkSpeed();
        this.rssi = nativeObject.getRssi();
        this.networkId = nativeObject.getNetworkId();
        this.rssi = nativeObject.getRssi();
    }

    /**
     * A scan result carries no association, so network id and link speed are set to -1;
     * WifiObserver treats network id -1 as "not a real connection" and skips it.
     */
    public WifiInfoSnapshot( ScanResultWrapper scanResultWrapper )
    {
        this.ssid = StringUtils.unquote( scanResultWrapper.ssid);
        this.bssid = scanResultWrapper.bssid;
        this.linkSpeed = -1;
        // The scan level becomes the rssi, so both constructors fill rssi from a signal reading.
        this.rssi = scanResultWrapper.level;
        this.networkId = -1;
    }

    public void setNetworkId( int networkId )
    {
        this.networkId = networkId;
    }

    public String getSsid()
    {
        return ssid;
    }

    public int getNetworkId()
    {
        return networkId;
    }

    public String getBssid()
    {
        return bssid;
    }

    public int getRssi()
    {
        return rssi;
    }

    /**
     * Lets WifiManagerAdapter replace the platform rssi with the value held by its WlanHelper.
     */
    public void setRssi( int rssi )
    {
        this.rssi = rssi;
    }

    public int getLinkSpeed()
    {
        return linkSpeed;
    }

    @Override
    public String toString()
    {
        return "WifiInfoMock [networkId=" + networkId + ", ssid=" + ssid + ", bssid=" + bssid
                + ", linkSpeed=" + linkSpeed + ", rssi=" + rssi + "]";
    }
}

package com.selvavik.offload.agent.network.wlan;

/**
 * Keeps the signal level of the last Wi-Fi connection; Integer.MAX_VALUE means none is held.
 */
public class WlanHelper {

    /**
     * Callers must check for Integer.MAX_VALUE before using this as a signal level.
     */
    private int rssi = Integer.MAX_VALUE;

    public int getRssi() {
        return rssi;
    }
}

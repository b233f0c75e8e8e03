/*
 * Holds per-access-point connection statistics, identified by SSID and BSSID. Values are either
 * filled from aggregated database rows or built up in place by folding in live sessions.
 * mergeStatistics blends the averaged values by connected time and adds to the traffic totals, so
 * repeated calls accumulate sessions. The failed-connection count is set separately because no
 * constructor takes it.
 */
package com.selvavik.offload.agent.database;

import com.selvavik.offload.agent.statistics.RealTimeStats;
import com.selvavik.offload.api.APStats;

public class AccessPointStats implements APStats
{

    private String ssid;
    private String bssid;
    /**
     * Seconds: a session start time after mergeStatistics, or the latest END_TIME when built from
     * stored rows.
     */
    private long lastConnected;
    /**
     * Total seconds connected; it becomes the weight of the stored averages in the next merge.
     */
    private long timeConnected;
    private long numberOfConnections;
    /**
     * -1 marks a value never measured; mergeStatistics does not special-case it, so the first
     * merge averages against -1 with weight 0 when timeConnected is 0. Traffic starts at 0.
     */
    private int linkSpeed = -1;
    private int signalLevel = -1;
    private int totalTrafficUplink;
    private int totalTrafficDownlink;
    private double qoe = -1;
    /**
     * Neither constructor sets this, so it stays 0 until setFailedConnectionCount is called.
     */
    private int failedConnectionCount;

    /**
     * Only identity is set, so timeConnected is 0 and the first merged session gets weight 1.
     */
    public AccessPointStats(String ssid, String bssid)
    {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public AccessPointStats(String ssid, String bssid, long lastConnected, long timeConnected,
            long numberOfConnections, int linkSpeed, int signalLevel, int totalTrafficUplink,
            int totalTrafficDownlink, double qoe)
    {
        this.ssid = ssid;
        this.bssid = bssid;
        this.lastConnected = lastConnected;
        this.timeConnected = timeConnected;
        this.numberOfConnections = numberOfConnections;
        this.linkSpeed = linkSpeed;
        this.signalLevel = signalLevel;
        this.totalTrafficUplink = totalTrafficUplink;
        this.totalTrafficDownlink = totalTrafficDownlink;
        this.qoe = qoe;
    }

    @Override
    public String getSsid()
    {
        return ssid;
    }

    @Override
    public String getBssid()
    {
        return bssid;
    }

    @Override
    public long getLastConnected()
    {
        return lastConnected;
    }

    @Override
    public long getTimeConnected()
    {
        return timeConnected;
    }

    @Override
    public long getNumberOfConnections()
    {
        return numberOfConnections;
    }

    @Override
    public int getLinkSpeed()
    {
        return linkSpeed;
    }

    @Override
    public int getSignalLevel()
    {
        return signalLevel;
    }

    @Override
    public int getTotalTrafficUplink()
    {
        return totalTrafficUplink;
    }

    @Override
    public int getTotalTrafficDownlink()
    {
        return totalTrafficDownlink;
    }

    @Override
    public double getQoE()
    {
        return qoe;
    }

    public void setFailedConnectionCount(int failedConnectionCount)
    {
        this.failedConnectionCount = failedConnectionCount;
    }

    @Override
    public int getFailedConnectionCount()
    {
        return failedConnectionCount;
    }

    public void mergeStatistics(RealTimeStats stats)
    {
        // Session length in seconds from the live stats; it becomes the session's weight.
        int connectionDuration = stats.currentTimeSeconds() - stats.getStartTimeSeconds();

        // Weights by time connected: 300 s stored plus a 100 s session gives storedWeight 0.75 and
        // sessionWeight 0.25.
        // If both are 0 this is NaN.
        double storedWeight = timeConnected / (double) (timeConnected + connectionDuration);
        double sessionWeight = 1.0 - storedWeight;

        // Adding 0.5 before the int cast rounds non-negative results half up: 0.75*54 + 0.25*65 =
        // 56.75, plus 0.5 is 57.25, which becomes 57.
        linkSpeed = (int) (storedWeight * linkSpeed + sessionWeight * stats.getAvgLinkSpeed() + 0.5);
        // The same cast truncates toward zero for negative levels: -60.7 + 0.5 = -60.2 becomes
        // -60.
        signalLevel = (int) (storedWeight * signalLevel + sessionWeight * stats.getAvgRssi() + 0.5);
        // Traffic totals are summed, not averaged.
        totalTrafficDownlink += stats.getBytesRx();
        totalTrafficUplink += stats.getBytesTx();
        timeConnected += connectionDuration;
        // Records when the merged session began, not when it ended.
        lastConnected = stats.getStartTimeSeconds();
        // QoE uses the same weights but is kept unrounded as a double.
        qoe = storedWeight * qoe + sessionWeight * stats.getMeanQoe();
    }
}

/*
 * One failure bin for a network and event kind, carrying its SSID, BSSID, auth type, captive
 * portal type, a URI and an occurrence count. RealTimeStats.recordFailure finds an existing bin
 * through equals and calls incrementCount on it instead of adding a duplicate. Two bins are the
 * same when SSID, BSSID, event kind, auth type and captive portal match; uri and count do not take
 * part. hashCode uses those same five fields.
 */
package com.selvavik.offload.agent.statistics;

/** Represents an individual statistics bin for Wi-Fi Offload data */
public class WifiStatisticsEntry {

    private String ssid;
    private String bssid;
    private OffloadEventType statType;
    private int count;
    private String uri;

    private WifiAuthType authType;
    private CaptivePortalType captivePortal;

    public WifiStatisticsEntry(String ssid, String bssid, OffloadEventType statType, WifiAuthType authType, CaptivePortalType captivePortal, String uri)
    {
        this.ssid    = ssid;
        this.bssid   = bssid;
        this.statType = statType;
        // A new entry stands for its first occurrence.
        count = 1;

        this.authType = authType;
        this.captivePortal = captivePortal;
        setUri(uri);
    }

    public int getCount() {
        return count;
    }

    /**
     * @return the ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * @return the bssid
     */
    public String getBssid() {
        return bssid;
    }

    /**
     * Returns the type of statistic this represents.
     * @return
     */
    public OffloadEventType getStatType() {
        return statType;
    }

    /**
     * @return the authType
     */
    public WifiAuthType getAuthType() {
        return authType;
    }

    /**
     * @return the captivePortal
     */
    public CaptivePortalType getCaptivePortal() {
        return captivePortal;
    }

    public String getUri() { return uri; }

    public void setUri(String uri) { this.uri = uri; }

    /**
     * Called by RealTimeStats.recordFailure each time an equal entry is reported again.
     */
    public void incrementCount() {
        count++;
    }

    /**
     * Hashes the same five fields that equals compares, leaving out uri and count, so equal
     * entries also share a hash code.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((bssid==null) ? 0 : bssid.hashCode());
        result = prime * result + ((ssid==null) ? 0 : ssid.hashCode());
        result = prime * result + ((statType == null) ? 0 : statType.hashCode());
        result = prime * result + ((authType == null) ? 0 : authType.hashCode());
        result = prime * result + ((captivePortal == null) ? 0 : captivePortal.hashCode());
        return result;
    }

    /**
     * Strings are compared null-safely and enums by identity. Entries that differ only in uri or
     * count are equal; e.g. the same failure on two URIs merges into one bin.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        WifiStatisticsEntry other = (WifiStatisticsEntry) obj;
        if (this.bssid == null) {
            if (other.bssid != null)
                return false;
        } else if (!this.bssid.equals(other.bssid))
            return false;

        if (this.ssid == null) {
            if (other.ssid != null)
                return false;
        } else if (!this.ssid.equals(other.ssid))
            return false;

        if (this.statType != other.statType) {
            return false;
        }
        if (this.authType != other.authType) {
            return false;
        }
        if (this.captivePortal != other.captivePortal) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "StatisticsEntryWifi [ssid=" + ssid + ", bssid=" + bssid + ", statType=" + statType + ", authType=" + authType + ", captivePortal=" + captivePortal + ", uri=" + uri + ", count=" + count + "]";
    }

}

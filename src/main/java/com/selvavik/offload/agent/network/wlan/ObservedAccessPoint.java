package com.selvavik.offload.agent.network.wlan;

import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.statistics.WifiAuthType;
import com.selvavik.offload.api.WifiAccessPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A Wi-Fi access point as the agent sees it: what a scan showed of it (signal, first seen,
 * frequency) and, for the access points the agent joins, its security (mode and key) from which the
 * platform WifiConfiguration is built.
 */
public class ObservedAccessPoint implements AccessPoint, WifiAccessPoint {

    public String ssid;
    public String bssid;
    private Integer rssi;
    private Long firstSeen;
    private Integer frequency;
    private String key;
    private String securityMode;
    private List<Location> locations = new ArrayList<Location>();
    /**
     * Built by applySecurityMode; null until then, and replaced whole each time that runs.
     */
    protected WifiConfiguration wifiConfiguration;

    public ObservedAccessPoint() {
    }

    public ObservedAccessPoint(String ssid, String bssid, Integer rssi, Long firstSeen, Integer frequency) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.rssi = rssi;
        this.firstSeen = firstSeen;
        this.frequency = frequency;
    }

    /**
     * 3, the access network type of a WLAN in the ANDSF tree.
     */
    @Override
    public int getType() {
        return 3;
    }

    /**
     * The signal level; an access point never seen in a scan has the lowest priority.
     */
    @Override
    public int getPriority() {
        return rssi == null ? Integer.MIN_VALUE : rssi;
    }

    @Override
    public String getName() {
        return ssid;
    }

    @Override
    public String getAddress() {
        return bssid;
    }

    /**
     * When the access point was first seen in the scans that still show it.
     */
    @Override
    public long getLastSeen() {
        // 0 when no scan time is held.
        return firstSeen == null ? 0 : firstSeen;
    }

    @Override
    public int getFlags() {
        // Reports the frequency, 0 when it is unknown.
        return frequency == null ? 0 : frequency;
    }

    @Override
    public String getSSID() {
        return ssid;
    }

    @Override
    public String getBSSID() {
        return bssid;
    }

    @Override
    public int getLevel() {
        return getPriority();
    }

    @Override
    public List<Location> getLocations() {
        return locations;
    }

    public void addLocation(double latitude, double longitude, long accuracy) {
        // setAccuracy takes a float, so the long accuracy is narrowed.
        Location location = new Location("andsf");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        locations.add(location);
    }

    /**
     * Only an access point with a BSSID is joined by its BSSID; an empty one matches any BSSID of
     * the SSID.
     */
    public boolean isBssidRestricted() {
        return bssid != null && !bssid.isEmpty();
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * The WEP key or WPA pre-shared passphrase.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public void setPassword(String password) {
        setKey(password);
    }

    /**
     * The ConnMO SecMode: "802.1x", "WEP", a WPA mode, or anything else for an open network.
     */
    public void setSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    /**
     * Builds the platform configuration for the security mode and key.
     */
    public void applySecurityMode() {
        WifiConfiguration config = new WifiConfiguration();
        // Compared lowercased, so "WPA2" and "wpa" reach the same branch; a null mode builds an
        // open network.
        String mode = securityMode == null ? "" : securityMode.toLowerCase();
        if (mode.equals("802.1x")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        } else if (mode.equals("wep")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // Hex keys are given as they are, text keys in quotes.
            config.wepKeys[0] = (key != null && key.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}")) ? key : quote(key);
            config.wepTxKeyIndex = 0;
        } else if (mode.startsWith("wpa")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // The quotes mark the key as a text passphrase to the platform; a null key stays null.
            config.preSharedKey = quote(key);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // This discards any earlier configuration, EAP settings included.
        wifiConfiguration = config;
    }

    /**
     * The platform configuration for this access point, with its SSID and, when restricted, its
     * BSSID as they are now.
     */
    public WifiConfiguration getWifiConfiguration() {
        if (wifiConfiguration == null) {
            applySecurityMode();
        }
        // SSID and BSSID are rewritten on every call, so setSsid or setBssid after the build still
        // takes effect.
        wifiConfiguration.SSID = quote(ssid);
        wifiConfiguration.BSSID = isBssidRestricted() ? bssid : null;
        return wifiConfiguration;
    }

    public WifiAuthType getAuthType() {
        return getAuthType(getWifiConfiguration());
    }

    /**
     * Reads the authentication type from a configuration's key management, EAP method, protocols
     * and WEP keys.
     */
    public static WifiAuthType getAuthType(WifiConfiguration config) {
        // Key management decides before WEP keys are looked at, so a PSK or EAP configuration
        // never reads as WEP.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            switch (config.enterpriseConfig.getEapMethod()) {
                case WifiEnterpriseConfig.Eap.SIM:
                    return WifiAuthType.EAP_SIM;
                case WifiEnterpriseConfig.Eap.PEAP:
                    return WifiAuthType.EAP_PEAP_MSCHAPV2;
                case WifiEnterpriseConfig.Eap.TTLS:
                    return WifiAuthType.EAP_TTLS_MSCHAPV2;
                default:
                    return WifiAuthType.UNKNOWN;
            }
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            // RSN among the allowed protocols marks WPA2; without it the PSK reads as WPA.
            return config.allowedProtocols.get(WifiConfiguration.Protocol.RSN) ? WifiAuthType.WPA2_PSK : WifiAuthType.WPA_PSK;
        }
        // Only key slot 0 is checked, the one applySecurityMode fills.
        if (config.wepKeys[0] != null) {
            return WifiAuthType.WEP;
        }
        return WifiAuthType.OPEN;
    }

    private static String quote(String text) {
        // Wraps in double quotes, e.g. home becomes "home"; null passes through.
        return text == null ? null : "\"" + text + "\"";
    }

    @Override
    public String toString() {
        return "ObservedAccessPoint [ssid=" + ssid + ", bssid=" + bssid + ", rssi=" + rssi + ", firstSeen=" + firstSeen
                + ", frequency=" + frequency + ", securityMode=" + securityMode + "]";
    }
}

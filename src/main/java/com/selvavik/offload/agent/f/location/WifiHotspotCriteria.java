package com.selvavik.offload.agent.f.location;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;

import java.util.Iterator;
import java.util.List;

/**
 * This criteria reports itself excluded, so callers treat a match as a location to avoid.
 */
public class WifiHotspotCriteria implements LocationCriteria
{   
    private String ssid;
    private String bssid;
    private String hessid;
    
    public WifiHotspotCriteria(DataNode node)
    {
        if (node != null) {
            
            DataNode hessidNode = node.getChild("HESSID");
            if (hessidNode != null) {
                this.hessid = (String) hessidNode.getValue();
            }
            
            DataNode ssidNode = node.getChild("SSID");
            if (ssidNode != null) {
                this.ssid = (String) ssidNode.getValue();
            }
            
            DataNode bssidNode = node.getChild("BSSID");
            if (bssidNode != null) {
                this.bssid = (String) bssidNode.getValue();
            }
        }
    }
        
    @Override
    public boolean matches()
    {
        boolean result = true;
        // Nothing observed yields false, unlike the geo criteria which default to true.
        List<ObservedAccessPoint> observedAccessPoints = WifiObserver.getInstance().getObservedAccessPoints();
        
        if (observedAccessPoints != null && !observedAccessPoints.isEmpty()) {
            
            // Result will be false if some AP has a measurement that does not match and none of the APs match
            
            boolean hasMismatch = false;
            
            Iterator<ObservedAccessPoint> iterator = observedAccessPoints.iterator();
            
            while (iterator.hasNext()) {
                
                ObservedAccessPoint accessPoint = iterator.next();
                
                // ssid is the name of the wlan, this is case sensitive
                String deviceSsid = null;

                boolean matchSsid = true;
                boolean matchBssid = true;
                boolean deviceMeasurementAvaiable = false;
                
                // Only fields set in the policy are compared; an AP with neither measured value is
                // ignored.
                if (this.ssid != null) {
                    deviceSsid = StringUtils.unquote(accessPoint.getSSID());
                    if (deviceSsid != null) {
                        deviceMeasurementAvaiable = true;
                        matchSsid = this.ssid.equals(deviceSsid);
                    }
                }
                
                // bssid is the mac address of the wlan, this is case insensative
                String deviceBssid = null;    

                if (this.bssid != null) {
                    deviceBssid = accessPoint.getBSSID();
                    if (deviceBssid != null) {
                        deviceMeasurementAvaiable = true;
                        matchBssid = this.bssid.equalsIgnoreCase(deviceBssid);
                    }
                }
                
                // If we have a device measurement, and it matches the corresponding policy measurement
                // then we can return true as we have a match
                if (deviceMeasurementAvaiable) {
                    if (matchBssid && matchSsid) {
                        // The first AP matching every configured field ends the search with true.
                        return true;
                    }
                    hasMismatch = true;
                }
                // APs without a device measurement are skipped
            }
            // True when no AP had a comparable measurement, false when at least one was measured
            // and none matched.
            result = !hasMismatch;
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean isExcluded()
    {
        return true;
    }
}

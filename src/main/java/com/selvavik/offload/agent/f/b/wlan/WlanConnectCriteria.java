/*
 * Decides whether any scanned WLAN access point is fit to connect to. checkActivate filters the
 * caller's list in place, dropping APs whose signal value is below the policy "RSSI" setting or
 * whose "LagTime" window since last seen has not yet run out, then sorts what remains. The status
 * is available when at least one AP survives, and it carries the earliest time a lag-blocked AP
 * becomes eligible. Settings are looked up in the policy node for each AP rather than cached.
 * checkDeactivate never reports a match.
 */
package com.selvavik.offload.agent.f.b.wlan;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.policy.Criteria;
import com.selvavik.offload.agent.policy.CriteriaStatus;
import com.selvavik.util.AgentLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WlanConnectCriteria extends Criteria
{
    /**
     * Policy node with optional integer "RSSI" and "LagTime" children; when it is null no AP is
     * filtered out and the list is only sorted.
     */
    private DataNode settings ;

    public WlanConnectCriteria(DataNode settings)
    {
        super();
        this.settings = settings;
    }
    
    @Override
    protected CriteriaStatus checkActivate(List<AccessPoint> accessPoints)
    {
        // The band mix is measured before filtering, so APs removed below still count toward the
        // per-BSSID flag.
        boolean perBssid = hasBothFrequencyBands(accessPoints);
        
        // Earliest lag expiry among removed APs; Long.MAX_VALUE means none was lag-blocked, so no
        // retry date is returned.
        long minTs = Long.MAX_VALUE;

        if (settings != null) {

            Iterator<AccessPoint> iter = accessPoints.iterator();
            
            // One timestamp for the whole pass keeps every AP judged against the same instant.
            long now = System.currentTimeMillis();
            
            while (iter.hasNext()) {

                AccessPoint ap = iter.next();

                // access points of type 1 are not checked
                if (ap == null || ap.getType() == 1) {
                    continue;
                }

                Integer rssi     = getSetting("RSSI");
                Integer lagTime  = getSetting("LagTime");
                
                Long lagExpires = null;

                // Example: LagTime 10 and lastSeen 4000 ms ago give an expiry 6000 ms from now, so
                // the AP is dropped and now+6000 becomes a candidate retry time.
                if (lagTime != null) {
                    // lag times are in seconds
                    lagExpires = ap.getLastSeen() + (lagTime.intValue() * 1000);
                }               
                
                // getPriority is compared as the signal strength; an AP is dropped if either test
                // fails, and an absent setting disables its test.
                if ((rssi != null && ap.getPriority() < rssi.intValue()) || (lagExpires != null && lagExpires > now)) {
                    // Remove any wifi APs that don't meet the connection criteria (rssi or lagtime)
                    iter.remove();

                    // The lag test is checked first, so an AP that fails both tests is logged and
                    // timed only as lag-blocked.
                    if (lagExpires != null && lagExpires > now) {
                        AgentLog.debug("WLANConnect::isActivateCriteriaMetImpl: AP SSID [" + ap.getName() + "] BSSID ["
                            + ap.getAddress() + "] Lagtime has Not Expired [" + lagExpires + "] now: ["+now+"]");
                        if (minTs > lagExpires) {
                            minTs = lagExpires;
                        }
                    }
                    else if (ap.getPriority() < rssi.intValue()) {
                        AgentLog.debug("WLANConnect::isActivateCriteriaMetImpl: AP SSID [" + ap.getName() + "] BSSID ["
                                + ap.getAddress() + "] has RSSI too low at [" + ap.getPriority()+"] need ["+rssi+"]");                       
                    }
                }
            }

        }

        // Sort the APs in priority order (and 5Ghz over 2.4Ghz for the same SSID)        
        Collections.sort(accessPoints, new ApScoreComparator());

        // The Date is the soonest lag expiry so the caller can recheck then; the sort above also
        // reorders the caller's list.
        CriteriaStatus status = new CriteriaStatus(!accessPoints.isEmpty(), 0, minTs < Long.MAX_VALUE ? new Date(minTs)
            : null);
        status.setPerBssid(perBssid);
        return status;
    }
    
    /**
     * Returns true if the APs include at least one on 2.4Ghz and at least one on 5Ghz
     */
    private boolean hasBothFrequencyBands(List<AccessPoint> accessPoints)
    {
        boolean found24 = false;
        boolean found5  = false;
        
        // Type-1 APs are skipped; a getFlags value below 5000 counts as 2.4 GHz and anything else
        // as 5 GHz, so true needs at least one of each.
        for (AccessPoint ap : accessPoints) {
            
            if (ap.getType() == 1) {
                continue;
            }
            
            if (ap.getFlags() < 5000) {
                found24 = true;
            }
            else {
                found5 = true;
            }
        }
        
        return found24 && found5;
    }

    @Override
    protected CriteriaStatus checkDeactivate(AccessPoint ap)
    {
        // Connect criteria never ask for deactivation.
        return new CriteriaStatus(false);
    }

    /**
     * Returns the named child's value, which must be an Integer or the cast throws
     * ClassCastException; null when settings or the child is missing.
     */
    private Integer getSetting(String name)
    {
        if (settings != null) {
            DataNode node = settings.getChild(name);
            if (node != null) {
                return (Integer) node.getValue();
            }
        }

        return null;
    }

    @Override
    protected String getName()
    {
        return "WLANConnect";
    }
    
    // Sort the Aps. The results are returned in reverse priority order but within that, 5Ghz Aps will come before
    // 2.4Ghz Aps
    private class ApScoreComparator implements Comparator
    {
        @Override
        public int compare(Object obj1, Object obj2)
        {
            AccessPoint ap1 = (AccessPoint) obj1;
            AccessPoint ap2 = (AccessPoint) obj2;
            // The raw Comparator casts each element, so the list must hold only AccessPoint
            // objects.
            return compareAccessPoints(ap1, ap2);
        }

        // check name first, followed by frequency band, then priority if names equal; different names compare equal
        public int compareAccessPoints(AccessPoint ap1, AccessPoint ap2)
        {
            // Only APs with the same non-null name are ordered: 5 GHz first, otherwise higher
            // priority first; for priorities -50 and -70 on one band, compare(-50, -70) returns
            // -1.
            if (ap1.getName() != null && ap2.getName() != null && ap1.getName().equals(ap2.getName())) {
                if (ap1.getFlags() >= 5000 && ap2.getFlags() < 5000) {
                    return -1;
                }
                else if (ap2.getFlags() >= 5000 && ap1.getFlags() < 5000) {
                    return 1;
                }
                return Integer.valueOf(ap2.getPriority()).compareTo(Integer.valueOf(ap1.getPriority()));
            }
            else {
                // Different or null names report 0, giving no ordering between separate networks.
                return 0;
            }
        }
    };
}

/*
 * Decides when to leave the connected WLAN, using the policy's "QoE", "RSSI" and "LagTime"
 * settings read once at construction. checkDeactivate tries the QoE test first and falls back to
 * the RSSI test only when QoE gives no verdict, tagging a result with the matching stop reason.
 * The RSSI test keeps state across calls: it remembers when, and on which BSSID, the signal first
 * fell below the threshold, and it reports a match only once that has lasted LagTime seconds.
 * checkActivate always reports available.
 */
package com.selvavik.offload.agent.f.b.wlan;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.policy.Criteria;
import com.selvavik.offload.agent.policy.CriteriaStatus;
import com.selvavik.offload.agent.statistics.OffloadEventType;
import com.selvavik.offload.agent.statistics.RealTimeStats;
import com.selvavik.util.AgentLog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WlanDisconnectCriteria extends Criteria
{
    private DataNode settings;
    /**
     * Null disables the RSSI test.
     */
    private Integer  rssiThreshold;
    private int lagTimeSeconds = 0;
    /**
     * Time in ms the signal first fell under the threshold on lastBssid; 0 means no crossing is
     * being timed.
     */
    private long rssiThresholdCrossedTime;
    private String lastBssid;
    /**
     * 0 when the policy has no QoE, which turns the QoE test off.
     */
    private int qoeThreshold;
    
    public WlanDisconnectCriteria(DataNode settingsFromPolicy)
    {
        super();       
        settings = settingsFromPolicy;
        // Thresholds are read once here, so later edits to the node are not seen.
        rssiThreshold = getSetting("RSSI");
        qoeThreshold = readQoeThreshold();
        Integer lagTime  = getSetting("LagTime");
        lagTimeSeconds = lagTime != null ? lagTime.intValue() : 0;
    }
    
    @Override
    protected CriteriaStatus checkActivate(List<AccessPoint> accessPoints)
    {
        return new CriteriaStatus(true);
    }

    @Override
    protected  CriteriaStatus checkDeactivate(AccessPoint ap)
    {
        CriteriaStatus criteriaStatus;
        // access points of type 1 are not checked
        if (ap == null || ap.getType() == 1) {
            criteriaStatus = new CriteriaStatus(false);
        }
        else {
            // checkQoe returns null when it has no verdict, which is what lets RSSI be tried; a
            // non-null status always means the QoE threshold was crossed.
            criteriaStatus = checkQoe(ap);
            if (criteriaStatus != null) {
                criteriaStatus.setStopReason(OffloadEventType.OFFLOAD_STOP_EVENT_QOE);
            }
            else {
                criteriaStatus = checkRssi(ap);
                // The RSSI stop reason is set only on a match, not on a pending or negative
                // result.
                if (criteriaStatus != null && criteriaStatus.isAvailable()) {
                    criteriaStatus.setStopReason(OffloadEventType.OFFLOAD_STOP_EVENT_RSSI);
                }
            }
        }
        return criteriaStatus;
    }
    
    private CriteriaStatus checkRssi(AccessPoint ap)
    {
        CriteriaStatus criteriaStatus;
        if (rssiThreshold != null) {
            int rssi = ap.getPriority();
            // readings of -200 or below are ignored
            if ((rssi > -200) && (rssi < rssiThreshold.intValue())) {
                long now = System.currentTimeMillis();
                // The timer restarts when none is running or the BSSID differs, compared
                // case-insensitively; with LagTime 0 the first crossing matches at once.
                if (rssiThresholdCrossedTime == 0 ||
                    lastBssid == null ||
                    !lastBssid.equalsIgnoreCase(ap.getAddress()))
                {
                    rssiThresholdCrossedTime = now;
                    lastBssid = ap.getAddress();
                }
                if (rssiThresholdCrossedTime + TimeUnit.SECONDS.toMillis(lagTimeSeconds) <= now) {
                    //Criteria met
                    AgentLog.debug("WLANDisconnect::isDisconnetCriteriaMet() rssiThresholdCrossedTimestamp=" 
                                    + rssiThresholdCrossedTime + " rssiDisconnectLagtime=" + lagTimeSeconds
                                    + " criteria meet");
                    criteriaStatus = new CriteriaStatus(true);
                }
                else {
                    // Criteria not met yet; recheck once the lag time has passed
                    criteriaStatus = new CriteriaStatus(false, 0, 
                                                        new Date(rssiThresholdCrossedTime + TimeUnit.SECONDS.toMillis(lagTimeSeconds+1)));
                }
            }
            else {
                // A reading at or above the threshold, or at or below -200, clears the timer, so
                // the lag must run again from the next crossing.
                rssiThresholdCrossedTime = 0;
                lastBssid = null;
                criteriaStatus = new CriteriaStatus(false);
            }
        }
        else {
            criteriaStatus = new CriteriaStatus(false);
        }
        return criteriaStatus;
    }
    
    private CriteriaStatus checkQoe(AccessPoint ap)
    {
        CriteriaStatus criteriaStatus = null;
        // -1 means no matching stats and 0 is treated as no report; both yield null.
        double qoe = getCurrentQoe(ap);
        if (qoe == 0) {
            // a QoE of 0 is treated as no report
            AgentLog.debug("WLANDisconnect::isDisconnetCriteriaMet() QoE is 0 = false");
        }
        else if (qoeThreshold > 0 && qoe != -1 && qoe < qoeThreshold) {
            // qoe threshold crossed 
            AgentLog.debug("WLANDisconnect::isDisconnetCriteriaMet() rtStats.getCurrentQoE(" + qoe + ") < policyQoE.intValue(" + qoeThreshold + ") = true");
            
            // With a positive blacklist period the status carries that period and a date period+1
            // seconds ahead, so 60 gives now+61 s.
            int blacklistPeriod = getBlacklistQoePeriod();
            if (blacklistPeriod > 0) {
                criteriaStatus = new CriteriaStatus(true, blacklistPeriod, new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(blacklistPeriod + 1)));
            }
            else {
                criteriaStatus = new CriteriaStatus(true);
            }
        }    
        return criteriaStatus;
    }
    
    /**
     * Reads "blacklist_qoe_loo_period" from AgentConfig as whole seconds; a value that fails to
     * parse gives 0, meaning no blacklist period.
     */
    private int getBlacklistQoePeriod() {
        int blacklistPeriod = 0;
        try {
            String property = "blacklist_qoe_loo_period";
            blacklistPeriod = Integer.parseInt(AgentConfig.getString(property));
        } catch (NumberFormatException e) {
        }
        return blacklistPeriod;
    }
    
    private int readQoeThreshold()
    {
        int policyQoE = 0;

        Integer qoe = getSetting("QoE");

        if (qoe != null) {
            policyQoE = qoe.intValue();
        }

        return policyQoE;
    }
    
    /**
     * Uses the rolling average QoE only when the stats' SSID equals the AP name after unquoting
     * both; otherwise returns -1.
     */
    private double getCurrentQoe(AccessPoint ap)
    {
        double qoe = -1;

        RealTimeStats rtStats = RealTimeStats.getInstance();
        if (rtStats != null) {
            String ssid = rtStats.getSsid();

            if (StringUtils.unquote(ap.getName()).equals(StringUtils.unquote(ssid))) {
                qoe = rtStats.getRollingAverageQoe();
            }
        }
        return qoe;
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
        return "WLANDisconnect";
    }

}

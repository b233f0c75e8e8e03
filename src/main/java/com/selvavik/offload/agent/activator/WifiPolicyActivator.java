/*
 * Connects the device to a Wi-Fi network for one policy URI, bans access points that fail, and
 * then watches whether the link still carries traffic. activate takes the SSID from the first
 * entry and calls connectTo. connectTo uses the first discovery entry from the rules store whose
 * criteria match: it pushes that entry's Wi-Fi configuration, waits for the link, corrects the
 * BSSID when needed, records failures and, when required, signs in to a captive portal. A
 * connected result starts a java.util.Timer that runs ConnectivityCheckTask, which writes the
 * volatile valid flag that isConnected returns. deactivate, isAvailable and
 * stopConnectivityCheckTimer cancel that timer, and failed results go back to the rules store as
 * SSID or SSID+BSSID bans.
 */
package com.selvavik.offload.agent.activator;

import android.util.Pair;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.RulesEvaluator;
import com.selvavik.offload.agent.blacklist.BlacklistAccessPoint;
import com.selvavik.offload.agent.blacklist.BlacklistReason;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.network.ConnectivityChecker;
import com.selvavik.offload.agent.network.NetstatReader;
import com.selvavik.offload.agent.network.SnmpReader;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.emulator.WifiInfoSnapshot;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.agent.policy.CriteriaStatus;
import com.selvavik.offload.agent.policy.DiscoveryInformation;
import com.selvavik.offload.agent.policy.Policy.ActivationResult;
import com.selvavik.offload.agent.policy.Policy.ConnectionResult;
import com.selvavik.offload.agent.statistics.CaptivePortalType;
import com.selvavik.offload.agent.statistics.OffloadEventType;
import com.selvavik.offload.agent.statistics.RealTimeStats;
import com.selvavik.offload.agent.statistics.WifiStatisticsEntry;
import com.selvavik.offload.agent.task.RuleEvaluationTask;
import com.selvavik.util.AgentLog;
import com.selvavik.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves one policy URI. activate and deactivate change its connection state, and the
 * timer thread writes only valid.
 */
public class WifiPolicyActivator implements PolicyActivator {

    /**
     * Pushes configurations, connects, forgets networks and releases Wi-Fi.
     * handleBssidModeNotSupported also reads and clears its skipBssidModeBlacklist flag.
     */
    private WifiConnector wifiConnector;
    
    /**
     * Supplies captive portal credentials and shows the connectivity-lost notification. connectTo
     * checks it for null before using it for credentials.
     */
    private OffloadAgent agent;
    private String policyUri;
    /**
     * The access point from the last connected activate. deactivate forgets it and then sets it to
     * null.
     */
    private ObservedAccessPoint connectedAccessPoint;
    /**
     * Non-null only while checks are scheduled. startConnectivityCheckTimer uses this to avoid
     * creating a second timer.
     */
    private Timer connectivityTimer;
    private ConnectivityCheckTask connectivityCheckTask;
    /**
     * The connectivity task writes this from the timer thread and isConnected reads it. It is
     * true when the checks start, so the activator reports connected until a probe fails.
     */
    private volatile boolean valid;
    /**
     * Set from the first entry passed to activate, even when the connection then fails. deactivate
     * does not clear it, so supportsNetwork and getName keep reporting it.
     */
    private String ssid;
    /**
     * Besides bans, this store supplies the discovery entries that connectTo iterates over.
     */
    private RulesEvaluator blacklistStore;
    
    /**
     * Starts with no access point and no timer, and valid set to true, so isConnected returns true
     * before any check has run.
     */
    public WifiPolicyActivator(
        String policyUri, 
        RulesEvaluator blacklistStore,
        OffloadAgent agent,
        WifiConnector wifiConnector,
        WifiObserver wifiObserver)
    {
        // wifiObserver not in use!
        this.policyUri = policyUri;
        this.connectedAccessPoint = null;
        this.connectivityTimer = null;
        this.connectivityCheckTask = null;
        this.valid = true;
        
        this.blacklistStore = blacklistStore;
        this.agent = agent;
        this.wifiConnector = wifiConnector;
    }
    
    /**
     * One timer run checks the kernel counters for signs of lost traffic and probes the configured
     * URLs only when it finds them. Each instance keeps its own baseline counts between runs.
     */
    protected class ConnectivityCheckTask extends TimerTask {
        
        /**
         * Volatile because cancelProbe, called from another thread, must see the probe that the
         * timer thread created most recently.
         */
        private volatile ConnectivityChecker probe;
        /**
         * Read once, when the task is built for a new timer, so a change to the URL list reaches a
         * running timer only after it is restarted.
         */
        private String[] urls;
        
        /** used to check if we should send a ping */
        private SnmpReader unreachableMonitor = new SnmpReader();
        
        /** holds the last count
         *   - initialise this to null as this allows us
         *     to differentiate a count of zero i.e. no
         *     destination unreachable messages have been
         *     received since the agent was started and
         *     the case where a count has not been initialised. */
        private Integer lastUnreachableCount = null;
        
        /** holds the last TCP timeout count */
        private int lastTcpTimeouts = 0;
        
        /**
         * Set by cancelProbe. A probe that fails after cancellation still writes valid but raises
         * no notification or evaluation.
         */
        private volatile boolean cancelled = false;
        
        /**
         * The URL key is read exactly as spelled here, so the configuration entry must use the
         * same spelling.
         */
        public ConnectivityCheckTask() {
            
            this.urls = AgentConfig.getStringArray("connectiviy_check_urls");
        }

        /**
         * Runs on the timer thread every period. It writes valid only when a probe runs, so
         * isConnected keeps the last probe result in between.
         */
        @Override
        public void run() {
            
            // On the emulator the counter check still runs, because it is evaluated first and
            // updates its baselines, but a probe is made every period regardless of its answer.
            if (isPingRequired() || DeviceUtil.isEmulator()) {
                
                // A fresh checker for each probe, so stop() in cancelProbe only affects the probe
                // that is in flight.
                probe = new ConnectivityChecker(urls);
                
                // This call blocks the timer thread, so later runs wait until it finishes.
                valid = probe.checkConnectivity(5);
                // if condition was false alert the connectivity lost notification and schedule an evaluation.
                if (valid == false) {
                    // Stops a probe that was stopped by deactivate or isAvailable from announcing
                    // a loss and triggering a new evaluation.
                    if (!cancelled) {
                        agent.showConnectivityLostNotification();
                        RuleEvaluationTask.scheduleEvaluation();
                    }
                }
            }
        }
       
        /**
         * Determine if a ping will be sent to a well known destination and if the connection has been disconnected.
         * @return <code>True</code> if the ping has to be sent.
         */
        boolean isPingRequired() {
            
            boolean pingRequired = false;
            
            // read the current ICMP statistics
            SnmpReader.IcmpStats icmpStats = unreachableMonitor.readIcmpStats();
            
            // Stays null when the ICMP statistics cannot be read, and that null also becomes the
            // new baseline below.
            Integer unreachableCount = null;
            if (null != icmpStats) {
                
                unreachableCount = icmpStats.getInDestUnreachs();
            }
            
            // calculate the count for this period
            int periodCount = 0;
            // Normal case: only the increase counts. For example, a previous count of 4 and a
            // current count of 7 give 3 new messages, so a ping is required. A counter that drops
            // gives a negative value, which requires no ping.
            if (null != lastUnreachableCount && null != unreachableCount) {
                
                // Java unboxes both Integers here. Both were just checked for null, so this cannot
                // throw.
                periodCount = unreachableCount - lastUnreachableCount;
            }
            else if (null != unreachableCount) {
                
                // the initial count is only used if this is the
                // first period
                periodCount = unreachableCount;
            }
            
            // update the last unreachable count now we have used it
            lastUnreachableCount = unreachableCount;
            
            // With no earlier baseline, including after an unreadable read, the whole counter is
            // treated as this period's increase. A non-zero total since boot therefore requires a
            // ping on the first run.
            AgentLog.debug(
                    "ConnectivityCheckTask::isPingRequired, Destination unreachable messages received this period = "
                            + periodCount);
            
            // if there are new destination unreachable messages we will require a ping
            if (periodCount > 0) {

                AgentLog.debug(
                        "ConnectivityCheckTask::isPingRequired, Potential connectivity problem detected");
                
                pingRequired = true;
            }
            else {
                
                // also check for periodic TCP timeouts
                int currentTcpTimeouts = NetstatReader.getTcpTimeouts();
                
                // lastTcpTimeouts starts at 0, so the first comparison uses the whole timeout
                // count. It is not updated in periods decided by ICMP, so the next difference can
                // span several periods.
                periodCount = currentTcpTimeouts - lastTcpTimeouts;
                
                AgentLog.debug("ConnectivityCheckTask::isPingRequired, TcpTimeouts "
                                + "received this period = " + periodCount);
                
                if (periodCount > 0) {

                    AgentLog.debug("ConnectivityCheckTask::isPingRequired, currentTcpTimeouts "
                            + currentTcpTimeouts + " lastTcpTimeouts="
                            + lastTcpTimeouts);                    
                    // The baseline advances in both branches, so each timeout triggers at most one
                    // ping.
                    lastTcpTimeouts = currentTcpTimeouts;
                    pingRequired = true;
                } else {
                    lastTcpTimeouts = currentTcpTimeouts;
                }
            }
            
            // True when either counter grew. The TCP counter is read only when ICMP shows no new
            // messages.
            return pingRequired;
        }
        
        /**
         * Called by stopConnectivityCheckTimer before the task itself is cancelled. It marks the
         * task so a late failure stays silent, and interrupts any probe that is still running.
         */
        public void cancelProbe() {
            
            cancelled = true;
            if (null != probe) {
                
                probe.stop();
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.selvavik.offload.agent.activator.PolicyActivator#activate(java.util.List, boolean)
     */
    @Override
    public ActivationResult activate(List<AccessPoint> validWifiEntries, boolean debugForcePerBssid) {
        
        // Returns OK only when connectTo reports a connected state. That result also starts the
        // connectivity timer.
        AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate perBssid: "+debugForcePerBssid+
                " validWifEntries="+validWifiEntries);
        
        // Outcomes: an empty or null list, or any non-connected result, gives FAILED; the silent
        // and not-available results give SILENT_FAILURE; a connected result gives OK.
        ActivationResult ret = null;

        // A null or empty list skips connecting entirely, and ssid keeps its earlier value.
        if (validWifiEntries != null && !validWifiEntries.isEmpty()) {
            
            // Extract ssid from wifiConfig list and save it as the ssid for this network.
            ssid = validWifiEntries.get(0).getName();
            // Only the first entry supplies the SSID. The whole list goes to connectTo for
            // criteria matching.
            AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate will try to connect to SSID '"
                            + ssid+"'");
            
            // Connection procedure return status
            Pair<ConnectionResult, ObservedAccessPoint> connectionStatus = connectTo(validWifiEntries,debugForcePerBssid);
            AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate connectTo returned "+connectionStatus.first);
            
            // Silent, wrong-BSSID and not-available results return here without adding any ban. A
            // wrong-BSSID ban, if any, was already decided in handleBssidModeNotSupported.
            if (connectionStatus.first == ConnectionResult.FAILED_SILENT) {
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate ret SILENT_FAILURE B");
                ret = ActivationResult.SILENT_FAILURE;
            } else if (connectionStatus.first == ConnectionResult.FAILED_WRONG_BSSID) {
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate Cannot activate due the bssid mode not supported");
                ret = ActivationResult.FAILED;
            } else if (connectionStatus.first == ConnectionResult.FAILED_NOT_AVAILABLE) {
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate ret SILENT_FAILURE C");
                ret = ActivationResult.SILENT_FAILURE;
            } else if (connectionStatus.first.isConnected()) {
                // connection already done or wifi parameters pushed
                if (!connectionStatus.first.equals(ConnectionResult.ALREADY_CONNECTED) ||
                        connectedAccessPoint == null) {
                    // A fresh connection always replaces the stored access point.
                    // ALREADY_CONNECTED replaces it only when none is stored, so repeated
                    // activations keep the first BSSID.
                    connectedAccessPoint = connectionStatus.second;
                    AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate " 
                                   + "new wifiConfigurationPushed '" 
                                   + connectedAccessPoint.getBSSID()
                                   + "' (connectionStatus.first "
                                   + connectionStatus.first +")");
                } else {
                    // keep the old one
                    AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate"
                                   + " keep the old new wifiConfigurationPushed '" 
                                   + connectedAccessPoint.getBSSID() 
                                   +"' from connector '"
                                   + connectionStatus.second.getBSSID()+"'");
                }

                // Does nothing if a timer is already running, so repeated successful activations
                // do not stack checks.
                startConnectivityCheckTimer();
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate ret OK D");
                ret = ActivationResult.OK;
            } else { // connection failed
                // connectTo returns a null access point whenever it fails before an actual connect
                // attempt, for example when Wi-Fi is off, no criteria match, or the configuration
                // or portal type is rejected. All of these lead to a ban on the whole SSID.
                if (connectionStatus.second == null) {
                    // no access point was returned, so blacklist the whole ssid for this policy
                    // so that it is not used again next time around.
                    AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate "
                                   + "will do blacklistAccessPoint but accesspoint is null");

                    if (ssid != null) {                      
                        AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate  blacklisting the ssid " 
                                + ssid);
                        // "ALL" in the BSSID slot bans every access point with this SSID under
                        // this policy.
                        blacklistStore.banSsidFor(this.policyUri, ssid, "ALL", BlacklistReason.GENERIC);
                    }
                } else {
                    AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate "
                                   + "will do blacklistAccessPoint(DetailedStatus:"
                                   + connectionStatus.first 
                                   +" WifiAccessPoint: "+ connectionStatus.second +")");
                    // A failure tied to a specific access point gets a ban whose reason depends on
                    // the failure type.
                    blacklistAccessPoint(connectionStatus);
                }
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate ret FAILED E");
                ret = ActivationResult.FAILED;
            }

        } else { // validWifiEntries NULL or EMPTY
            AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::activate ret failed A");
            // No ban is added here, because there is no SSID to ban.
            ret = ActivationResult.FAILED;
        }
        
        return ret;
    }

    /* (non-Javadoc)
     * @see com.selvavik.offload.agent.activator.PolicyActivator#deactivate(boolean)
     */
    @Override
    public ActivationResult deactivate(boolean debugForceWifiRelease) {
        
        AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::deactivate");
        // Becomes OK if either forget call succeeds. It stays FAILED only when there was nothing
        // to forget or both calls failed.
        ActivationResult ret = ActivationResult.FAILED;
        
        // Removing by SSID OR BSSID
        if (connectedAccessPoint != null) {
            // Forgets the specific access point first, then the SSID as a whole, so both a
            // per-BSSID and a per-SSID configuration get removed.
            if (wifiConnector.forgetAccessPoint(this.connectedAccessPoint)) 
                ret = ActivationResult.OK;
        }
        if (ssid != null) {
            if (wifiConnector.forgetSsid(ssid))
                ret = ActivationResult.OK;
        }
        
        // Cleared so the next ALREADY_CONNECTED activation stores the newly returned access point.
        connectedAccessPoint = null;
        // Stops the checks but leaves valid as it was, so isConnected keeps reporting the last
        // probe result.
        stopConnectivityCheckTimer();
        
        // Wi-Fi is released only on request. Otherwise only the saved configurations are removed.
        if (debugForceWifiRelease) {
            wifiConnector.releaseWifi();
        }
        
        return ret;
    }
    
    /**
     * Add the bssid/ssid pairs to the ignore discovery list and update the all preferred access point
     * statuses.
     * @param connectionStatus The connection status containing the details about the access point similar
     * to the access points that we will be ignoring.
     */
    private void blacklistAccessPoint(Pair<ConnectionResult,ObservedAccessPoint> connectionStatus) {
        
        AgentLog.debug("ISMPPolicyActivatorTechnologyWifi:::blacklistAccessPoint");
        
        // A null access point adds nothing. activate handles that case with an SSID-wide ban.
        ObservedAccessPoint accessPoint = connectionStatus.second;
        
        if (accessPoint != null) {
            // Check to see if we have been asked to black list an access point using only the ssid
            // i.e. it's bssid is blank.  If we get in this situation then we will only blacklist this
            // ssid if there is not already a poison value for this ssid on the banned list.
            if (accessPoint.getBSSID() == null || accessPoint.getBSSID().isEmpty()) {
                
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi:::blacklistAccessPoint "
                               + "We have been asked to ban and access point using only the ssid [" 
                               + accessPoint.getSSID() + "]");
                
                // Only an existing POISON_BSSID entry for the same SSID prevents the new entry.
                // Ordinary BSSID bans for that SSID do not count.
                boolean alreadyHaveSsidPoisonValue = false;
                // Entries for other policy URIs are not consulted, so each policy gets its own
                // poison entry.
                List<BlacklistAccessPoint> bannedSsids = blacklistStore.getBannedSsids(this.policyUri);
                for (BlacklistAccessPoint bSsid : bannedSsids) {
                    String ssid = bSsid.getSsid();
                    // The access point's SSID is the receiver, so a banned entry with a null SSID
                    // simply does not match.
                    if (accessPoint.getSSID().equals(ssid)) {

                        // we now check for a POISON bssid.  And if we find one then we will leave
                        // this access point as we already have the SSID we want to use banned.
                        if ("POISON_BSSID".equals(bSsid.getBssid())) {
                        
                            alreadyHaveSsidPoisonValue = true;
                            break; // no point continuing to search
                        }
                    }
                }
                // The poison entry uses the literal POISON_BSSID in place of a BSSID. The code's
                // own comment says this forces SSID+BSSID connection mode.
                if (!alreadyHaveSsidPoisonValue) {
                    AgentLog.debug("ISMPPolicyActivatorTechnologyWifi:::blacklistAccessPoint "
                            + "Adding a poison value [ssid=" + accessPoint.getSSID()
                            + ", bssid=" + "POISON_BSSID" 
                            + "] to the blacklist to ensure that we switch to ssid+bssid connection mode.");

                    blacklistStore.banSsidFor(this.policyUri, accessPoint.getSSID(),
                                             "POISON_BSSID", BlacklistReason.POISON);
                } else {
                    AgentLog.warn("ISMPPolicyActivatorTechnologyWifi:::blacklistAccessPoint There is "
                                  + "already an access point with ssid [" + accessPoint.getSSID() 
                                  + "] on the banned list so we will not add a poison value. We "
                                  + "should already be in ssid+bssid connection mode but we seem not to be.");
                }                
            } else {
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi:::blacklistAccessPoint add ban C");
                // With a BSSID present, the ban is per SSID+BSSID and the reason comes from the
                // failure. For example, FAILED_L2_TIMEOUT is stored as a DHCP ban.
                switch (connectionStatus.first) {
                // Authentication failures are kept apart so they are recorded with their own
                // reason.
                case FAILED_AUTH:
                    blacklistStore.banSsidFor(this.policyUri, accessPoint.getSSID(), accessPoint.getBSSID(),
                                             BlacklistReason.AUTH);
                    break;
                case FAILED_L2_TIMEOUT:
                    blacklistStore.banSsidFor(this.policyUri, accessPoint.getSSID(), accessPoint.getBSSID(),
                                             BlacklistReason.DHCP);
                    break;
                // Reached from handleBssidModeNotSupported once the connected BSSID is already on
                // the list and the skip flag is spent.
                case FAILED_WRONG_BSSID:
                    blacklistStore.banSsidFor(this.policyUri, accessPoint.getSSID(), accessPoint.getBSSID(),
                                 BlacklistReason.BSSID_MODE);
                    break;                
                // Every other failure, including portal failures that come back through activate,
                // becomes a generic Wi-Fi connection ban.
                default:
                    blacklistStore.banSsidFor(this.policyUri, accessPoint.getSSID(), accessPoint.getBSSID(),
                            BlacklistReason.WIFI_CONN);
                }
            }
        }
    }
    
    /**
     * Connection procedure for the discovery information passed
     * @param accessPointList the access point entries.
     * @param debugForcePerBssid passed on when generating the wifi configuration
     * @return A Status returned directly to the policy activator 
     * and the successfully connected Bssid.
     */
    private Pair<ConnectionResult,ObservedAccessPoint> connectTo(
                                          List<AccessPoint> accessPointList,
                                          boolean debugForcePerBssid) {
        // Assigned on every branch inside the first matching discovery entry. It is only returned
        // from inside that block.
        Pair<ConnectionResult, ObservedAccessPoint> wifiConfigurationPushedResult;

        // Wi-Fi must be on before any configuration is pushed. Otherwise the attempt fails with no
        // access point, which makes activate ban the whole SSID.
        if (!wifiConnector.ensureWifiEnabled()) {
            AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::connectTo() "
	                           + "quitting because wifi is off");
            return Pair.create(ConnectionResult.FAILED, null);
        }
        
        // Entries are tried in store order, but only the first whose criteria report available is
        // used. Its result is returned even if it failed, and later entries are never tried.
        for (DiscoveryInformation discoveryInformation : blacklistStore.getDiscoveryEntries()) {          
            // Each discovery entry is given a fresh copy, so the caller's list is never handed to
            // checkCriteria or generateWifiConfiguration.
            List<AccessPoint> copyOfLIst = new ArrayList<AccessPoint>(accessPointList);
            // checkCriteria and generateWifiConfiguration both get this same copy, so whatever the
            // first leaves in it is what the second sees.
            CriteriaStatus tmpCheckCriteriaResult = discoveryInformation.checkCriteria(copyOfLIst);

            if (tmpCheckCriteriaResult.isAvailable()) {
                // if condition match;
                wifiConfigurationPushedResult = discoveryInformation.generateWifiConfiguration(
                                                                         copyOfLIst, 
                                                                         debugForcePerBssid);
                
                // A missing result and a non-OK result both collapse to FAILED with no access
                // point. The specific cause survives only in the log.
                if (wifiConfigurationPushedResult == null) {
                    AgentLog.error("ISMPPolicyActivatorTechnologyWifi::"
                                    + "connectTo(" + copyOfLIst 
                                    + ") generateWifiConfiguration failed");
                    wifiConfigurationPushedResult = Pair.create(ConnectionResult.FAILED,
                                                                null);
                } else if (wifiConfigurationPushedResult.first != ConnectionResult.OK) {
                    AgentLog.error("ISMPPolicyActivatorTechnologyWifi::"
                            + "connectTo(" + copyOfLIst 
                            + ") discoveryInformation.generateWifiConfiguration "
                            + "failed (return: " + wifiConfigurationPushedResult.first + ")");
                    // The access point is dropped here, so this failure turns into an SSID-wide
                    // ban in activate.
                    wifiConfigurationPushedResult = Pair.create(ConnectionResult.FAILED, null);
                } else { 
                    CaptivePortalType captivePortalType = discoveryInformation.getCaptivePortalTechnology();
                    // The portal type must be known before connecting. NONE, WISPR1 and WISPR2 are
                    // the values the code below handles.
                    if (captivePortalType == CaptivePortalType.UNKNOWN) {
                        AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::connectTo(...) failed"
                                + " to parse captive portal technology, got " + captivePortalType);
                        return (Pair.create(ConnectionResult.FAILED,
                                                     null));                        
                    }
                    // wifiConfigurationPushedResult.second contains the WifiAccessPoint 
                    ObservedAccessPoint wifiAccessPoint = wifiConfigurationPushedResult.second;
                    // ok let's do the connection.
                    RealTimeStats realTimeStats = RealTimeStats.getInstance();
                    // Statistics are optional. A missing instance only skips recording.
                    if (realTimeStats != null) { 
                        realTimeStats.setSsidValues(this.policyUri, 
                                                    wifiAccessPoint.getSSID(),
                                                    wifiAccessPoint.getBSSID(),
                                                    wifiAccessPoint.getAuthType(),
                                                    captivePortalType);
                    }
                    
                    AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::connectTo(...)"
                                   + " status of discoveryInformation."
                                   + "generateWifiConfiguration is OK "+wifiAccessPoint);
                    
                    // This status can be changed by the BSSID handling below. The snapshot is used
                    // only to learn the BSSID actually joined.
                    ConnectionResult wfconnectionStatus = wifiConnector.connect(wifiAccessPoint);
                    // This local snapshot hides the connectedAccessPoint field inside this block.
                    // Its null check polls up to 10 times, 30 ms apart, after the first check.
                    WifiInfoSnapshot connectedAccessPoint = confirmWifiConnection(10);
                    if (null != connectedAccessPoint) {
                        // Must happen before handleBssidModeNotSupported, which copies this BSSID
                        // into the access point.
                        wifiConnector.setConnectedBssid(connectedAccessPoint.getBssid());
                    }
                    
                    /** process the connection status for bssid mode not supported */
                    wfconnectionStatus = handleBssidModeNotSupported(wfconnectionStatus, wifiAccessPoint);
                    
                    // Called for every outcome. It records only failure results and ignores OK and
                    // the others.
                    reportFailure(wifiAccessPoint, wfconnectionStatus, captivePortalType, this.policyUri);
                    // Failures are returned with the access point, so activate adds a
                    // per-access-point ban.
                    if (wfconnectionStatus.isFailed()) {
                        AgentLog.error("ISMPPolicyActivatorTechnologyWifi::connectTo(...)"
                                       + " failed for "+wifiAccessPoint);
                        wifiConfigurationPushedResult = Pair.create(wfconnectionStatus,
                                                                     wifiAccessPoint);
                    } else { // connected
                        // A connected non-portal network is finished here. Portal networks still
                        // need a sign-in before the result is known.
                        if (captivePortalType == CaptivePortalType.NONE ) {
                            // NOT Captive Portal so we are connected
                            AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::connectTo"
                                           + " captivePortalType is "+captivePortalType);
                            wifiConfigurationPushedResult = Pair.create(wfconnectionStatus,
                                                                        wifiAccessPoint);
                        } else {
                            /* we are connected to a captive portal */
                            DataNode captivePortalInfos = discoveryInformation.getCaptivePortalInfos();
                            // The activation URL stays null when the entry has no portal data or
                            // no ActivationUrl child. The connectors then receive that null.
                            String activationUrl = null;
                            if (captivePortalInfos != null 
                                && (captivePortalInfos.getChild("ActivationUrl") != null)) {
                                activationUrl = (String) captivePortalInfos
                                                    .getChild("ActivationUrl").getValue();
                                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::"
                                               + "connectTo captiveInfo(ActivationUrl="
                                               + activationUrl+")");
                            } else {
                                AgentLog.error("ISMPPolicyActivatorTechnologyWifi::"
                                               + "connectTo captiveInfo(ActivationUrl) get failed");
                            }
                                
                            // When the agent holds credentials, they replace the server portal
                            // data below. When the flag allows, the server realm is first copied
                            // into them.
                            if (agent != null) {
                                // use agent object to check if it is allowed
                                // to set the realm from the server.
                                DataNode policyRealmNode = agent
                                                             .getCaptivePortalCredentials();
                                // The server realm is written into the agent's credential node
                                // only when both the credentials exist and the configuration flag
                                // is on.
                                if (policyRealmNode != null && 
                                        AgentConfig
                                          .getBoolean("captiveportal_use_realm_from_server")) {
                                    // An empty realm is stored when the server entry has no Realm
                                    // child, which overwrites any realm the agent node had.
                                    String serverRealm = "";
                                    DataNode serverRealmNode = captivePortalInfos.getChild("Realm");
                                    if (serverRealmNode != null)
                                        serverRealm = (String) serverRealmNode .getValue();
                                        
                                    DataNode realmNode = new DataNode();
                                    realmNode.setValue(serverRealm);
                                    // This writes into the node the agent returned, so the server
                                    // realm is also present the next time the agent supplies these
                                    // credentials.
                                    policyRealmNode.setChild("Realm", realmNode);
                                        
                                }
                                
                                // fall back to the server data when the agent has no credentials
                                if (policyRealmNode != null) {
                                    captivePortalInfos = policyRealmNode;
                                }
                                
                            }
                            
                            String realm = null;
                            // Realm, username and password all come from the same node: the
                            // agent's node when one was available, otherwise the server data.
                            // Missing children stay null.
                            DataNode realmNode = captivePortalInfos.getChild("Realm");
                            if (realmNode != null) {
                                realm = (String) realmNode.getValue();
                            }
                            
                            String username = null;
                            DataNode usernameNode = captivePortalInfos.getChild("Username");
                            if (usernameNode != null) {
                                username = (String) usernameNode.getValue();
                            }
                            
                            String password = null;
                            DataNode passwordNode = captivePortalInfos.getChild("Password");
                            if (passwordNode != null) {
                                password = (String) passwordNode.getValue();
                            }
                            
                            /* now we try to activate the captive portal */
                            Connector captivePortal = null;
                            // The portal type selects which login flow is built. Both connectors
                            // receive the same agent, credentials and URL.
                            switch (captivePortalType) {
                            case WISPR1:
                                captivePortal = new RoutedConnector(agent, realm, username, password,
                                                                    activationUrl);
                                break;
                            case WISPR2:
                                captivePortal = new ProfileConnector(agent, realm, username, password,
                                                                     activationUrl);
                                break;
                            // This branch is reached only for portal types other than NONE,
                            // UNKNOWN, WISPR1 and WISPR2. It returns without a connection result
                            // for the joined network.
                            default:
                                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::"
                                             + "connectTo(...) unknown captive portal technology, got "
                                             + captivePortalType);
                                return (Pair.create(ConnectionResult.FAILED, null));
                            }
                            
                            // The portal's own result becomes the final result, with the access
                            // point attached.
                            final ConnectionResult portalConnectionStatus = captivePortal.connect();
                            // Only a plain FAILED tears the link down. Other failure values from
                            // the portal keep Wi-Fi up but still come back to activate as
                            // failures.
                            if (portalConnectionStatus == ConnectionResult.FAILED) {
                                AgentLog.error("ISMPPolicyActivatorTechnologyWifi::"
                                             + "connectTo(...) failed to activate portal, "
                                             + "need to disconnect from the wifi");
                                wifiConnector.releaseWifi();
                                // The second element is the same access point that was just
                                // connected, so its configuration is removed before the failure is
                                // recorded.
                                wifiConnector.forgetAccessPoint(wifiConfigurationPushedResult.second);
                                if (realTimeStats != null) {                                
                                    realTimeStats.recordFailure(new WifiStatisticsEntry(
                                                      wifiConfigurationPushedResult.second.getSSID(),
                                                      wifiConfigurationPushedResult.second.getBSSID(),
                                                      OffloadEventType.WISPR_CONNECTION_ERROR_EVENT,
                                                      wifiAccessPoint.getAuthType(),
                                                      captivePortalType,
                                                      this.policyUri));
                                }
                            }
                            // activate then treats a failed portal like any other failed
                            // connection and bans this access point.
                            wifiConfigurationPushedResult = Pair.create(portalConnectionStatus, wifiAccessPoint);
                            
                        }
                    } // end else connection ok
                }//end else generate wifi config ok
                // Returns on the first matching entry whether it succeeded or failed.
                return wifiConfigurationPushedResult;
            }
        }
        // no wifi configuration pushed
        AgentLog.error("ISMPPolicyActivatorTechnologyWifi::connectTo("
                        + accessPointList + ") will return FAILED (end of function)");
        // No discovery entry matched the list, so no connection was attempted.
        return Pair.create(ConnectionResult.FAILED, null);
    }
    
    /**
     * Resets valid to true so a fresh connection is reported as connected until a probe fails.
     */
    private void startConnectivityCheckTimer() {
        // Start Connectivity Check
        
        AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::startConnectivityCheckTimer "
                      + "for uri: " + this.policyUri);

        // A non-null timer means checks are already scheduled, and the request is ignored.
        if (this.connectivityTimer == null) {
            this.valid = true;
            try {
                // The period is in seconds. For example "30" gives a first run after 30000 ms and
                // then a run every 30000 ms.
                int period = Integer.parseInt(
                        AgentConfig.getString("connectiviy_check_period"));
                
                this.connectivityTimer = new Timer();
                this.connectivityCheckTask = new ConnectivityCheckTask();
                // Timer.schedule with a period uses fixed delay, so a slow probe pushes back the
                // next run.
                this.connectivityTimer.schedule(this.connectivityCheckTask, period * 1000, period * 1000);
            }
            catch (NumberFormatException e) {
                
                // A missing or non-numeric period means no timer is created. valid then stays true
                // until another start succeeds.
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::startConnectivityCheckTimer "
                                + "NumberFormatException "+e);
            }
        }
    }
    
    /**
     * Safe to call when nothing is running, because each step checks for null.
     */
    public void stopConnectivityCheckTimer() {
        // Stop connectivity tasks
        
        AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::stopConnectivityCheckTimer "
                      + "for uri: " + this.policyUri);
        
        if (connectivityCheckTask != null) {
            
            // cancelProbe runs first so a probe already in progress stops and does not raise a
            // notification. TimerTask.cancel alone would not interrupt a run that is under way.
            this.connectivityCheckTask.cancelProbe();
            this.connectivityCheckTask.cancel();
        }
        if (connectivityTimer != null)
            this.connectivityTimer.cancel();
        
        // Nulling the timer lets the next startConnectivityCheckTimer create a new timer and task.
        connectivityTimer = null;
    }
    
    /* (non-Javadoc)
     * @see com.selvavik.offload.agent.activator.PolicyActivator#isConnected()
     */
    @Override
    public boolean isConnected() {
        
        // The last probe result, or true if no probe has failed since the checks started. Set from
        // the timer thread.
        return valid;
    }

    /* (non-Javadoc)
     * @see com.selvavik.offload.agent.activator.PolicyActivator#isAvailable()
     */
    @Override
    public boolean isAvailable() {

        // Checking availability also stops the connectivity checks, so any caller of this method
        // ends monitoring for this activator.
        stopConnectivityCheckTimer();
        
        return true;
    }

    /* (non-Javadoc)
     * @see com.selvavik.offload.agent.activator.PolicyActivator#supportsNetwork(com.selvavik.offload.agent.network.AccessPoint)
     */
    @Override
    public boolean supportsNetwork(AccessPoint accessPoint) {
        // Type 3 is the same value getType returns. Before the first activate sets an SSID, any
        // network of that type is accepted.
        return accessPoint.getType() == 3 &&
               (this.ssid == null || this.ssid.equals(accessPoint.getName()));
    }

    /* (non-Javadoc)
     * @see com.selvavik.offload.agent.activator.PolicyActivator#getType()
     */
    @Override
    public int getType() {
        
        return 3;
    }

    /* (non-Javadoc)
     * @see com.selvavik.offload.agent.activator.PolicyActivator#getName()
     */
    @Override
    public String getName() {
        
        // Null until activate has run with a non-empty list.
        return ssid;
    }
 
    @Override
    public String toString() {
        return "ISMPPolicyActivatorTechnologyWifi(policy: " + policyUri + " ssid: " + ssid + ")";
    }
    
    @Override
    public int hashCode() {
                
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. valid and
        // connectedAccessPoint are included, so the hash follows the connection state, which the
        // timer thread can change.
        result = prime * result + (valid ? 1231 : 1237);
        result = prime * result + ((ssid == null) ? 0 : ssid.hashCode());
        result = prime * result + ((policyUri == null) ? 0 : policyUri.hashCode());
        result = prime * result
                + ((connectedAccessPoint == null) ? 0 : connectedAccessPoint.hashCode());
        
        return result;
    }
 
    @Override
    public boolean equals(Object obj) {
                
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        
        WifiPolicyActivator other = (WifiPolicyActivator) obj;
        
        // Uses the same four fields as hashCode, so equal activators always have equal hashes.
        if (valid != other.valid) return false;
        
        if (ssid == null) {
            if (other.ssid != null) return false;
        } else if (!ssid.equals(other.ssid)) return false;
        
        if (policyUri == null) {
            if (other.policyUri != null) return false;
        } else if (!policyUri.equals(other.policyUri)) return false;
        
        if (connectedAccessPoint == null) {
            if (other.connectedAccessPoint != null) return false;
        } else if (!connectedAccessPoint.equals(other.connectedAccessPoint)) return false;
       
        return true;
    }

    /**
     * Maps each failure result to one statistics event and records nothing for other results.
     * FAILED and FAILED_NO_CONNECTION both record the same connection error event.
     */
    private void reportFailure(ObservedAccessPoint accessPoint, 
                               ConnectionResult wfconnectionStatus,
                               CaptivePortalType captivePortalType,
                               String uri) {
    	 
    	final RealTimeStats realTimeStats = RealTimeStats.getInstance();
    	// Without a statistics instance the failure is only logged.
    	if (realTimeStats == null) {
    		AgentLog.error("ISMPPolicyActivatorTechnologyWifi::reportFailure "
    				+ "Could not get an instance of RealTimeStats to report connection failure!");
    		return;
    	}
    	switch (wfconnectionStatus) {
    	
    	case FAILED_AUTH:
    		realTimeStats.recordFailure(new WifiStatisticsEntry(accessPoint.getSSID(),
    							 accessPoint.getBSSID(), 
    							 OffloadEventType.WIFI_AUTH_ERROR_EVENT,
							     accessPoint.getAuthType(),
							     captivePortalType,
							     uri));
    		break;
    	case FAILED_WRONG_BSSID:
    		realTimeStats.recordFailure(new WifiStatisticsEntry(accessPoint.getSSID(),
    							 accessPoint.getBSSID(), 
   								 OffloadEventType.CONNECTION_ERROR_BSSID_MODE,
							     accessPoint.getAuthType(),
							     captivePortalType,
							     uri));
    		break;
    	case FAILED:
    		realTimeStats.recordFailure(new WifiStatisticsEntry(accessPoint.getSSID(),
    							 accessPoint.getBSSID(), 
    							 OffloadEventType.WIFI_CONNECTION_ERROR_EVENT,
							     accessPoint.getAuthType(),
							     captivePortalType,
							     uri));
    		break;
    	case FAILED_NO_CONNECTION:
    		realTimeStats.recordFailure(new WifiStatisticsEntry(accessPoint.getSSID(),
    				accessPoint.getBSSID(),
    				OffloadEventType.WIFI_CONNECTION_ERROR_EVENT,
    				accessPoint.getAuthType(),
    				captivePortalType,
    				uri));
    		break;
    	}	
    }
    
    /**
     * This function will be called after calling the connect method. 
     * It will check if there is a bssid mode not supported for that access point.
     * If the connected access point is already blacklisted, its connection settings are cleared;
     * the first time this happens the access point is not blacklisted again.
     * 
     * @param connectionResult the result of the connection attempt
     * @param wifiAccessPoint the access point the connection was attempted to
     * @return the processed connection result
     */
    private ConnectionResult handleBssidModeNotSupported(ConnectionResult connectionResult,
            ObservedAccessPoint wifiAccessPoint) {
        
        /** process the connection status for bssid mode not supported */
        if (connectionResult == ConnectionResult.FAILED_WRONG_BSSID) {
            
            // Only FAILED_WRONG_BSSID is changed. Every other result passes through untouched.
            AgentLog.error("ISMPPolicyActivatorTechnologyWifi::handleLGBssidModeNotSupported "
                    + "Wrong BSSID status on " + wifiAccessPoint 
                    + " connectedBSSID is:"+ wifiConnector.getConnectedBssid());

            // The access point is changed in place, so the caller's object, and the ban or result
            // built from it, now carry the BSSID actually joined.
            wifiAccessPoint.setBssid(wifiConnector.getConnectedBssid());
            
            /** check to see if this is an access point that has already been blacklisted */
            AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::handleLGBssidModeNotSupported"
                    + " Check blacklist for " + wifiAccessPoint);
            
            // Built only for the lookup. Whether contains finds a match depends on how
            // BlacklistAccessPoint defines equality.
            BlacklistAccessPoint wifiAccessPointToCheck =
                    new BlacklistAccessPoint(policyUri,wifiAccessPoint.getName(),
                            wifiAccessPoint.getBSSID(), new Date(),
                            BlacklistReason.GENERIC);
            
            List<BlacklistAccessPoint> bannedSSIDs =
                    blacklistStore.getBannedSsids(policyUri);
            
            // A BSSID not on this policy's list is accepted, and the result becomes OK. A listed
            // one is dropped.
            if (bannedSSIDs.contains(wifiAccessPointToCheck)) {
                
                /** the access point is already blacklisted, we ensure that the connection
                 *  attempt to this access point is removed.
                 */
                AgentLog.error("ISMPPolicyActivatorTechnologyWifi::"
                        + "handleLGBssidModeNotSupported AP["
                        + wifiAccessPoint + "] point where I'm connected to is "
                        + "blacklisted InitialAP:"+wifiAccessPointToCheck);
                
                /** remove the initial access point */
                wifiConnector.forgetAccessPoint(wifiAccessPoint);
                
                // The link to the listed BSSID is dropped as well as its saved configuration.
                wifiConnector.releaseWifi();
                
                // The flag lives on the shared connector and is cleared here, so after the first
                // skip every later listed BSSID gets a BSSID_MODE ban until something else sets
                // the flag again.
                if (wifiConnector.skipBssidModeBlacklist) {
                    
                    /** skip the blacklist only on the first occurrence */
                    wifiConnector.skipBssidModeBlacklist = false;
                    AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::"
                            + "handleLGBssidModeNotSupported"
                            + " Skip blacklist for first time on bssidmodenotsupported");
                }
                else {
                    
                    AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::handleLGBssidModeNotSupported"
                            + " Will blacklist AP(DetailedStatus:"
                            + ConnectionResult.FAILED_WRONG_BSSID 
                            + " WifiAccessPoint: "+ wifiAccessPoint +")");
                            
                    blacklistAccessPoint(Pair.create(ConnectionResult.FAILED_WRONG_BSSID, wifiAccessPoint));
                }
                
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::"
                        + "handleLGBssidModeNotSupported return FAILED_WRONG_BSSID");
                
                // The caller reports this result as a failure and returns it with the updated
                // access point.
                connectionResult = ConnectionResult.FAILED_WRONG_BSSID;
            }
            else {
                
                /** the connection status is OK */
                AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::"
                        + "handleLGBssidModeNotSupported return OK");

                // Accepts the connection to whatever BSSID was joined, so connectTo continues as
                // if connected.
                connectionResult = ConnectionResult.OK;
            }
        }
        return connectionResult;
    }

    /**
     * This function blocks until the wifi connection status reports "connected"
     * or a timeout occours.
     * @param retry cycles
     * @return the wifi snapshot if success and null otherwise
     */
    private WifiInfoSnapshot confirmWifiConnection(int retry) {
        
        AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::confirmWifiConnection() "
                + "start retry="+retry);
        
        // One check happens before any sleep, so a link that is already up returns without
        // waiting.
        WifiInfoSnapshot ret = wifiConnector.getConnectedWifiInfo();
        
        int i = 0;
        // With retry 10 there are at most 11 checks and about 300 ms of sleeping. The loop stops
        // at the first non-null snapshot.
        for (i = 0; (null == ret && i < retry); i++) {
            
            AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::confirmWifiConnection() "
                    + "interface state " + wifiConnector.getNetworkState()
                    + " but getConnectedAccessPoint() is still null");
            
            try {
                // An interrupt only cuts this one sleep short. Polling continues and the interrupt
                // is not passed on.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // ignore
            }
            ret = wifiConnector.getConnectedWifiInfo();
        }
        
        // Null means the link never reported connected within the retries. connectTo then leaves
        // the connector's connected BSSID as it was.
        if (null == ret) {
            AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::confirmWifiConnection()"
                    + " timeout on WifiConnector.getConnectedAccessPoint() after "+retry);
            ret = null;
        } else {
            AgentLog.debug("ISMPPolicyActivatorTechnologyWifi::confirmWifiConnection()"
                    + " ok for "+ret);
        }
        return ret;
    }

}

/*
 * RulesEvaluator reads ANDSF policy nodes from a tree store and decides which ISRP non-seamless
 * offload flow and which ISMP policy should be active, then schedules its own next run with a
 * timer. Each evaluate() call does the same steps in order. It reloads the nodes of the active
 * policies and checks whether the user forgot the active access point. It then runs the
 * deactivation checks. After that it either stops early (airplane mode, favourite network) or
 * tries favourite access points, then ISRP, then ISMP. The start and end times the policies report
 * are folded into one earliest date, which sets the next timer. The active policies, the two ban
 * lists, the per-SSID failure counts and the timer are state shared across calls.
 */
package com.selvavik.offload.agent;

import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.andsf.policy.HandleResult;
import com.selvavik.andsf.policy.TreeStore;
import com.selvavik.util.AgentLog;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;
import com.selvavik.offload.agent.blacklist.BanKey;
import com.selvavik.offload.agent.blacklist.Blacklist;
import com.selvavik.offload.agent.blacklist.BlacklistAccessPoint;
import com.selvavik.offload.agent.blacklist.BlacklistEntry;
import com.selvavik.offload.agent.blacklist.BlacklistReason;
import com.selvavik.offload.agent.device.Device;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.network.MobileAccessPoint;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.agent.policy.CriteriaStatus;
import com.selvavik.offload.agent.policy.DiscoveryInformation;
import com.selvavik.offload.agent.policy.ISRPNonSeamlessOffload;
import com.selvavik.offload.agent.policy.IsmpPolicy;
import com.selvavik.offload.agent.policy.Policy;
import com.selvavik.offload.agent.policy.Policy.ActivationResult;
import com.selvavik.offload.agent.policy.Policy.ConnectionResult;
import com.selvavik.offload.agent.activator.PolicyActivator;
import com.selvavik.offload.agent.statistics.OffloadEventType;
import com.selvavik.offload.agent.statistics.RealTimeStats;
import com.selvavik.offload.agent.task.RuleEvaluationTask;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.offload.agent.routing.ThresholdCounter;
import com.selvavik.offload.api.Offload;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages a set of ANDSF policies - evaluates
 * them to find the best policy to activate or
 * deactivate at any one time.
 */
public class RulesEvaluator {

  /**
   * Every collaborator is assigned before refreshPolicies runs, because it uses managementClient,
   * offloadService, wifiConnector and wifiScanner. activePolicy is still null at that point, so
   * the first load cannot deactivate anything. The failure tracker is built with 3. Its per-SSID
   * counts rise by one on each failed favourite-AP connection.
   */
  public RulesEvaluator(TreeStore managementClient, OffloadAgent offloadService, WifiConnector pWifiConnector, WifiObserver pWifiObserver) {
    super();

    this.managementClient = managementClient;
    this.isrpPolicy = null;
    this.activePolicy = null;
    this.evaluationTimer = null;
    this.nextEvaluationTime = null;
    this.policyActivationEnabled = true;

    this.ismpBanList = new Blacklist();
    this.ssidBanList = new Blacklist();

    this.failureTracker = new ThresholdCounter(3);
    this.offloadService = offloadService;
    this.wifiConnector = pWifiConnector;
    this.wifiScanner = pWifiObserver;

    // Policies are loaded from managementClient through fetchNodeValue, while discovery
    // information is read through offloadService.getAndsfApi(). The two reads can therefore hit
    // different stores.
    this.refreshPolicies(offloadService.getDeviceInfo());
    this.loadDiscoveryInformation();
  }

  /**
   * A fresh empty list is created first, so a failed GET or an empty subtree leaves no discovery
   * entries rather than stale ones from an earlier load. Each child becomes one
   * DiscoveryInformation whose URI is the parent path plus "/" plus its key: key "1" gives
   * "./ANDSF/DiscoveryInformation/1".
   */
  private void loadDiscoveryInformation() {
    this.discoveryEntries = new ArrayList<DiscoveryInformation>();
    List<Item> items = new ArrayList<Item>();
    items.add(new Item("./ANDSF/DiscoveryInformation", Item.Format.NODE, null));
    final Command command = new Command(Command.CommandType.GET, 4, "", items);
    final HandleResult result = offloadService.getAndsfApi().execute(command);
    if (!result.isSuccess()) {
      AgentLog.error("RuleEvaluator() get command failed, Result Reason : " + result.getError());
    } else {
      // Extract DiscoveryInformation object
      final DataNode discoveryInformation = result.getData().get("./ANDSF/DiscoveryInformation");
      Map<String, DataNode> discoveryEntriesNodes = discoveryInformation.getChildren();
      if (null == discoveryEntriesNodes) {
        AgentLog.error("RuleEvaluator() no DiscoveryInformation impl (null)");
      } else if (discoveryEntriesNodes.size() == 0) {
        AgentLog.error("RuleEvaluator() no DiscoveryInformation impl (size 0)");
      } else {
        // Iterate through the discovery entries
        Iterator<Map.Entry<String, DataNode>> iter = discoveryEntriesNodes.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry objectOfInterest = (Map.Entry) iter.next();
          final DataNode entryNode = (DataNode) objectOfInterest.getValue();
          DiscoveryInformation entryInfo = new DiscoveryInformation(entryNode);
          entryInfo.setUri("./ANDSF/DiscoveryInformation" + "/" + (String) objectOfInterest.getKey());
          this.discoveryEntries.add(entryInfo);
        }
      }
    }
  }


  public IsmpPolicy getActivePolicy() {
    return activePolicy;
  }

  public ThresholdCounter getFailureTracker() {
    return failureTracker;
  }

  /**
   * Returns null when no management client is set or the GET fails. Callers read that null as
   * "node absent": evaluateDeactivation deactivates a policy whose URI no longer yields a node.
   */
  private DataNode fetchNodeValue(String uri) {
    DataNode node = null;
    if (managementClient != null) {
      List<Item> items = new ArrayList<Item>();
      items.add(new Item(uri, Item.Format.NODE, null));
      final Command command = new Command(Command.CommandType.GET, 4, "", items);
      final HandleResult result = managementClient.execute(command);
      if (result.isSuccess()) {
        node = result.getData().get(uri);
      }
    }
    return node;
  }

  /**
   * Returns true when the device stays on a favourite network, when it connects to a favourite
   * access point, or when device info exists and both policy kinds were evaluated. It returns
   * false in airplane mode, after a failed favourite connection, or without device info. The
   * deactivation checks run before any of these branches, so they also run in airplane mode.
   */
  public synchronized boolean evaluate() {



    boolean rtn = false;
    AgentLog.debug("RulesEvaluator::evaluate Evaluating offload rules.");

    // Nodes are reloaded first so the deactivation and forget checks below see the latest tree
    // values on the existing policy objects.
    this.refreshActivePolicy();

    this.checkManualAccessPointForget();

    // The deactivation date seeds the running minimum that ISRP and then ISMP lower further. The
    // final value drives scheduleNextEvaluation.
    Date earliestActivationOpportunity = evaluateDeactivation();

    if(offloadService != null && Device.isAirplaneModeOn(offloadService.getContext()))
    {
      AgentLog.debug("RulesEvaluator::evaluate Airplane mode detected, do not activate policy");
    } else if (this.wifiConnector.isConnectedToFavouriteNetwork()) {
      AgentLog.debug("RulesEvaluator::evaluate do not evaluate rules because connected to private AP");
      // Only the ISMP policy is dropped here, with false passed as the manual-forget flag. Any
      // ISRP flow stays recorded, and no next evaluation is scheduled on this path.
      this.deactivatePolicy(false);
      rtn = true;
    } else {
      // lets see if there is a private network to connect to - if there is, then we have
      // to connect to it (ahead of any integration offload).
      final ConnectionResult connectionResult = this.connectToFavouriteAccessPoint();
      // No timer is scheduled on this path. A later evaluation must be triggered from elsewhere.
      if (connectionResult.isFailed()) {
        AgentLog.debug("RulesEvaluator::evaluate failed to connect to private AP, do nothing (and do not check ANDSF policies)");

      } else if (connectionResult.isConnected()) {
        AgentLog.debug("RulesEvaluator::evaluate Sucessfully connected to private access point.");
        rtn = true;
      } else {
        // proceed with checking for policies to activate
        final Date now = new Date();
        AgentLog.debug("RulesEvaluator::evaluate");
        Device device = this.offloadService.getDeviceInfo();
        if (device != null) {
          // Expired bans are pruned before evaluateIsrp asks ismpBanList.contains, so a ban past
          // its end no longer blocks a flow.
          this.ismpBanList.removeExpired();
          this.ssidBanList.removeExpired();

          // ISRP
          earliestActivationOpportunity = this.evaluateIsrp(now, earliestActivationOpportunity, device);
          // ISMP
          Date nextPolicyEvaluationTime = this.evaluateIsmp(now, earliestActivationOpportunity, device);

          // A null date leaves any existing timer as it is.
          scheduleNextEvaluation(nextPolicyEvaluationTime);
          // Only OFFLOADING is set here. Nothing in this method sets any other status when no
          // policy is active.
          if ((this.activePolicy != null) || (this.isrpPolicy != null)) {
            this.offloadService.setStatus(Offload.Status.OFFLOADING);

          }
          rtn = true;
        } else {
          AgentLog.error("RulesEvaluator::evaluate no PLMN");
        }
      }
    }
    return rtn;
  }

  /**
   * A new timer replaces the old one only when the target second differs. 12:00:05.200 and
   * 12:00:05.900 both truncate to the same second, so the second call keeps the existing timer.
   * The old timer is cancelled and purged before replacement. The task does not evaluate itself;
   * it asks RuleEvaluationTask to schedule an evaluation.
   */
  private void scheduleNextEvaluation(final Date nextPolicyEvaluationTime) {
    if (nextPolicyEvaluationTime != null) {
      AgentLog.debug("RulesEvaluator::setupNextEvaluationTimer next trigger will at " + nextPolicyEvaluationTime);
      if ((this.nextEvaluationTime == null) ||
        ((this.nextEvaluationTime != null) && (((int) (nextPolicyEvaluationTime.getTime() / 1000)) != (((int) (this.nextEvaluationTime.getTime() / 1000))))) // compares whole seconds only (milliseconds are dropped)
      ) {
        if (this.evaluationTimer != null) {
          this.evaluationTimer.cancel();
          this.evaluationTimer.purge();
        }
        this.nextEvaluationTime = nextPolicyEvaluationTime;
        this.evaluationTimer = new Timer();
        this.evaluationTimer.schedule(new TimerTask() {
          public void run() {
            RuleEvaluationTask.scheduleEvaluation();
          }
        }, this.nextEvaluationTime);
      }
    }
  }

  /**
   * Builds the new list and then swaps it in whole. A policy is kept only if it has a PLMN child
   * that device.matchesPlmn accepts. Policies without a PLMN child are dropped silently. The
   * extension node is paired by the same child key under the PolicyExt subtree, and the URI is the
   * base plus the key: key "P1" gives "./ANDSF/Policy/P1".
   */
  private void refreshPolicies(Device device) {
    // This method places valid ISMP policies in this.ismpPolicies
    ArrayList<IsmpPolicy> temp = new ArrayList<IsmpPolicy>();
    String uriBase = new String("./ANDSF/Policy/");
    final DataNode policyRootNode = this.fetchNodeValue(uriBase);
    final DataNode offloadExtensionRootNode = this.fetchNodeValue("./ANDSF/Ext/Selvavik/PolicyExt/");
    if (policyRootNode != null) {
      Map<String, DataNode> policyNodes = policyRootNode.getChildren();
      Map<String, DataNode> offloadExtensionNodes = null;
      if (offloadExtensionRootNode != null) {
        offloadExtensionNodes = offloadExtensionRootNode.getChildren();
      }
      for (Map.Entry<String, DataNode> listElement : policyNodes.entrySet()) {
        DataNode offloadExtensionNode = null;
        if (offloadExtensionNodes != null) {
          offloadExtensionNode = offloadExtensionNodes.get(listElement.getKey()); // may be null
        }

        DataNode policyNode = listElement.getValue();
        IsmpPolicy policy = new IsmpPolicy(policyNode, offloadExtensionNode, this, this.offloadService, this.wifiConnector, this.wifiScanner);
        policy.setUri(uriBase + listElement.getKey());
        // Filter out policies that are for different PLMNs
        DataNode plmnNode = policyNode.getChild("PLMN");
        if (plmnNode != null) {
          String plmnString = (String) plmnNode.getValue();
          if (!device.matchesPlmn(plmnString)) {
            // log and ignore
            AgentLog.debug("RulesEvaluator::initIsmpPolicyList, reject ISMP policy uri:" + policy.getUri() + " because of wrong PLMN (policy: " + plmnString + " )");
          } else {
            temp.add(policy);
          }
        }
      }
    }


    // The active policy is matched to its reloaded object by URI. The old activator moves onto
    // that object so the activation state carries over. If the URI has gone, the policy is
    // deactivated with the manual-forget flag set.
    this.ismpPolicies = temp;
    if (this.activePolicy != null) {
      boolean match = false;
      for (IsmpPolicy newPolicy : this.ismpPolicies) {
        if (newPolicy.getUri().equals(this.activePolicy.getUri())) {
          match = true;
          newPolicy.setActivator(this.activePolicy.getActivator()); //latest IsmpPolicy instance has old internal activate-status -> transfer this system-status
          this.activePolicy = newPolicy;
          break;
        }
      }
      if (!match) {
        this.deactivatePolicy(true);
      }
    }
  }

  /**
   * A policy is chosen when it is available, has a strictly lower priority number than the current
   * candidate, and has a number no higher than the active policy's. With an active priority of 2,
   * candidates of 3 are skipped, 2 is accepted and 1 replaces it. Ties keep the first one in map
   * order. The earliest date is still returned when nothing is activated.
   */
  private Date evaluateIsmp(Date now, Date earliestActivationOpportunity, Device device) {
    IsmpPolicy policyToActivate = null;
    List<AccessPoint> accessPoints = null;
    CriteriaStatus activationAvailableStatus = null;

    boolean activateOnPerBSS = false;
    int numValidPolicies = 0;
    for (IsmpPolicy policy : ismpPolicies) {

      AgentLog.debug("RulesEvaluator::evaluateISMP Evaluating dn: " + policy.getUri());

      // Reattach activators to new policy objects from the policy currently active in case it has changed
      if (isActivePolicy(policy)) {
        policy.setActivator(this.activePolicy.getActivator());
      } else {
        policy.setActivator(null);
      }

      // the access points are observed anew for each policy
      final List<AccessPoint> observedAccessPoints = this.getObservedAccessPoints();
      activationAvailableStatus = policy.checkActivateCriteria(observedAccessPoints);

      // keep the earliest date
      earliestActivationOpportunity = this.earliestDate(now, earliestActivationOpportunity, activationAvailableStatus.getNextEvaluation());

      if (activationAvailableStatus.isAvailable()) {
        numValidPolicies++;
        AgentLog.debug("RulesEvaluator::evaluateISMP ISMPPolicy dn: " + policy.getUri() + " is valid and not banned, with priority: " + policy.getRulePriority());
        if (((policyToActivate == null) || (policy.getRulePriority() < policyToActivate.getRulePriority())) &&
          ((this.activePolicy == null) || (policy.getRulePriority() <= this.activePolicy.getRulePriority()))) {
          {
            policyToActivate = policy;
            activateOnPerBSS = activationAvailableStatus.isPerBssid();
            accessPoints = observedAccessPoints;
          }
        }
      } else {
        AgentLog.debug("RulesEvaluator::evaluateISMP Policy dn: " + policy.getUri() + " is NOT valid or is banned");
      }
    }

    if (policyToActivate != null) {
      AgentLog.debug("RulesEvaluator::evaluateISMP policyToActivate " + policyToActivate.getUri());
    } else {
      AgentLog.debug("RulesEvaluator::evaluateISMP No policyToActivate at the moment");
    }
    // While wifi is connecting nothing is activated, not even the chosen policy. The caller still
    // gets the date, so the timer is set and a later run retries.
    if (this.wifiConnector.getNetworkState() == NetworkInfo.State.CONNECTING) {
      AgentLog.debug("RulesEvaluator::evaluateISMP, do not try to activate or connect because the wifi is connecting");
    } else if (policyToActivate != null) {
      AgentLog.debug("RulesEvaluator::evaluateISMP Activating " + policyToActivate.getUri());
      this.activateIsmp(now, numValidPolicies, policyToActivate, accessPoints, activateOnPerBSS);
    } else {
      AgentLog.debug("RulesEvaluator::evaluateISMP No ISMP rule to activate");
    }
    return earliestActivationOpportunity;
  }

  /**
   * If activation is disabled the result stays OK, so the policy is recorded as active without
   * activate being called. An already active policy takes the new node and is activated again on
   * the same object. Otherwise the stop reason is recorded and the old policy deactivated first.
   * Only OK records policyToActivate as active.
   */
  private void activateIsmp(final Date now, final int numValidPolicies, IsmpPolicy policyToActivate, List<AccessPoint> accessPoints, boolean activateOnPerBSS) {
    ActivationResult activationResult = ActivationResult.OK;
    if (this.policyActivationEnabled) {
      if (this.isActivePolicy(policyToActivate)) {
        AgentLog.debug("RulesEvaluator::activateIsmp: the policy " + policyToActivate.getUri() + " is already active");
        // update policy to the latest in case it has been dynamically changed
        this.activePolicy.setNode(policyToActivate.getNode());
        policyToActivate = this.activePolicy;
      } else {
        RealTimeStats.getInstance().setStopEventReason(OffloadEventType.OFFLOAD_STOP_EVENT_ANDSF_INITIATED);// andsf initiated stop session from the case we choose a new policy
        this.deactivatePolicy(true);
      }
      activationResult = policyToActivate.activate(accessPoints, activateOnPerBSS);
      if (activationResult == ActivationResult.FAILED) {
        this.activePolicy = null;
      } else if (activationResult == ActivationResult.SILENT_FAILURE) {
        AgentLog.debug("RulesEvaluator::activateIsmp: failed to activate policy (uri: " + policyToActivate.getUri() + ") but it is a silent failure so do not blacklist the policy");
        this.activePolicy = null;
      }
    }

    if (activationResult == ActivationResult.OK) {
      this.activePolicy = policyToActivate;
    }
  }

  /**
   * Looks up ismpBanList by the policy URI and returns the entry's end of life, or null when the
   * policy is not banned.
   */
  public Date getBanExpiry(IsmpPolicy policy) {
    Date rtn = null;
    BlacklistEntry banEntry = this.ismpBanList.find(new BanKey(policy.getUri()));
    if (banEntry != null) {
      rtn = banEntry.getEndOfLife();
    }
    return rtn;
  }

  /**
   * Identity is by URI string, not by object, because refreshPolicies creates new IsmpPolicy
   * objects for the same tree nodes.
   */
  public boolean isActivePolicy(IsmpPolicy policy) {
    return (policy != null) && (this.activePolicy != null) && (this.activePolicy.getUri().equals(policy.getUri()));
  }

  /**
   * Scan results are tried in list order. A favourite SSID whose failure count reached the
   * threshold is skipped. Before each attempt the active ISMP policy is deactivated, even if the
   * connection then fails. The first success refreshes status and returns CONNECTED. Each failure
   * shows a notification, adds 1 to that SSID's count and sets FAILED, which stays unless a later
   * favourite connects. With no scan list or no favourites the result is OK.
   */
  private ConnectionResult connectToFavouriteAccessPoint() {
    ConnectionResult connectionResult;
    if ((this.wifiConnector == null) || (this.wifiConnector.isConnectedToFavouriteNetwork() == false)) {
      List<ObservedAccessPoint> accessPoints = this.wifiScanner.getObservedAccessPoints();

      if (accessPoints != null) {

        connectionResult = ConnectionResult.OK;

        for (ObservedAccessPoint networkScanResult : accessPoints) {

          if (this.wifiConnector.isFavouriteSsid(networkScanResult.getSSID())) {
            // Counts are keyed by the SSID passed through StringUtils.unquote, the same form used
            // when the count is raised below, so the check and the increment agree.
            if (this.failureTracker.reachedThreshold(StringUtils.unquote(networkScanResult.getSSID()))) {
              AgentLog.debug("RulesEvaluator::connectToTaggedAccessPoint : found favourite AP: [" + networkScanResult.getSSID() + "] but over failure limit, will not try it");
            }else {

              AgentLog.debug("RulesEvaluator::connectToTaggedAccessPoint : found favourite AP: [" + networkScanResult.getSSID() + "] Selecting this for connection");

              AgentLog.debug("RulesEvaluator::connectToTaggedAccessPoint : Deactivate the Current Active Policy, if present");
              this.deactivatePolicy(true);

              final ConnectionResult innerConnectionResult = this.wifiConnector.connectTo(networkScanResult, true);
              AgentLog.debug("RulesEvaluator::connectToTaggedAccessPoint connectTo returned:" + innerConnectionResult);
              if (innerConnectionResult.isConnected()) {
                this.offloadService.refreshStatus();
                connectionResult = ConnectionResult.CONNECTED;
                return connectionResult;
              }else {
                // keep trying the other favourite access points
                offloadService.showPrivateApNotification(networkScanResult.getSSID());
                connectionResult = ConnectionResult.FAILED;
                this.failureTracker.addCount(StringUtils.unquote(networkScanResult.getSSID()), 1);
              }
            }
          }
        }
        AgentLog.debug("RulesEvaluator::connectToTaggedAccessPoint : No favourite APs found in range");
      } else {
        AgentLog.debug("RulesEvaluator::connectToTaggedAccessPoint : no scanned access points");
        connectionResult = ConnectionResult.OK;
      }
    } else {
      connectionResult = ConnectionResult.ALREADY_CONNECTED;
    }
    return connectionResult;
  }

  /**
   * Walks ISRP/<entry>/ForNonSeamlessOffload/<flow>, giving URIs like
   * "./ANDSF/ISRP/1/ForNonSeamlessOffload/2". Entries without a PLMN or with a wrong one are
   * skipped. Every flow's date goes into the earliest date, whether or not it is available.
   * Available flows not in ismpBanList compete by lowest priority number; ties keep the first.
   * numValidPolicies also counts banned flows.
   */
  private Date evaluateIsrp(Date now, Date earliestActivationOpportunity, Device device) {
    ISRPNonSeamlessOffload policyToActivate = null;

    int numValidPolicies = 0;
    DataNode isrpNode = this.fetchNodeValue("./ANDSF/ISRP");
    if (isrpNode != null) {
      Map<String, DataNode> isrpChildren = isrpNode.getChildren();
      Iterator<Map.Entry<String, DataNode>> it = isrpChildren.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<String, DataNode> listElement = it.next();
        DataNode isrp = listElement.getValue();
        DataNode plmn = isrp.getChild("PLMN");
        if (plmn != null) {
          String policyPlmn = (String) plmn.getValue();
          if (!device.matchesPlmn(policyPlmn)) {
            AgentLog.debug("RulesEvaluator::evaluateISRP wrong PLMN for ISRP policy (policy: " + policyPlmn + " )");
            // ignore the policy

          } else {

            DataNode nonSeamless = isrp.getChild("ForNonSeamlessOffload");
            if (nonSeamless != null) {
              String uriBase = new String("./ANDSF/ISRP/" + listElement.getKey() + "/ForNonSeamlessOffload/");
              Map<String, DataNode> nonSeamlessChildren = nonSeamless.getChildren();
              Iterator<Map.Entry<String, DataNode>> innerIt = nonSeamlessChildren.entrySet().iterator();
              while (innerIt.hasNext()) {
                Map.Entry<String, DataNode> nonSeamlessListElement = innerIt.next();
                ISRPNonSeamlessOffload policy = new ISRPNonSeamlessOffload(nonSeamlessListElement.getValue());
                policy.setUri(uriBase + nonSeamlessListElement.getKey());
                earliestActivationOpportunity = this.earliestTime(now, earliestActivationOpportunity, policy);
                CriteriaStatus status = policy.checkRoutingCriteria(null);
                if (status.isAvailable()) {
                  numValidPolicies++;
                  BanKey banKey = new BanKey(policy.getUri());
                  if (this.ismpBanList.contains(banKey) == false) {
                    if ((policyToActivate == null) || (policy.getRulePriority() < policyToActivate.getRulePriority())) {
                      {
                        policyToActivate = policy;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    if (policyToActivate != null) {
      ActivationResult activationResult = ActivationResult.OK;
      if (this.policyActivationEnabled) {
        activationResult = policyToActivate.activate(null, false);
        // A ban is placed only when more than one flow was available, so the next round can choose
        // another. With a period of 3600 the ban ends at now + 3,600,000 ms. Another evaluation is
        // requested even when the configured period cannot be parsed and no ban is placed.
        if ((activationResult == ActivationResult.FAILED) && (numValidPolicies > 1)) { // don't need to retry for ban if we only had one interface to try
          try {
            int secondsToBan = Integer.parseInt(AgentConfig.getString("blacklist_policy_period"));
            Date endOfLife = new Date(now.getTime() + secondsToBan * 1000);
            AgentLog.error("Failed to activate ISRP policiy " + policyToActivate.getUri() + ", ban it until " + endOfLife + " (or the next synchronization)");
            this.ismpBanList.add(new BanKey(policyToActivate.getUri(), endOfLife));
          } catch (NumberFormatException nfe) {
            // no valid ban period configured, so no ban is placed
          }
          RuleEvaluationTask.scheduleEvaluation();
        } else if (activationResult == ActivationResult.SILENT_FAILURE) {
          AgentLog.debug("RulesEvaluator::evaluateISRP failed to activate policy (uri: " + policyToActivate.getUri() + ") but it is a silent failure so do not blacklist the policy");
        }
      }

      // With activation disabled the result stays OK and the flow is recorded. A FAILED or
      // SILENT_FAILURE result leaves isrpPolicy unchanged.
      if (activationResult == ActivationResult.OK) {
        this.isrpPolicy = policyToActivate;
      }
    }
    return earliestActivationOpportunity;
  }

  /**
   * Folds the policy's own date into the running minimum by the rules of earliestDate.
   */
  private Date earliestTime(Date now, Date earliestActivationOpportunity, Policy policy) {
    return this.earliestDate(now, earliestActivationOpportunity, policy.getDate());
  }

  /**
   * With no current minimum, a candidate is taken only if it lies after now. Once a minimum
   * exists, any earlier candidate replaces it, even a past one. With now at 10:00 and no minimum,
   * 09:59 is ignored and 10:05 is taken. A later 10:02 then replaces 10:05.
   */
  private Date earliestDate(Date now, Date earliestActivationOpportunity, Date candidate) {
    Date rtn = earliestActivationOpportunity;
    if (candidate != null) {
      if (rtn != null) {
        if (rtn.after(candidate)) {
          rtn = candidate;
        }
      } else if (candidate.after(now)) {
        rtn = candidate;
      }
    }
    return rtn;
  }

  /**
   * Drops the pending evaluation timer and its time, so the next evaluation schedules afresh.
   */
  public synchronized void resetEvaluation() {
    if (this.evaluationTimer != null) {
      this.evaluationTimer.cancel();
      this.evaluationTimer = null;
    }
    // Clearing the stored time makes the next scheduleNextEvaluation create a timer even for the
    // same second it held before.
    this.nextEvaluationTime = null;
  }

  /**
   * Runs the full deactivation check, which can deactivate and ban, before setting the timer from
   * its date. Unlike evaluate, it is not synchronized.
   */
  public void reschedule() {
    this.scheduleNextEvaluation(this.evaluateDeactivation());
  }



  /**
   * A null URI counts as present. An ISRP flow is dropped when its node has gone or its inverted
   * criteria report available. For ISMP the status defaults to CriteriaStatus(true), so a vanished
   * policy is deactivated without a criteria check. The returned date is the earlier of the ISRP
   * and ISMP next-evaluation dates, ignoring nulls.
   */
  private Date evaluateDeactivation() {
    Date earliestDeactivationOpportunity = null;
    CriteriaStatus deactivateCriteriaStatus = null;
    // check ISRP first
    if (this.isrpPolicy != null) {
      String uri = isrpPolicy.getUri();

      boolean isrpStillPresent = false;
      if ((uri == null) || (fetchNodeValue(uri) != null)) {
        isrpStillPresent = true;
        deactivateCriteriaStatus = this.isrpPolicy.checkInverted(null);
      }

      if (!isrpStillPresent || ((deactivateCriteriaStatus != null) && deactivateCriteriaStatus.isAvailable())) {
        if (this.policyActivationEnabled) {
          this.isrpPolicy.deactivate();
        }
        this.isrpPolicy = null;
      }
    }

    // The ISRP date is taken even when the flow was just deactivated above.
    if (deactivateCriteriaStatus != null) {
      earliestDeactivationOpportunity = deactivateCriteriaStatus.getNextEvaluation();
    }
    // check ISMP
    if (this.activePolicy != null) {
      String uri = this.activePolicy.getUri();
      List<AccessPoint> accessPoints = this.getObservedAccessPoints();
      boolean shouldDeactivate = true;
      deactivateCriteriaStatus = new CriteriaStatus(true);

      if ((uri == null) || (fetchNodeValue(uri) != null)) {//present
        deactivateCriteriaStatus = this.activePolicy.checkDeactivateCriteria(accessPoints);
        shouldDeactivate = deactivateCriteriaStatus.isAvailable();
      }

      if (shouldDeactivate) {
        if (this.policyActivationEnabled) {
          // The criteria's stop reason is recorded first. The CONNECTIVITY branch below overrides
          // it with its own event type.
          RealTimeStats.getInstance().setStopEventReason(deactivateCriteriaStatus.getStopReason());
          AgentLog.debug("RuleEvaluator::evaluateDeactivationImpl Checking if should ban current ssid due to low qoe: criteriaStatus=" + deactivateCriteriaStatus.toString());
          // isBlacklisted() returning true signals that the access point itself should be banned. The
          // reason is QoE when connected, otherwise connectivity.
          if (deactivateCriteriaStatus.isBlacklisted() == true) {
            AgentLog.debug("RuleEvaluator::evaluateDeactivationImpl Yes, we are banning active AP");
            // A connected activator means the access point was in use, so the ban reason is QoE
            // and the user is notified. Otherwise the ban reason is connectivity.
            if (this.activePolicy.getActivator() != null && this.activePolicy.getActivator().isConnected()) {
              this.offloadService.showQoeFailureNotification();
              this.reportActivePolicyFailure(deactivateCriteriaStatus.getBlacklistDuration(), BlacklistReason.QOE);
            } else {
              this.reportActivePolicyFailure(deactivateCriteriaStatus.getBlacklistDuration(), BlacklistReason.CONNECTIVITY);
              RealTimeStats.getInstance().setStopEventReason(OffloadEventType.OFFLOAD_STOP_EVENT_CONNECTIVITY);
            }

          }
          // The manual-forget flag is set only when the wifi is not on a network the user asked
          // for.
          this.deactivatePolicy(!this.wifiConnector.isConnectedToUserRequestedNetwork());
        }
      }
    }

    if (deactivateCriteriaStatus != null) {
      Date criteriaEarliestDeactivationOpportunity = deactivateCriteriaStatus.getNextEvaluation();
      if ((earliestDeactivationOpportunity == null) ||
        ((criteriaEarliestDeactivationOpportunity != null) && (criteriaEarliestDeactivationOpportunity.before(earliestDeactivationOpportunity)))
      ) {
        earliestDeactivationOpportunity = criteriaEarliestDeactivationOpportunity;
      }
    }

    return earliestDeactivationOpportunity;
  }

  /**
   * Does nothing when no ISMP policy is active. The ban's length and effect are applied by
   * IsmpPolicy.ban.
   */
  public void reportActivePolicyFailure(int failureDuration, BlacklistReason banSource) {
    if (this.activePolicy != null) {
      this.activePolicy.ban(failureDuration, banSource);
    }
  }

  // Aka fetch node values
  private void refreshActivePolicy() {
    // setNode may receive null when the node was removed or the GET failed. evaluateDeactivation
    // then finds the policy absent through its own fetch.
    if (this.isrpPolicy != null) {
      DataNode node = this.fetchNodeValue(isrpPolicy.getUri());
      this.isrpPolicy.setNode(node);
    }
    if (this.activePolicy != null) {
      DataNode node = this.fetchNodeValue(this.activePolicy.getUri());
      this.activePolicy.setNode(node);
    }
  }


  /**
   * activePolicy is cleared even when activation is disabled; only the call to the activator
   * depends on the flag. The argument is passed unchanged to IsmpPolicy.deactivate.
   */
  public synchronized void deactivatePolicy(boolean reportAsManuallyForgotten) {
    if (this.activePolicy != null) {
      if (this.policyActivationEnabled) {
        this.activePolicy.deactivate(reportAsManuallyForgotten);
      }
      this.activePolicy = null;
    }
  }


  /**
   * Drops the ISRP flow and the ISMP policy and clears both ban lists. The timer and the
   * favourite-AP failure counts stay untouched. policyActivationEnabled is set true in the
   * constructor and is not reassigned in this class.
   */
  public void reset() {
    AgentLog.debug("RulesEvaluator::reset()");
    if (this.isrpPolicy != null) {
      if (policyActivationEnabled) {
        isrpPolicy.deactivate();
      }
      isrpPolicy = null;
    }
    this.deactivatePolicy(true);
    this.clearBans();
  }

  public void clearBans() {
    this.ismpBanList.clear();
    this.ssidBanList.clear();
  }

  /**
   * Bans are cleared before the reload so reloaded policies start unbanned. refreshPolicies may
   * then deactivate the active policy if its URI has gone. ISRP is not reloaded here because
   * evaluateIsrp reads it fresh on each evaluation.
   */
  public void resynchronize() {
    this.clearBans();
    this.refreshPolicies(this.offloadService.getDeviceInfo());
    this.loadDiscoveryInformation();
  }

  /**
   * Checks whether the user manually forgot the wifi configuration of the access point
   * used by the active ISMP policy, and bans that access point if so.
   */
  public void checkManualAccessPointForget() {
    // The interface-state check uses the WifiConnector singleton, while the configured-network
    // list comes from this.wifiConnector.
    AgentLog.debug("RulesEvaluator::checkManualAccessPointForget Checking if the user manually forgot the currectly active ISMP rules wifi configuration.");

    WifiConnector wifiConnector = WifiConnector.getInstance();
    if (wifiConnector != null) {
      int wifiState = wifiConnector.getInterfaceState();
      AgentLog.debug("RulesEvaluator::checkManualAccessPointForget Current wifi state according to WifiConnector is [" + wifiState + "]");
      if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
        AgentLog.debug("RuleEvaluator::checkManualAccessPointForget wifi interface is disabled so no check for manual forget");
        return;
      }
    }

    int banDuration = 0;
    try {
      // The setting is in seconds. 300 becomes 300000 ms after the conversion below. A non-numeric
      // value ends the check without a ban.
      banDuration = Integer.parseInt(AgentConfig.getString("blacklist_force_reconnection_timeout"));
    } catch (NumberFormatException e) {
      AgentLog.debug("RulesEvaluator::checkManualAccessPointForget We could not parse the value for setting [blacklist_force_reconnection_timeout] so cannot continue this check (setting input: " + AgentConfig.getString("blacklist_force_reconnection_timeout") + ").");
      return;
    }
    banDuration = banDuration * 1000; // convert into milliseconds

    if (banDuration <= 0) {
      AgentLog.debug("RulesEvaluator::checkManualAccessPointForget An invalid ban duration was calculated from setting [blacklist_force_reconnection_timeout] so cannot continue this check (duration input: " + banDuration + ").");
      return;
    }

    if (this.activePolicy == null) {
      AgentLog.debug("RulesEvaluator::checkManualAccessPointForget There is no active ISMP rule so we cannot continue this check.");
      return;
    }

    PolicyActivator activator = this.activePolicy.getActivator();
    if (activator == null) {
      AgentLog.debug("RulesEvaluator::checkManualAccessPointForget The active ISMP rule has no activator so cannot continue this check.");
      return;
    }

    // activator type 3 is the wifi technology
    if (activator.getType() != 3) {
      AgentLog.debug("RulesEvaluator::checkManualAccessPointForget The the activator of the active ISMP rule does not use wifi technology.");
      return;
    }

    boolean foundConfiguredNetwork = false;
    List<WifiConfiguration> configuredNetworks = this.wifiConnector.getConfiguredNetworks();

    if ((configuredNetworks != null) && (configuredNetworks.isEmpty() == false)) {
      for (WifiConfiguration wifiConfiguration : configuredNetworks) {
        // Both sides pass through StringUtils.unquote so the configured SSID and the activator
        // name are compared in the same form.
        if (StringUtils.unquote(wifiConfiguration.SSID).equals(StringUtils.unquote(activator.getName()))) {
          foundConfiguredNetwork = true;
          AgentLog.debug("RulesEvaluator::checkManualAccessPointForget Found a wifi AP configuration for the active policy. This is evidence that user did not manually forget an ANSDF supplied AP.");
          break;
        }
      }
    }

    // Any miss bans, including a null or empty configuration list. The log lines only tell those
    // two cases apart.
    if (foundConfiguredNetwork == false) {
      if (configuredNetworks == null) {
        AgentLog.debug("RulesEvaluator::checkManualAccessPointForget The wifi connector has returned a null list of wifi configurations. This is considered evidence that the user manually forgot the ANDSF AP.");
      } else if (configuredNetworks.isEmpty()) {
        AgentLog.debug("RulesEvaluator::checkManualAccessPointForget The wifi connector has returned an empty list of wifi configurations. This is considered evidence that the user manually forgot the ANDSF AP.");
      }

      Date now = new Date();
      Date endOfLife = new Date(now.getTime() + banDuration);
      AgentLog.debug("RulesEvaluator::checkManualAccessPointForget Banning the ssid [" + activator.getName() + "] until [" + endOfLife + "] because the user manually forget the access point");
      // "ALL" is passed as the BSSID, so the ban entry is not tied to a single BSSID.
      String ALL_BSSIDS = "ALL";
      this.banSsidUntil(this.activePolicy.getUri(), activator.getName(), ALL_BSSIDS, endOfLife, BlacklistReason.REM_BY_USR);
    }
  }

  /**
   * Returns the field itself. loadDiscoveryInformation replaces that list rather than changing it,
   * so an earlier reference keeps the old entries.
   */
  public List<DiscoveryInformation> getDiscoveryEntries() {
    return discoveryEntries;
  }

  /**
   * The scanner's list is copied so appending the mobile entry never changes it. When BSSID mode
   * is unsupported, the scanner's filtered list is used instead. A MobileAccessPoint is added last
   * only while mobile data is enabled, which lets policies treat cellular as one more candidate.
   */
  private List<AccessPoint> getObservedAccessPoints() {
    List<AccessPoint> accessPoints = null;
    if (!this.wifiConnector.bssidModeNotSupported) {
      accessPoints = new ArrayList<AccessPoint>(this.wifiScanner.getObservedAccessPoints());
    } else {
      AgentLog.debug("RulesEvaluator::getObservedAccessPoints BssidModeNotSupported -> Filter list");
      accessPoints = new ArrayList<AccessPoint>(this.wifiScanner.getFilteredObservedAccessPoints());
    }
    // we add mobile if enabled
    if (this.offloadService.getDeviceInfo().isMobileDataEnabled()) {
      accessPoints.add(new MobileAccessPoint());
    }
    return accessPoints;
  }


  /**
   * SSID bans come first, then policy bans. Both come from snapshots, so the caller's list does
   * not change with later bans.
   */
  public List<BlacklistEntry> getAllBans() {
    List<BlacklistEntry> rtn = new ArrayList<BlacklistEntry>();
    List<BlacklistEntry> ssidEntries = this.ssidBanList.snapshot();
    rtn.addAll(ssidEntries);
    List<BlacklistEntry> policyEntries = this.ismpBanList.snapshot();
    rtn.addAll(policyEntries);
    return rtn;
  }

  /**
   * The cast holds for entries added by banSsidUntil, which adds only BlacklistAccessPoint
   * objects. A null policyUri matches nothing because equals(null) is false.
   */
  public List<BlacklistAccessPoint> getBannedSsids(String policyUri) {
    List<BlacklistEntry> rec = this.ssidBanList.snapshot();
    List<BlacklistAccessPoint> updated = new ArrayList<BlacklistAccessPoint>();
    // keep only the entries of this policy
    for (BlacklistEntry entry : rec) {
      BlacklistAccessPoint copy = (BlacklistAccessPoint) entry;
      if (copy.getPolicyUri().equals(policyUri)) {
        updated.add(copy);
      }
    }
    return updated;
  }

  /**
   * The period is read in seconds from blacklist_policy_period: 600 ends the ban at now + 600,000
   * ms. An unparsable value places no ban and raises nothing.
   */
  public void banSsidFor(String policyUri, String ssid, String bssid, BlacklistReason banSource) {
    try {

      Date now = new Date();
      int secondsToBan = Integer.parseInt(AgentConfig.getString("blacklist_policy_period"));
      Date endOfLife = new Date(now.getTime() + secondsToBan * 1000);
      this.banSsidUntil(policyUri, ssid, bssid, endOfLife, banSource);
    } catch (NumberFormatException nfe) {
      // no valid ban period configured, so no ban is placed
    }
  }

  /**
   * When contains reports an equal entry, nothing is added and nothing is logged.
   */
  public void banSsidUntil(String policyUri, String ssid, String bssid, Date endOfLife, BlacklistReason banSource) {
    BlacklistAccessPoint apBanKey = new BlacklistAccessPoint(policyUri, ssid, bssid, endOfLife, banSource);
    if (!this.ssidBanList.contains(apBanKey)) {
      AgentLog.info("RuleEvaluator::addBannedSSIDFor ban ssid: " + ssid + " (bssid: " + bssid + ") for policy " + policyUri + " until " + endOfLife + " (or the next synchronization)");
      this.ssidBanList.add(apBanKey);
    }
  }


  /**
   * Replaced as a whole by loadDiscoveryInformation on construction and on each resynchronize.
   */
  private List<DiscoveryInformation> discoveryEntries = new ArrayList<DiscoveryInformation>();

  /**
   * At most one ISMP policy is active. It is cleared by deactivatePolicy and by a FAILED or
   * SILENT_FAILURE activation.
   */
  private IsmpPolicy activePolicy;
  /**
   * Holds only PLMN-matching policies. refreshPolicies swaps the whole list, so evaluateIsmp
   * iterates a complete set.
   */
  private List<IsmpPolicy> ismpPolicies = new ArrayList<IsmpPolicy>();



  /**
   * Source of every fetchNodeValue read. When null, every fetch yields null, so all policies look
   * absent.
   */
  private TreeStore managementClient;
  /**
   * The ISRP flow set by the last OK activation. It is cleared by deactivation and reset.
   */
  private ISRPNonSeamlessOffload isrpPolicy;

  /**
   * Replaced with a new Timer each time scheduleNextEvaluation sees a different second.
   */
  private Timer evaluationTimer;
  /**
   * Compared at whole-second precision to decide whether the timer must be replaced.
   */
  private Date nextEvaluationTime;
  /**
   * When false, policies are chosen and recorded but no activate or deactivate call reaches them.
   */
  private boolean policyActivationEnabled;
  /**
   * Keyed by policy URI. evaluateIsrp adds and checks ISRP flow bans here, and getBanExpiry reads
   * it for ISMP policies.
   */
  private Blacklist ismpBanList;
  /**
   * Holds only BlacklistAccessPoint entries, added through banSsidUntil and read per policy by
   * getBannedSsids.
   */
  private Blacklist ssidBanList;
  /**
   * Per-SSID failure counts for favourite access points. They are not cleared by clearBans or
   * reset.
   */
  private ThresholdCounter failureTracker;
  private OffloadAgent offloadService;
  private WifiObserver wifiScanner;
  private WifiConnector wifiConnector;


}

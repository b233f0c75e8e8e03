/*
 * Decides when a policy may be activated or deactivated, and connects it through a Wi-Fi or mobile
 * activator. A criteria chain built at construction from the policy node and the optional ConnMO
 * extension node judges candidate access points. activate groups candidates by name and tries each
 * group with a reused or new activator until one does not fail. The chosen activator is shared
 * state: the deactivation check reads it, deactivate releases it, and ban uses it to record a
 * timed blacklist entry through the rules evaluator.
 */
package com.selvavik.offload.agent.policy;

import android.util.Log;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.RulesEvaluator;
import com.selvavik.offload.agent.blacklist.BlacklistAccessPoint;
import com.selvavik.offload.agent.blacklist.BlacklistReason;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.agent.activator.MobilePolicyActivator;
import com.selvavik.offload.agent.activator.PolicyActivator;
import com.selvavik.offload.agent.activator.WifiPolicyActivator;
import com.selvavik.offload.agent.f.b.wlan.WlanConnectCriteria;
import com.selvavik.offload.agent.f.b.wlan.WlanDisconnectCriteria;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.util.AgentLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class IsmpPolicy extends Policy {

	/**
	 * Blacklist store: new Wi-Fi activators receive it, and ban, getActiveEntries and getBanExpiry
	 * update or query it.
	 */
	RulesEvaluator banHandler;
	OffloadAgent agent;
	WifiObserver wifiObserver;
	WifiConnector wifiConnector;
	/**
	 * The activator currently serving this policy, null while inactive. activate sets it,
	 * deactivate clears it, and the criteria checks read its type.
	 */
	PolicyActivator activator;
	
	private Criteria criteriaChain;
	private DataNode connMoExtNode;
	private static final String TAG = IsmpPolicy.class.getName();


	public IsmpPolicy(DataNode obj, DataNode connMoExt,
					  RulesEvaluator handler, OffloadAgent agent, WifiConnector wifiConnector,
					  WifiObserver wifiObserver) {
		super(obj);
		this.connMoExtNode = connMoExt;
		this.banHandler = handler;
		this.agent = agent;
		this.wifiObserver = wifiObserver;
		this.wifiConnector = wifiConnector;
		activator = null;

		// Runs last because the chain reads node and connMoExtNode, which must already be set.
		initCriteria();
	}


	/**
	 * Initialise the Criteria chain associated with this policy 
	 */
	public void initCriteria() {
		// Rebuilds the chain from scratch, so calling it again drops earlier criteria. The order
		// is connectivity, then the three policy-node criteria when a node exists, then blacklist,
		// then WLAN disconnect and connect; a missing child is passed on as null.
		criteriaChain = new ConnectivityCriteria(this);

		if (this.node != null) {
			criteriaChain.append(new PrioritizedAccessCriteria(this.node.getChild("PrioritizedAccess")));
			criteriaChain.append(new TimeOfDayCriteria(this.node.getChild("TimeOfDay")));
			criteriaChain.append(new ValidityAreaCriteria(this.node.getChild("ValidityArea")));
		}
		
		criteriaChain.append(new BlacklistCriteria(this));
		if (this.connMoExtNode != null) {
			// WLAN Criteria
			criteriaChain.append(new WlanDisconnectCriteria(this.connMoExtNode.getChild("WLANDisconnect")));
			criteriaChain.append(new WlanConnectCriteria(this.connMoExtNode.getChild("WLANConnect")));
		} else { 
			criteriaChain.append(new WlanConnectCriteria(null));
		}
	}


	/**
	 * Provides direct access to the Criteria test for de-activating the ISMP Policy.
	 *
	 * @return the status of the deactivate criteria
	 */
	public CriteriaStatus checkDeactivateCriteria(List<AccessPoint> validWifiEntries) {

		if (this.node == null) {
			return new CriteriaStatus(true);
		}

		// With an activator and a connected AP, the chain judges only that AP. The list is
		// cleared, and the AP is added back when the result is not available, so callers see it as
		// the remaining candidate.
		ObservedAccessPoint apConnectedTo = wifiObserver.getConnectedAccessPoint();
		if (this.activator != null && apConnectedTo != null) {
			validWifiEntries.clear();
			CriteriaStatus result = this.criteriaChain.isDeactivateCriteriaMet(apConnectedTo);
			if (!result.isAvailable()) {
				validWifiEntries.add(apConnectedTo);
			}
			return result;
		} else {
			// Without connection info, a type-1 activator is reported as not deactivatable, while
			// no activator or any other type counts as ready to deactivate.
			if ( this.activator!= null &&  this.activator.getType()==1 ) { 
				// a mobile activator without connection info can not be deactivated
				return new CriteriaStatus(false);
			} else {
				return new CriteriaStatus(true);
			}
		}
	}


	public CriteriaStatus checkActivateCriteria(List<AccessPoint> validWifiEntries) {
		AgentLog.debug("ISMPPolicy.checkActivateCriteria(" + validWifiEntries + ")");
		final CriteriaStatus result = evaluateActivateCriteria(validWifiEntries);

		AgentLog.debug("ISMPPolicy.checkActivateCriteria() (for uri: " + getUri() + ") = " + result + " validEntries=" + validWifiEntries);
		return result;
	}


	public CriteriaStatus evaluateActivateCriteria(List<AccessPoint> validWifiEntries) {
		if (this.node == null) { 
			return new CriteriaStatus(false);
		} else { // ISMP Policy
			// The chain runs before the Wi-Fi check, but its result is discarded when Wi-Fi is
			// off.
			final CriteriaStatus criteriaResult = this.criteriaChain.isActivateCriteriaMet(validWifiEntries);
			if (!wifiConnector.isWifiEnabled()) {
				AgentLog.debug("ISMPPolicy::checkActivateCriteria() " +
						"(for uri: " + getUri() + ") the Wifi interface can not be enable (due to user " +
						"configuration) so no policy can be activated");			
				return new CriteriaStatus(false);
			}
			return criteriaResult;	
		}		
	}

	/**
	 * Activate the policy.
	 *
	 *   1. check whether already activated - if so, indicate activate was ok and abort
	 *   2. produce a list of candidates
	 *   3. attempt activation with each of the candidates
	 *
	 * @param validWifiEntries the access points matching the policy
	 * @param definiteMatch passed on to the activator
	 * @return the result of the activation
	 */
	public ActivationResult activate(List<AccessPoint> validWifiEntries,
	                                 boolean definiteMatch) {
		AgentLog.debug("ISMPPolicy::activate uri: " + this.uri + " validWifEntries=" + validWifiEntries);

		// get unique entries out of validWifiEntries
		List<List<AccessPoint>> uniquePossibility = groupByUri(validWifiEntries);

		// If the selected policy is already activated, no need to do anything
		if (this.activator != null && uniquePossibility != null && !uniquePossibility.isEmpty() && uniquePossibility.get(0).get(0).getType() == this.activator.getType()) {
			// Reached only when the current activator's type equals that of the first group. If
			// the activator supports the first AP of any group, the policy stays as it is and OK
			// is returned.
			for (List<AccessPoint> aps : uniquePossibility) {
				if ( this.activator.supportsNetwork( aps.get(0) )) {
					AgentLog.debug("ISMPPolicy::activate (policy: " + this.getUri() + ") activator are the same, do not re-activate (2)");
					return ActivationResult.OK;
				}
			}
		}

		// Groups are tried in list order. The current activator is reused if it supports the
		// group's first AP; otherwise a new one is made by type, 1 for mobile and 3 for Wi-Fi, and
		// an unknown type skips the group.
		for (List<AccessPoint> aps : uniquePossibility) {
			PolicyActivator candidateAct = null;
			AccessPoint candidaterAp = aps.get(0);

			// Identify/instantiate possibility to use
			if ( this.activator != null && this.activator.supportsNetwork(candidaterAp)) {
				candidateAct = this.activator;
			} else {
				switch (candidaterAp.getType()) {
					case 1:
						candidateAct = new MobilePolicyActivator(this.agent.getDeviceInfo(),
								this.wifiConnector);
						break;
					case 3:
						candidateAct = new WifiPolicyActivator(this.getUri(), this.banHandler,
								this.agent, this.wifiConnector, this.wifiObserver);
						break;
					default:
						AgentLog.error("ISMPPolicy::activate (policy: " + this.getUri() + ") technology not supported (value: " + candidaterAp.getType() + ")");
						break;
				}
			}

			if (candidateAct == null) {
				continue;
			}

			// Activate possibility
			AgentLog.debug("ISMPPolicy::activate (policy: " + this.getUri() + ") will use activator " + candidateAct);
			// A reused or equal activator returns OK without calling activate again.
			if (candidateAct.equals(this.activator)) {
				AgentLog.debug("ISMPPolicy::activate (policy: " + this.getUri() + ") activator are the same, do not re-activate");
				return ActivationResult.OK;
			}

			ActivationResult connectionResult = candidateAct.activate(aps, definiteMatch);

			// Any result other than FAILED, including SILENT_FAILURE, adopts the candidate and
			// ends the loop, after isAvailable is called on the previous activator. If every group
			// fails or the list is empty, FAILED is returned.
			if (connectionResult != ActivationResult.FAILED) { 
				if (this.activator != null) {
					this.activator.isAvailable();
				}

				this.activator = candidateAct;

				return connectionResult;
			}
		} 

		AgentLog.error("ISMPPolicy::activate uri: " + this.uri + " failed (end of function)");

		return ActivationResult.FAILED;
	}


	/**
	 * Groups consecutive entries of the AccessPoint list that share the same name.
	 * 
	 * @param validWifiEntries the entries to group
	 * @return the groups of entries
	 */
	private List<List<AccessPoint>> groupByUri(List<AccessPoint> validWifiEntries) {
		// Every group gets at least one entry, which activate relies on when it reads get(0). A
		// null name always starts a new group; for example, names [a, a, b, a] give [[a, a], [b],
		// [a]].
		List<List<AccessPoint>> result = new ArrayList<List<AccessPoint>>();
		String prevUri = null;
		List<AccessPoint> prevList = null;

		for (AccessPoint entry : validWifiEntries) {
			if (prevUri == null || entry.getName() == null || !entry.getName().equals(prevUri)) {
				prevList = new ArrayList<AccessPoint>();
				result.add(prevList);
				prevUri = entry.getName();
			}
			prevList.add(entry);
		}

		return result;
	}


	public ActivationResult deactivate(boolean onActivation) {
		AgentLog.debug("ISMPPolicy::deactivate uri: " + this.uri);
		ActivationResult result = ActivationResult.OK;
		// The activator is cleared even when its deactivate reports a failure; with no activator,
		// the result is OK.
		if (this.activator != null) {
			result = this.activator.deactivate(onActivation);                     
		}
		
		this.activator = null;
		return result;
	}
	
	@Override
	public String toString() {
		String parentToString = super.toString();
		return getClass().getName() + "(activator: " + this.activator + ", " + parentToString + ")";
	}

	public void setActivator(PolicyActivator activator) {
		this.activator = activator;
	}

	public PolicyActivator getActivator() {
		return activator;
	}

	/**
	 * This policy is about to be banned, so the policy needs to disassociate.
	 */
	public void ban(int banPeriodSeconds, BlacklistReason reason) {
		Log.d(TAG, "ban called for duration [" + banPeriodSeconds + "] on [" + this + "]");
		// Only a Wi-Fi activator (type 3) with a current Wi-Fi connection can be banned. The ban
		// ends banPeriodSeconds from now, so 60 gives now plus 60000 ms. It records the unquoted
		// activator name with the connected BSSID under this policy's URI.
		if (this.wifiConnector.getConnectedWifiInfo() != null && activator != null && this.activator.getType() == 3) {
			long currentTime = new Date().getTime();
			long endBanTime = currentTime + TimeUnit.SECONDS.toMillis(banPeriodSeconds);
			java.util.Date endBanDate = new java.util.Date(endBanTime);
			banHandler.banSsidUntil(
				getUri(),
				StringUtils.unquote(activator.getName()),
				this.wifiConnector.getConnectedWifiInfo().getBssid(), 
				endBanDate,
				reason);
			this.activator.isAvailable();
		}
		else {
			AgentLog.error("ISMPPolicy::ban not not ban policy");				
		}
	}


	public List<BlacklistAccessPoint> getActiveEntries() {
		// Looks up the entries recorded under this policy's URI, the same key that ban writes
		// under.
		return banHandler.getBannedSsids(uri);
	}

	public Date getBanExpiry() {
		return banHandler.getBanExpiry(this);
	}
	
}

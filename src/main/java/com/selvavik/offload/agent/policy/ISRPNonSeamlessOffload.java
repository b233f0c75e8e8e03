/*
 * Decides whether a routing policy subtree applies, then sends a set of IPv4 destinations over the
 * mobile connection. checkRoutingCriteria reads the RoutingCriteria children to decide whether the
 * policy applies now. activate turns the IPFlow address ranges into HostPort entries, passes each
 * one to the agent's MobileConnector and keeps the list in the destinations field. deactivate
 * removes exactly that kept list and resets the mobile connector, so it only succeeds after a
 * successful activate on the same instance. getDate gives the earliest upcoming time-of-day
 * boundary, so the policy can be checked again at that time.
 */
package com.selvavik.offload.agent.policy;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.network.MobileConnector;
import com.selvavik.offload.agent.routing.HostPort;
import com.selvavik.util.AgentLog;
import com.selvavik.util.NetUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ISRPNonSeamlessOffload extends Policy {

	/**
	 * Stays null until activate succeeds, and deactivate returns FAILED while it is null;
	 * activate's local variable of the same name hides this field until setDestinations copies it
	 * in.
	 */
	List<HostPort> destinations = null;
	
	public ISRPNonSeamlessOffload() {}
	public ISRPNonSeamlessOffload(DataNode node) {
		super(node);
	}
	
	public void setDestinations(List<HostPort> destinations) {
		this.destinations = destinations;
	}
	
	/**
	 * Runs the same evaluation as checkRoutingCriteria and marks the status for deactivation
	 * exactly when it is not available.
	 */
	public CriteriaStatus checkInverted(List<AccessPoint> access) {
		CriteriaStatus status = checkRoutingCriteria(access);
		status.deactivate(! status.isAvailable());
		return status;
	}

	/**
	 * A null node gives unavailable, and a missing or childless RoutingCriteria gives available;
	 * each entry is then checked in turn, and the first entry that matches returns available at
	 * once.
	 */
	public CriteriaStatus checkRoutingCriteria(List<AccessPoint> access) {
		CriteriaStatus status = null;
		if (node == null) {
			status = new CriteriaStatus(false);
		}
		else {
			DataNode routingCriteriaNode = node.getChild("RoutingCriteria");
			if (routingCriteriaNode == null) {
				status = new CriteriaStatus(true);
			}
			else {
				Map<String, DataNode> forRoutingCriterias = routingCriteriaNode.getChildren();
				if (forRoutingCriterias.size() == 0) {
					status = new CriteriaStatus(true);
				}
				else {
					boolean forRoutingCriteriaFound = false;
					for (Entry<String, DataNode> criteria : forRoutingCriterias.entrySet()) {
						DataNode criteriaNode = criteria.getValue();
						DataNode validityAreaNode = criteriaNode.getChild("ValidityArea");
						DataNode timeOfDayNode = criteriaNode.getChild("TimeOfDay");
						// A ValidityArea that is present but not met skips the whole entry, so
						// that entry's TimeOfDay is never looked at.
						if (validityAreaNode != null) {
							Criteria validityAreaCriteria = new ValidityAreaCriteria(validityAreaNode);

							forRoutingCriteriaFound = true;
							// No access list is passed; both checkActivate implementations shown
							// here ignore their list argument.
							if (! validityAreaCriteria.isActivateCriteriaMet(null).isAvailable()	) {
								continue;
							}
						}
						// Example: an entry whose area matches but whose time window is closed
						// falls through, and the loop goes on to the next entry.
						if (timeOfDayNode != null) {
							Criteria timeOfDayCriteria = new TimeOfDayCriteria(timeOfDayNode);
							forRoutingCriteriaFound = true;
							if (timeOfDayCriteria.isActivateCriteriaMet(null).isAvailable()) {
								return new CriteriaStatus(true);
							}
						} else if (validityAreaNode != null) {
							// The area matched and no time window limits it.
							return new CriteriaStatus(true);
						}
					}
					// Entries with neither ValidityArea nor TimeOfDay leave the flag false, so a
					// criteria set made only of such entries counts as unconstrained and gives
					// available.
					status = forRoutingCriteriaFound ? new CriteriaStatus(false) : new CriteriaStatus(true);
				}
			}
		}
		return status;
	}


	/**
	 * Fails only when getDestinationAddresses returns null; an empty list still gives OK, with
	 * nothing added to the connector.
	 */
	public ActivationResult activate(List<AccessPoint> accessPointList, boolean immediate) {
		AgentLog.debug("ISRPNonSeamlessOffload::activate uri: " + uri);
		List<HostPort> destinations = getDestinationAddresses();
		ActivationResult activationResult = ActivationResult.OK;

		if (destinations == null) {
			AgentLog.debug("ISRPNonSeamlessOffload::activate uri: " + uri + " failed because there is no destinations");
			activationResult = ActivationResult.FAILED;
		}
		else {
			MobileConnector mobileConnector = OffloadAgent.getInstance().getMobileConnector();
			for (HostPort hostPort : destinations) {
				mobileConnector.addDestination(hostPort);
			}
			// Keeping the list here is what lets deactivate later remove the same destinations.
			setDestinations(destinations);
		}
		return activationResult;
	}

	/**
	 * Removes each kept destination, then resets the mobile connector; returns FAILED when
	 * activate has not stored a list or when there is no agent instance.
	 */
	public ActivationResult deactivate() {
		AgentLog.debug("ISRPNonSeamlessOffload::deactivate uri: " + uri);
		ActivationResult activationResult = ActivationResult.OK;

		if (destinations == null) {
			AgentLog.debug("ISRPNonSeamlessOffload::deactivate uri: " + uri + " failed because there is no destinations");
			return ActivationResult.FAILED;
		}

		OffloadAgent agent = OffloadAgent.getInstance();
		if (agent != null) {
			MobileConnector mobileConnector = agent.getMobileConnector();
			for ( HostPort dest : destinations) {
				mobileConnector.removeDestination(dest);
			}
			mobileConnector.resetMobile();
		}
		else {
			activationResult = ActivationResult.FAILED;
		}
		return activationResult;
	}

	/**
	 * Returns null, and not an empty list, when the node, RoutingRule or IPFlow is missing, when
	 * RoutingRule has no children, or when any rule is unsupported.
	 */
	private List<HostPort> getDestinationAddresses() {
		if (node == null) {
			return null;
		}

		List<HostPort> destinationAddresses = new ArrayList<HostPort>();

		DataNode routingRulesNode= node.getChild("RoutingRule");
		if (routingRulesNode == null) {
			AgentLog.debug("ISRPNonSeamlessOffload::deactivate uri: " + uri + " getDestinationAddress failed because no 'RoutingRule' node have not been found");
			return null;
		}

		Map<String, DataNode> routingRules = routingRulesNode.getChildren();
		if (routingRules.size() == 0) {
			AgentLog.debug("ISRPNonSeamlessOffload::deactivate uri: " + uri + " getDestinationAddress failed because 'RoutingRule' node have no children");
			return null;
		}

		for (Entry<String, DataNode> rule : routingRules.entrySet()) {
			DataNode ruleNode = rule.getValue();
			DataNode accessTechnologyNode = ruleNode.getChild("AccessTechnology");
			DataNode accessNetworkPriorityNode = ruleNode.getChild("AccessNetworkPriority");
			// Rules missing either child are ignored; a rule that has both is accepted only when
			// AccessTechnology is 1 or AccessNetworkPriority is 0xfe (254), and any other pair
			// rejects the whole policy.
			if (accessTechnologyNode != null && accessNetworkPriorityNode != null) {
				// Both values must be stored as Integer, otherwise the cast throws
				// ClassCastException.
				int accessTechnology = (Integer) accessTechnologyNode.getValue();
				int accessNetworkPriority = (Integer) accessNetworkPriorityNode.getValue();
				if (accessTechnology == 1 || accessNetworkPriority == 0xfe) {
					continue;
				}
				AgentLog.error("ISRPNonSeamlessOffload::getDestinationAddress AccessTechnology: " + accessTechnology + " AccessNetworkPriority: " + accessNetworkPriority + " not supported");
				return null;
			}
		}

		DataNode ipFlowNode = node.getChild("IPFlow");
		if (ipFlowNode == null) {
			return null;
		}

		for (Entry<String, DataNode> ipFlow : ipFlowNode.getChildren().entrySet()) {
			DataNode ipFlowSubTree = ipFlow.getValue();
			DataNode addressTypeNode = ipFlowSubTree.getChild("AddressType");
			DataNode startDestIPAddressNode = ipFlowSubTree.getChild("StartDestIPAddress");
			DataNode endDestIPAddressNode = ipFlowSubTree.getChild("EndDestIPAddress");

			// A malformed or non-IPv4 flow is logged and skipped instead of failing the policy, so
			// the result can be an empty list.
			if (addressTypeNode == null || startDestIPAddressNode == null || endDestIPAddressNode == null) {
				AgentLog.error("ISRPNonSeamlessOffload::getDestinationAddress need StartDestIPaddress, EndDestIPaddress and AddressType to be set");
				continue;
			}
			String addressType = (String) addressTypeNode.getValue();
			String startAddress = (String) startDestIPAddressNode.getValue();
			String endAddress = (String) endDestIPAddressNode.getValue();

			if (! "IPv4".equals(addressType)) {
				AgentLog.error("ISRPNonSeamlessOffload::getDestinationAddress AddressType must be IPv4 (got '" + addressType + ")");
				continue;
			}
			int start = NetUtil.dottedIpToInt(startAddress);
			int end = NetUtil.dottedIpToInt(endAddress);

			// The range includes both ends: equal start and end give one destination, and an end
			// below the start gives none; addresses for which intToAddress returns null are
			// dropped.
			while (start <= end) {
				// The counter is byte-reversed before the call, so intToAddress receives the
				// opposite byte order to the value the loop compares and increments.
				InetAddress address = NetUtil.intToAddress(Integer.reverseBytes(start));
				if (address != null) {
					String addressString = address.getHostAddress();
					destinationAddresses.add(new HostPort(addressString));
				}
				start += 1;
			}
		}
		return destinationAddresses;
	}

	@Override
	public Date getDate() {
		Date result = null;
		final Date now = new Date();
		if (node != null) {
			DataNode routingCriteriaNode = node.getChild("RoutingCriteria");
			if (routingCriteriaNode == null) {
				AgentLog.debug("ISRP.RoutingCriteria=null");
			}
			else {
				Map<String, DataNode> forRoutingCriterias = routingCriteriaNode.getChildren();
				for (Entry<String, DataNode> criteria : forRoutingCriterias.entrySet()) {
					DataNode criteriaNode = criteria.getValue();
					DataNode timeOfDayNode = criteriaNode.getChild("TimeOfDay");
					if (timeOfDayNode == null) {
						AgentLog.debug("ISRP.TimeOfDay=null");
					}
					else {
						TimeOfDayCriteria clock = new TimeOfDayCriteria(timeOfDayNode);
						Date when = clock.getLatestTime();

						// The first candidate is accepted only if it lies after now; after that, a
						// candidate only needs to be earlier than the current result. Example at
						// 12:00 with candidates 18:00 then 09:00 tomorrow: result becomes 18:00
						// and stays there.
						if ((when != null) && ((result == null)?(now.before(when)):(result.after(when)))) {
							result = when;
						}
					}
				}
			}
		}
		return result;
	}
}

/*
 * Checks whether the device is inside any location listed under a ValidityArea subtree. Each
 * supported child key (3GPP_Location, WLAN_Location, Geo_Location/Circular) holds location nodes
 * that are wrapped in their own criteria and tested with matches(). The first match returns
 * available. checkDeactivate reuses the same test and marks deactivation when it fails.
 */
package com.selvavik.offload.agent.policy;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.device.Device;
import com.selvavik.offload.agent.f.location.GeoLocationCriteria;
import com.selvavik.offload.agent.f.location.ThreeGppLocationCriteria;
import com.selvavik.offload.agent.f.location.WifiHotspotCriteria;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.util.AgentLog;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implements the ValidityArea database subtree criteria.<br />
 *
 * The criteria is met if one of the given 3GPP locations (only when a SIM card is used),
 * WLAN locations or circular geographic areas matches, or if no location is given.
 * 
 * @see Policy
 * @see Criteria
 */
public class ValidityAreaCriteria extends Criteria {

	private DataNode validityAreaNode;
	
	public ValidityAreaCriteria(DataNode validityAreaNode) {
		this.validityAreaNode = validityAreaNode;
	}

	@Override
	protected CriteriaStatus checkActivate(List<AccessPoint> inOutAccessPoints) {
		CriteriaStatus res = checkValidityAreaNode();
		AgentLog.debug("checkValidityAreaCriteriaForNodeImpl::isActivateCriteriaMetImpl checkValidityAreaCriteriaForNodeImpl() = " + res);
		return res;
	}

	@Override
	protected CriteriaStatus checkDeactivate(AccessPoint accessPoint) {
		final CriteriaStatus result = checkActivate(null);
		result.deactivate(! result.isAvailable());
		return result;
	}

	private CriteriaStatus checkValidityAreaNode() {
		CriteriaStatus result = null;
		
		// A missing node or one with no children places no limit and counts as matched.
		if (this.validityAreaNode == null) {
			result = new CriteriaStatus(true);
		}
		else {

			Map<String, DataNode> validityAreas = this.validityAreaNode.getChildren();
			if (validityAreas.size() == 0) {
				result = new CriteriaStatus(true);
			} else {

				// check SIM card presence
				boolean hasSIM = false;
				// hasSIM stays false when there is no agent or no device info, which turns off the
				// 3GPP branch.
				OffloadAgent agent = OffloadAgent.getInstance();
				Device deviceInfo;
				if (agent != null && (deviceInfo = agent.getDeviceInfo()) != null) {
					hasSIM = deviceInfo.usesSimCard(); 
				}

				boolean isPolicyForValidityAreaFound = false;
				for (Entry<String, DataNode> entry : validityAreas.entrySet()) {
					DataNode value = entry.getValue();

					// Without a SIM, a 3GPP_Location entry fails this test and falls through to
					// the final else, where it is logged as unsupported and does not set the found
					// flag.
					if ("3GPP_Location".equals(entry.getKey()) && hasSIM) {
						Map<String, DataNode> threeGPPLocationNodes = value.getChildren();
						if (threeGPPLocationNodes.size() != 0) {
							for (Entry<String, DataNode> location : threeGPPLocationNodes.entrySet()) {
								DataNode locationNode = location.getValue();
								ThreeGppLocationCriteria match = new ThreeGppLocationCriteria(locationNode);
								// The flag is set before the match test, so a location that is
								// listed but does not match still makes the final result
								// unavailable.
								isPolicyForValidityAreaFound = true;
								if (match.matches()) {
									return new CriteriaStatus(true);
								}
							}
						}
					}
					else if ("WLAN_Location".equals(entry.getKey())) {
						Map<String, DataNode> hotSpots = value.getChildren();
						if (hotSpots.size() != 0) {
							for (Entry<String, DataNode> hotSpotEntry : hotSpots.entrySet()) {
								DataNode hotSpotNode = hotSpotEntry.getValue();
								WifiHotspotCriteria match = new WifiHotspotCriteria(hotSpotNode);
								isPolicyForValidityAreaFound = true;
								if (match.matches()) {
									return new CriteriaStatus(true);
								}
							}
						}
					}
					else if ("Geo_Location".equals(entry.getKey())) {
						// Only the Circular container is read; other shapes under Geo_Location are
						// silently ignored.
						DataNode shapesContainer = value.getChild("Circular");
						if (shapesContainer != null) {
							Map<String, DataNode> shapes = shapesContainer.getChildren();
							if (shapes.size() != 0) {
								for (Entry<String, DataNode> shapeEntry : shapes.entrySet()) {
									DataNode shape = shapeEntry.getValue();
									GeoLocationCriteria match = new GeoLocationCriteria(shape);
									isPolicyForValidityAreaFound = true;
									if (match.matches()) {
										return new CriteriaStatus(true);
									}
								}
							}
						}
					}
					else {
						AgentLog.info("ValidityAreaCriteria::checkValidityAreaCriteriaForNode child .../ValidityArea/" + entry.getKey() + " not supported");
					}
				}
				// Unavailable only if at least one location was tested and none matched;
				// containers with no children, unsupported keys and 3GPP entries on a device
				// without a SIM test nothing, so they give available.
				result = (isPolicyForValidityAreaFound ? new CriteriaStatus(false) : new CriteriaStatus(true));
			}
		}
		return result;
	}

	@Override
	protected String getName() {
		return "ValidityAreaCriteria";
	}
}

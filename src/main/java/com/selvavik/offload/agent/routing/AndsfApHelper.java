/*
 * Reads the ANDSF discovery information through the agent's data-model API and turns each usable
 * WLAN entry into an ObservedAccessPoint. It also collects that entry's geo, 3GPP and WLAN area
 * criteria into a list the caller supplies. findAccessPoints sends one SyncML GET for the
 * discovery subtree and walks its children. For each child with access network type 3 it calls
 * getAccessPoint, which sends a second GET on the referenced connectivity node and a third on that
 * node's WLAN bearer parameters. Both methods need OffloadAgent.getInstance() to return an agent;
 * without one they log and return an empty list or null.
 */
package com.selvavik.offload.agent.routing;

import android.location.Location;
import android.util.Log;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.andsf.policy.HandleResult;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.f.location.LocationCriteria;
import com.selvavik.offload.agent.f.location.GeoLocationCriteria;
import com.selvavik.offload.agent.f.location.ThreeGppLocationCriteria;
import com.selvavik.offload.agent.f.location.WifiHotspotCriteria;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Command.CommandType;
import com.selvavik.syncml.model.Item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AndsfApHelper {

	private static final String TAG = AndsfApHelper.class.getName();

	/**
	 * Returns the access points found and, as a side effect, appends location criteria to
	 * locations, so locations must be a non-null, mutable list. If the agent is missing or the
	 * first GET fails, the result is an empty list, never null.
	 */
	public static List<ObservedAccessPoint> findAccessPoints(List<LocationCriteria> locations) {

		Log.d(TAG, "getAndsfAps() called");

		List<Item> items = new ArrayList<Item>();
		Item item = new Item("./ANDSF/DiscoveryInformation", Item.Format.NODE, null);
		items.add(item);

		Command command = new Command(CommandType.GET, 4, "", items);

		List<ObservedAccessPoint> apList;
		OffloadAgent agent = OffloadAgent.getInstance();

		if (agent != null) {
			HandleResult result = agent.getAndsfApi().execute(command);
			Log.d(TAG, "GET COMMAND  Result : " + result.isSuccess());
			if (result.isSuccess()) {
				// The result map is keyed by the requested URI, so this lookup must use exactly
				// the same string as the Item built above.
				DataNode discoveryInfo = result.getData().get("./ANDSF/DiscoveryInformation");
				Map<String, DataNode> discoveryInfoElements = discoveryInfo.getChildren();
				Iterator<String> iter = discoveryInfoElements.keySet().iterator();
				apList = new ArrayList<ObservedAccessPoint>();
				while (iter.hasNext()) {
					String key = iter.next();
					DataNode node = discoveryInfoElements.get(key);
					// An entry that lacks any of the required children is logged and skipped, so
					// one malformed entry does not stop the others from being processed.
					if (node == null) {
						Log.e(TAG, "getAndsfAps, failed to get '" + key + "'");
						continue;
					}
					DataNode antNode = node.getChild("AccessNetworkType");
					if (antNode == null) {
						Log.e(TAG, "getAndsfAps, Node does not have child 'AccessNetworkType'");
						continue;
					}
					// The value is cast directly, so a node that stores a non-Integer value would
					// throw ClassCastException here.
					Integer ant = (Integer) antNode.getValue();
					DataNode connmoNode = node.getChild("AccessNetworkInformationRef");
					if (connmoNode == null) {
						Log.e(TAG, "getAndsfAps, Node does not have child 'AccessNetworkInformationRef'");
						continue;
					}
					String connmoRef = (String) connmoNode.getValue();
					Log.v(TAG, "Processing " + connmoRef);
					// Only type 3 entries become access points. Other types are skipped before the
					// AccessNetworkArea child is even checked.
					if (ant != 3) {
						Log.v(TAG, "ant is " + ant + " ignoring");
						continue;
					}
					DataNode accessNetworkArea = node.getChild("AccessNetworkArea");
					if (accessNetworkArea == null) {
						Log.e(TAG, "getAndsfAps, Node does not have child 'AccessNetworkArea'");
						continue;
					}
					Map<String, DataNode> areas = accessNetworkArea.getChildren();

					// Location criteria are collected only when getAccessPoint returns an access
					// point, so an entry whose connectivity lookup fails adds neither an access
					// point nor locations.
					ObservedAccessPoint ap = getAccessPoint(ant, connmoRef);
					if (ap != null) {
						apList.add(ap);
						for (Entry<String, DataNode> area : areas.entrySet()) {
							DataNode value = area.getValue();
							// Area kinds are recognised by child name, and unknown names are
							// ignored. Each geo circle is recorded twice: on the access point
							// itself and as a criterion. Its accuracy is truncated to long, so
							// 25.9 becomes 25.
							if ("Geo_Location".equals(area.getKey())) {
								DataNode circular = value.getChild("Circular");
								if (circular != null) {
									Map<String, DataNode> children = circular.getChildren();
									for (Entry<String, DataNode> circ : children.entrySet()) {
										final GeoLocationCriteria gc = new GeoLocationCriteria(circ.getValue());
										Location location = gc.getLocation();
										ap.addLocation(location.getLatitude(), location.getLongitude(),
												(long) location.getAccuracy());
										locations.add(gc);
									}
								}
							} else if ("3GPP_Location".equals(area.getKey())) {
								Map<String, DataNode> children = value.getChildren();
								if (children.size() != 0) {
									for (Entry<String, DataNode> area_location : children.entrySet()) {
										locations.add(new ThreeGppLocationCriteria(area_location.getValue()));
									}
								}
							}

							else if ("WLAN_Location".equals(area.getKey())) {
								Map<String, DataNode> children = value.getChildren();
								if (children.size() != 0) {
									for (Entry<String, DataNode> area_location : children.entrySet()) {
										locations.add(new WifiHotspotCriteria(area_location.getValue()));
									}
								}
							}
						}

					}
				}
			} else {
				Log.e(TAG, "GET command result status is NOT ok for reason : " + result.getError());
				apList = new ArrayList<ObservedAccessPoint>();
			}
		} else {
			Log.e(TAG, "Failed to get Agent Instance");
			apList = new ArrayList<ObservedAccessPoint>();
		}
		return apList;
	}

	// @param ant access network type
	// @param connmo the connmo access network info reference

	static ObservedAccessPoint getAccessPoint(Integer ant, String connmo) {
		// Returns null unless the connectivity node has AddrType SSID and BearerType WLAN and its
		// WLAN bearer parameters can be read. The SSID comes from Addr, and the BSSID is left
		// empty.
		Log.d(TAG, "Entering getAccessPoint ssid: '" + "" + "' ant: " + ant + " connmoRef: '" + connmo + "'");
		ObservedAccessPoint ap = null;

		List<Item> items = new ArrayList<Item>();
		Item item = new Item();
		String bearerType;

		item.setFormat("NODE");
		item.setUri(connmo);
		items.add(item);

		Command command = new Command(CommandType.GET, 4, "", items);
		OffloadAgent agent = OffloadAgent.getInstance();
		if (agent != null) {
			HandleResult result = agent.getAndsfApi().execute(command);
			if (result.isSuccess()) {
				DataNode connmoNode = result.getData().get(connmo);
				// AddrType, Addr and BearerType are read without null checks, so each of these
				// children must exist in the connectivity node.
				String addrType = (String) connmoNode.getChild("AddrType").getValue();

				String address = (String) connmoNode.getChild("Addr").getValue();
				bearerType = (String) connmoNode.getChild("BearerType").getValue();
				if (addrType.equals("SSID") && bearerType.equals("WLAN")) {
					List<Item> itemList = new ArrayList<Item>();
					// The bearer parameters sit under the connectivity node's own URI, so a
					// reference ./X gives ./X/BearerParams/WLAN. That same string keys the reply
					// read below.
					String bearerNode = new String(connmo).concat("/BearerParams/WLAN");

					itemList.add(new Item(bearerNode, "NODE", null));
					command = new Command(CommandType.GET, 4, "", itemList);

					result = agent.getAndsfApi().execute(command);
					if (!result.isSuccess()) {
						Log.e(TAG, "AndsfAPIHelper::getAccessPoint data model access error : " + result.getError());
					} else {
						// parse data
						ap = new ObservedAccessPoint();

						// The access point object already exists here, but a hex WPA key makes the
						// method return null below, discarding it.
						DataNode bearerParams = result.getData().get(bearerNode);
						DataNode wpa = bearerParams.getChild("WpaPsk");
						// WpaPsk is optional; without it no password is set. When it is present,
						// KeyTypeHex must be false for the passphrase in Data to be used.
						if (wpa != null) {
							DataNode ptype = wpa.getChild("KeyTypeHex");
							Boolean keyTypeHex = (Boolean) ptype.getValue();

							if (keyTypeHex == true) {
								Log.e(TAG, "AndsfAPIHelper::getAccessPoint incorrect password format");
								return null;
							} else {

								DataNode pass = wpa.getChild("Data");
								String password = (String) pass.getValue();
								ap.setPassword(password);
							}
						}

						// SecMode is read without a null check, so it must exist whenever the
						// bearer node was read. Its string is passed through unchanged as the
						// security mode.
						DataNode secModeDataNode = bearerParams.getChild("SecMode");
						String sedMode = (String) secModeDataNode.getValue();

						ap.setSsid(address);
						ap.setBssid("");
						ap.setSecurityMode(sedMode);
					}
				} else {
					Log.v(TAG, "addrtype or bearer type incorrect " + addrType + " " + bearerType);
				}
			} else {
				Log.e(TAG, "GET COMMAND  Result Reason : " + result.getError());
			}
		} else {
			Log.d(TAG, "AndsfAPIHelper::getAccessPoint, failed to get Agent Instance");
		}
		return ap;
	}

}

/*
 * Resolves a discovery-information policy node into its referenced ConnMO connection data, then
 * uses that data to filter Wi-Fi candidates and to build a Wi-Fi configuration. The constructor
 * fetches the ConnMO node through ANDSF GET commands and caches its address, address type and
 * bearer. It then fetches a matching extension node; both lookups depend on connMoUri, which the
 * first lookup sets. checkCriteria trims the candidate list to the configured SSID and checks the
 * access network area. generateWifiConfiguration reads the WLAN bearer parameters to build an
 * ObservedAccessPoint, and the captive-portal methods read the cached extension node.
 */
package com.selvavik.offload.agent.policy;

import android.util.Pair;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.network.wlan.EapWifiConfiguration;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.statistics.CaptivePortalType;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Command.CommandType;
import com.selvavik.syncml.model.Item;
import com.selvavik.util.AgentLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DiscoveryInformation extends Policy {
	
	private DataNode accessNetworkInformationRefNode;
	/**
	 * Stays -1 when the policy node has no AccessNetworkType value; checkCriteria only goes on
	 * when it is 3, the WLAN type.
	 */
	int accessNetworkType = -1;
	private DataNode connMoExtNode;
	
	/**
	 * Filled by getAccessNetworkInformationRefNode and read later by
	 * getAccessNetworkInformationRefExtNode and generateWifiConfiguration to build data-model
	 * URIs.
	 */
	String connMoUri;
	/**
	 * The Addr value of the referenced ConnMO node; checkCriteria matches access point names
	 * against it and generateWifiConfiguration uses it as the SSID.
	 */
	String addr;
	String addrType;
	String bearerType;
	
	public DiscoveryInformation() {
		super();
	}

	public DiscoveryInformation(DataNode node) {
		super(node);
		// Must run before getAccessNetworkInformationRefExtNode at the end of the constructor,
		// because this call is what sets connMoUri; with the order swapped, the extension lookup
		// would find connMoUri null and return null.
		accessNetworkInformationRefNode = getAccessNetworkInformationRefNode();
		if (accessNetworkInformationRefNode != null) {
			addrType = (String)accessNetworkInformationRefNode.getChild("AddrType").getValue();
			addr = (String) accessNetworkInformationRefNode.getChild("Addr").getValue();
			bearerType = (String)accessNetworkInformationRefNode.getChild("BearerType").getValue();
		}
		if (node != null) {
			DataNode accessNetworkTypeNode = node.getChild("AccessNetworkType");
			if (accessNetworkTypeNode != null && accessNetworkTypeNode.getValue() != null) {
				accessNetworkType = (Integer)accessNetworkTypeNode.getValue();
			}
		}
		
		connMoExtNode = getAccessNetworkInformationRefExtNode();
	}
	
	/**
	 * Accepts only a ConnMO that describes an SSID over a WLAN bearer. It trims validWifiEntries
	 * in place, then delegates to the AccessNetworkArea validity check; every other path returns
	 * an unmet status.
	 */
	public CriteriaStatus checkCriteria(List<AccessPoint> validWifiEntries) {
		if (null == this.node) {
			AgentLog.debug("DiscoveryInformation::checkCriteria this.node is null");
			return new CriteriaStatus(false);
		} else if (3/*WLAN*/ == accessNetworkType) {
			if (accessNetworkInformationRefNode != null) {	
				if (addrType.equals("SSID") && bearerType.equals("WLAN")) {
					// deletes the entries which are not in the Discovery Information, up to the first one that is
					boolean isInAddr = false;
					// Removes leading entries until the first type-3 entry whose name equals addr;
					// that entry and everything after it stay. For example, with addr "home" and
					// entries named [cafe, home, shop], only cafe is removed; if no entry matches,
					// the list ends empty and the result is unmet.
					for ( Iterator<AccessPoint> i = validWifiEntries.iterator(); i.hasNext(); ) {
						AccessPoint ap = i.next();
						if ( (ap.getType() == 3) && 
							addr.equals(ap.getName()) ) {
							// this access point is in the addr URI from the Discovery Information, not delete
							isInAddr = true;
							break;
						} else {
							i.remove();
						}
					}
					if (!isInAddr) {
						return new CriteriaStatus(false);
					}
					
					// The area criterion receives null as its list argument rather than the
					// trimmed list.
					ValidityAreaCriteria av = new ValidityAreaCriteria(this.node.getChild("AccessNetworkArea"));
					return av.isActivateCriteriaMet(null);
				}
			}
		}
		return new CriteriaStatus(false);
	}
	
	/**
	 * Fetches the ConnMO extension node with a GET on the ANDSF API. It returns null when
	 * connMoUri is unset, the agent is missing or the command fails.
	 */
	private DataNode getAccessNetworkInformationRefExtNode() {
		if (null == connMoUri) {
			AgentLog.error("DiscoveryInformation::getAccessNetworkInformationRefExtNode error uriConnMoNode is null");
			return null;
		}
		// Only the last path segment is used. For "./ConnMO/ap1" the extension node is read from
		// "./ANDSF/Ext/Selvavik/ConnMOExt/ap1".
		List<String> uriConnMoNodeList = Arrays.asList(connMoUri.split("/"));
		// split never yields a null list; it is empty only when connMoUri holds nothing but
		// slashes, which leaves no last segment to use.
		if (uriConnMoNodeList == null || uriConnMoNodeList.isEmpty()) {
			AgentLog.error("DiscoveryInformation::getAccessNetworkInformationRefExtNode not enough data is connmoRef");
			return null;
		}
		
		String uriConnMoExtNode = "./ANDSF/Ext/Selvavik/ConnMOExt/" + uriConnMoNodeList.get(uriConnMoNodeList.size()-1);
		List<Item> items = new ArrayList<Item>(1);
		items.add(new Item(uriConnMoExtNode, Item.Format.NODE, null));
		Command cmd = new Command(CommandType.GET, 4, "", items);
		
		OffloadAgent agent = OffloadAgent.getInstance();
		if (agent == null) {
			AgentLog.error("DiscoveryInformation::getAccessNetworkInformationRefExtNode error no agent Instance");
			return null;
		}
		com.selvavik.andsf.policy.HandleResult result = agent.getAndsfApi().execute(cmd);
		if (!result.isSuccess()) {
			AgentLog.debug("DiscoveryInformation::getAccessNetworkInformationRefExtNode " + 
					"get command (" + uriConnMoExtNode + " failed, reason: " + result.getError());
			return null;
		}
		
		// The result data is keyed by the requested URI, so the lookup uses the same string that
		// was sent; it yields null if that key is absent.
		return result.getData().get(uriConnMoExtNode);
	}
	
	/**
	 * Returns the AccessNetworkInformationReference Node which is
	 * part of the connmo uri referenced in the discovery information
	 * @return the access network information reference node, 
	 * null if cannot be retrieved
	 */
	public DataNode getAccessNetworkInformationRefNode() {
		if (null == this.node) {
			AgentLog.error("DiscoveryInformation::getAccessNetworkInformationRefNode error this.node is null");
			return null;
		}
		
		DataNode accessNetworkInformationRef = this.node.getChild("AccessNetworkInformationRef");
		if (accessNetworkInformationRef == null) {
			AgentLog.error("DiscoveryInformation::getAccessNetworkInformationRefNode error does not have child 'AccessNetworkInformationRef'");
			return null;
		}
		
		String connMoRef = (String)accessNetworkInformationRef.getValue();
		if (connMoRef == null) {
			AgentLog.error("DiscoveryInformation::getAccessNetworkInformationRefNode error connmoRef is null");
			return null;
		}
		
		// Side effect relied on by the constructor and by generateWifiConfiguration, which build
		// URIs from connMoUri.
		connMoUri = connMoRef;
		
		List<Item> items = new ArrayList<Item>();
		items.add(new Item(connMoRef, Item.Format.NODE, null));
		Command cmd = new Command(CommandType.GET, 4, "", items);
		
		OffloadAgent agent = OffloadAgent.getInstance();
		if (agent == null) {
			AgentLog.error("DiscoveryInformation::getAccessNetworkInformationRefNode error no agent Instance");
			return null;
		}
		com.selvavik.andsf.policy.HandleResult result = agent.getAndsfApi().execute(cmd);
		if (!result.isSuccess()) {
			AgentLog.error("DiscoveryInformation::getAccessNetworkInformationRefNode " + 
					"get command (" + connMoRef + " failed, reason: " + result.getError());
			return null;
		}
		
		return result.getData().get(connMoRef);
	}
	
	/**
	 * Generates the Wifi Configuration based on the Discovery Information.
	 * <p>
	 * When several WEP keys are configured, the one with the lowest index is used.
	 * 
	 * @param validEntries the access points matching the policy
	 * @param isDefiniteMatch whether the address of the first entry is set as the BSSID
	 * @return the result together with the WiFi configuration, null if there are no entries
	 */
	public Pair<ConnectionResult, ObservedAccessPoint> generateWifiConfiguration(
			List<AccessPoint> validEntries, boolean isDefiniteMatch) {
		// Returns null for an empty list but a FAILED pair for every data-model or key problem, so
		// callers must handle both. Key and security settings are applied to config before the
		// BSSID is chosen from the first entry.
		ObservedAccessPoint config = null;
		if (validEntries.isEmpty()) {
			return null;
		}
		
		OffloadAgent agent = OffloadAgent.getInstance();
		if (agent == null) {
			AgentLog.error("DiscoveryInformation::generateWifiConfiguration(..., " + this.connMoUri + ")" + 
					" failed to get Agent instance");
			return Pair.create(ConnectionResult.FAILED, null);		
		}
		
		// Built from connMoUri, so getAccessNetworkInformationRefNode must already have run, as
		// the constructor ensures.
		final String uriBearerParamsWlan = this.connMoUri + "/BearerParams/WLAN";
		// get node "<connmo uri>/BearerParams/WLAN"
		final List<Item> items = new ArrayList<Item>();
		items.add(new Item(uriBearerParamsWlan, Item.Format.NODE, null));
		final Command cmd = new Command(CommandType.GET, 4, "", items);
		com.selvavik.andsf.policy.HandleResult result = agent.getAndsfApi().execute(cmd);
		if (!result.isSuccess()) {
		   	AgentLog.error("DiscoveryInformation::generateWifiConfiguration(..., " + this.connMoUri + ")" + 
		   			" failed, data model access error : " + result.getError());
		   	return Pair.create(ConnectionResult.FAILED, null);
		}
		
		final DataNode wlanBearer = result.getData().get(uriBearerParamsWlan);	
		if (wlanBearer == null) {
			AgentLog.error("DiscoveryInformation::generateWifiConfiguration(..., " + this.connMoUri + ")" + 
					" failed to get uriBearerParamsWlan '" + uriBearerParamsWlan + "' from command result");
		   	return Pair.create(ConnectionResult.FAILED, null);
		}
		
		final DataNode ssidList = wlanBearer.getChild("SSIDList");

		final DataNode wpaPskNode = wlanBearer.getChild("WpaPsk");

		// process the WifiConfig element
		config = new ObservedAccessPoint();
		// A WPA pre-shared key is accepted only in text form; a hex-typed key makes the whole
		// generation fail instead of being skipped.
		if (wpaPskNode != null) {
			final DataNode keyTypeHex = wpaPskNode.getChild("KeyTypeHex");
			final Boolean isKeyTypeHex = (Boolean)keyTypeHex.getValue();
			if (isKeyTypeHex) {
				AgentLog.error("DiscoveryInformation::generateWifiConfiguration(..., " + this.connMoUri + 
						") failed, incorrect password format");
				return Pair.create(ConnectionResult.FAILED, null);
			}
			
			DataNode data = wpaPskNode.getChild("Data");
			config.setKey((String)data.getValue());
		}
		
		final DataNode securityMode = wlanBearer.getChild("SecMode");		
		String secModeValue = (String)securityMode.getValue();
		config.setSsid(addr);
		config.setSecurityMode(secModeValue);
		// The comparison ignores case, so values such as "802.1X" or "WEP" also select these
		// branches.
		if (secModeValue.toLowerCase().equals("802.1x")) {
			String uriToEapRef = uriBearerParamsWlan + "/ToEAPRef";
			
			// get node "<connmo uri>/BearerParams/WLAN/ToEAPRef"
			final List<Item> toEapRefItems = new ArrayList<Item>();
			toEapRefItems.add(new Item(uriToEapRef, Item.Format.NODE, null));			
			final Command toEapRefCmd = new Command(CommandType.GET, 4, "", toEapRefItems);
			com.selvavik.andsf.policy.HandleResult eapRefResult = agent.getAndsfApi().execute(toEapRefCmd);
			// If the ToEAPRef GET fails, the plain configuration built so far is kept and
			// returned. Only a successful GET with no node for the URI is treated as a failure.
			if (eapRefResult.isSuccess()) {
				final DataNode toEapRefNode = eapRefResult.getData().get(uriToEapRef);
				if (toEapRefNode == null) {
					AgentLog.error("DiscoveryInformation::generateWifiConfiguration(..., " + this.connMoUri + ")" + 
							" failed to get EAPRefNode (target: " + uriToEapRef + " return failure");
					return Pair.create(ConnectionResult.FAILED, null);
				}
				// An EAP reference with children replaces config with a fresh EapWifiConfiguration
				// carrying the SSID and mode, so a WpaPsk key set on the earlier object is not
				// carried over.
				if(toEapRefNode.getChildren().size() > 0) {
					EapWifiConfiguration eapConfig = new EapWifiConfiguration();
					eapConfig.setSsid(addr);
					eapConfig.setSecurityMode(secModeValue);
					if (eapConfig.configureEap(toEapRefNode) == WifiConnector.ConnectionStatus.FAILED) {
						return Pair.create(ConnectionResult.FAILED, null);
					}
					
					config = eapConfig;
				}
	        }
		} else if (secModeValue.toLowerCase().equals("wep")) {
			final DataNode wepKey = wlanBearer.getChild("WepKey");
			if (wepKey == null) {
				AgentLog.error("DiscoveryInformation::generateWifiConfiguration(..., " + this.connMoUri + ")" + 
						" failed to get WepKey node");
				return Pair.create(ConnectionResult.FAILED, null);
			}
			
			int keyIndex = Integer.MAX_VALUE;
			String selectedKey = null;
			
			Map<String, DataNode> children = wepKey.getChildren();
			if (children == null) {
				AgentLog.error("DiscoveryInformation::generateWifiConfiguration(..., " + this.connMoUri + ")" + 
						" failed to get WepKey children");
				return Pair.create(ConnectionResult.FAILED, null);
			}
			// Only entries with both Index and Data count, and the strict comparison keeps the
			// first entry seen among equal indexes. For indexes 2 and 0, the key with index 0 is
			// chosen.
			for (Map.Entry<String, DataNode> entry : children.entrySet()) {
				DataNode node = entry.getValue();
				if (node != null) {
					DataNode nodeKeyIndex = node.getChild("Index");
					DataNode nodeData = node.getChild("Data");
					if (nodeKeyIndex != null && nodeData != null) {
						if ((Integer)nodeKeyIndex.getValue() < keyIndex) {
							// select the key with the lowest index
							keyIndex = (Integer)nodeKeyIndex.getValue();
							selectedKey = (String)nodeData.getValue();
						}						
					}
				}
			}
			if (selectedKey == null) {
				AgentLog.error("DiscoveryInformation::generateWifiConfiguration(..., " + this.connMoUri + ")" + 
						" failed no wep key found");
				return Pair.create(ConnectionResult.FAILED, null);
			}
			
			config.setKey(selectedKey);			
			config.applySecurityMode();
		} else { // other security modes
			config.applySecurityMode();
		}
		
		// With isDefiniteMatch the configuration is pinned to the first entry's address; otherwise
		// the BSSID is left blank so any access point with the SSID can be used.
		final AccessPoint ap =  validEntries.iterator().next();
		if (isDefiniteMatch) {
			config.setBssid(ap.getAddress());
		} else {
			config.setBssid("");
		}
		return Pair.create(ConnectionResult.OK, config);
	}
	
	/**
	 * Reads from the extension node fetched once in the constructor, so it returns null whenever
	 * that fetch failed.
	 */
	public DataNode getCaptivePortalInfos() {
		if (connMoExtNode == null) {
			AgentLog.debug("DiscoveryInformation::getCaptivePortalInfos no connMoExtNode");
			return null;
		}
		
		DataNode captivePortalNode = connMoExtNode.getChild("CaptivePortal");
		if (captivePortalNode == null) {
			AgentLog.debug("DiscoveryInformation::getCaptivePortalInfos connMoExtNode has no child 'CaptivePortal'");
			return null;
		}
		
		return captivePortalNode;
	}
	
	/**
	 * Maps the Technology value: 1 gives WISPR1, 2 gives WISPR2, and any other value gives
	 * UNKNOWN. NONE is returned only when there is no captive-portal data at all.
	 */
	public CaptivePortalType getCaptivePortalTechnology() {
		final DataNode captivePortalInfos = getCaptivePortalInfos();
		if (captivePortalInfos == null) {
			return CaptivePortalType.NONE;
		}
		
		final DataNode technology = captivePortalInfos.getChild("Technology");
		CaptivePortalType technologyType;
		try {
			// A missing Technology node or value maps to UNKNOWN.
			switch ((Integer)technology.getValue()) {
				case 1:
					technologyType = CaptivePortalType.WISPR1;
					break;
				case 2:
					technologyType = CaptivePortalType.WISPR2;
					break;
				default:
					technologyType = CaptivePortalType.UNKNOWN;
					break;
			}
		} catch (NullPointerException e) {
			AgentLog.error("DiscoveryInformation::getCaptivePortalInfos failed to parse captive portal technology, got " + technology);
			return CaptivePortalType.UNKNOWN;
		}
		AgentLog.debug("DiscoveryInformation::getCaptivePortalInfos captive portal technology, got " + technologyType);
		return technologyType;
	}
	
}

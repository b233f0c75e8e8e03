package com.selvavik.offload.agent.policy;

import com.selvavik.andsf.policy.DataNode;

import java.util.Date;

/**
 * Base for policies backed by a device management tree node; node and uri may each be null.
 */
public abstract class Policy {
	protected DataNode node;
	protected String uri;
	
	public Policy() {
		this.node = null;
		uri = null;
	}

	/**
	 * The uri is not taken from the node; it has to be set separately with setUri.
	 */
	public Policy(DataNode node) {
		this.node = node;
		uri = null;
	}
	
	
	/**
	 * Return the uri of the policy
	 * @return the URI of the policy, null if not set
	 */
	public String getUri() {
		return uri;
	}
	
	
	/**
	 * Set the URI of the policy
	 * @param uri the URI of the policy
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	
	/**
	 * Return the node of the policy that is stored in the device management tree. 
	 * @return the node that belongs to the policy, null if the policy does not have 
	 * a node in the device management tree
	 */
	public DataNode getNode() {
		return node;
	}
	
	
	/**
	 * Set the node that belongs to this policy
	 * @param node the node that belongs to this policy
	 */
	public void setNode(DataNode node) {
		this.node = node;
	}
	
	
	/**
	 * Returns the value of the RulePriority node of the policy.
	 * @return the priority of the policy, default value is 250 if there is no RulePriority node
	 */
	public int getRulePriority() {
		// A policy without a node gets the same default priority, 250, as one without a
		// RulePriority child.
		if (node == null) {
			return 250;
		}
		
		DataNode rulePriorityNode = node.getChild("RulePriority");
		int result = 250;
		
		if (rulePriorityNode == null) {
			return result;
		}
		
		try {
			// The value must already be an Integer. A non-integer value throws ClassCastException,
			// which this catch does not handle.
			result = (Integer)rulePriorityNode.getValue();
		} catch (NumberFormatException e) {
			// default value is returned
		}
		
		return result;
	}
	
	
	/**
	 * Returns the date of the policy node.
	 * @return the date of the policy, null here
	 */
	public java.util.Date getDate() {
		// Always null here.
		return null;
	} 

	
	@Override
	public String toString() {
		return 
			getClass().getName() + "(" +
				"uri: " + (uri != null ? uri : "-null-") +
				" node: " + (node != null ? node : "-null-") +
			")";
	}


	/**
	 * The result of a connection attempt.
	 *
	 */
	public static enum ConnectionResult {
		/** Connection was performed successfully. */
		OK,
		/** The current radio type has been activated (for mobile data). */
		CONNECTED,
		/** The current radio type was already activated (for mobile data). */
		ALREADY_CONNECTED,
		/** The user connected themselves to a policy specified wifi AP. */
		CONNECTED_USER_DEFINED,
		/** Connection failed. */
		FAILED,
		/** There is no data connection available. */
		FAILED_NO_CONNECTION,
		/** There is no connection interface available. */
		FAILED_NO_INTERFACE,
		/** Failed as the policy could not be activated. */
		FAILED_NOT_AVAILABLE,
		/** A silent failure, i.e. do not notify the user. */
		FAILED_SILENT,
		/** Authentication failed (a successful associate wasn't forthcoming even though presented the right credentials. */
		FAILED_AUTH,
		/** Wifi AP did not effected authentication within the allotted time. */
		FAILED_L2_TIMEOUT,
		/** After a wifi connection was established, there wasn't a match to the injected wlan element. */
		FAILED_WRONG_BSSID,
		/** Invalid/incomplete configuration (transient problem). */
		FAILED_CONFIGURATION,
		/** An unknown problem has occurred. */
		UNKNOWN;
		
		/**
		 * Was the connection established?.
		 * @return <code>true</code> if yes, <code>false</code> if not
		 */
		public boolean isConnected() {
			// OK is counted as neither connected nor failed, and UNKNOWN is also in neither set.
			return equals(CONNECTED) || equals(ALREADY_CONNECTED) || equals(CONNECTED_USER_DEFINED);
		}
		
		
		/**
		 * Did the connection fail?.
		 * @return <code>true</code> if yes, <code>false</code> if not
		 */
		public boolean isFailed() {
			// Every FAILED_* constant counts, so a new failure value must be added here as well.
			return equals(FAILED) || equals(FAILED_NO_CONNECTION) || equals(FAILED_NO_INTERFACE)
					|| equals(FAILED_NOT_AVAILABLE) || equals(FAILED_SILENT) || equals(FAILED_AUTH)
					|| equals(FAILED_L2_TIMEOUT) || equals(FAILED_CONFIGURATION) || equals(FAILED_WRONG_BSSID);
		}		
	}
	
	/**
	 * The Result of activating or deactivating a policy 
	 *
	 */
	public static enum ActivationResult {
		OK,
		FAILED,
		SILENT_FAILURE
	}
}

package com.selvavik.offload.agent.datausage;

/**
 * Immutable class of all Data Usage Enums/Inner Classes
 * 
 */
public final class DataUsageTypes {

	/**
	 * Enumeration of all possible network types (for GSM networks).
	 */
	public enum NetworkGeneration {
		/**
		 * Used to bucket mobile traffic; a null generation means mobile traffic is not recorded.
		 */
		type2G, type3G, type4G;
	}
}

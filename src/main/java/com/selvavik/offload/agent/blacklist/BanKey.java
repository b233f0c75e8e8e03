package com.selvavik.offload.agent.blacklist;

import java.util.Date;

/**
 * A ban of a whole policy, keyed by its URI; the expiry plays no part in equality, so a key
 * without one finds the dated entry.
 */
public class BanKey extends BlacklistEntry {

	protected String policyUri;

	public BanKey(String policyUri) {
		this(policyUri, null);
	}

	public BanKey(String policyUri, Date endOfLife) {
		super();
		this.policyUri = policyUri;
		this.endOfLife = endOfLife;
	}

	public String getPolicyUri() {
		return this.policyUri;
	}

	/**
	 * Hashes the URI alone to match equals, so a key with or without an expiry lands in the same
	 * bucket; a null URI hashes to 0.
	 */
	@Override
	public int hashCode() {
		return (policyUri == null) ? 0 : policyUri.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof, so an instance of a subclass never equals a BanKey,
		// even with the same URI.
		if (obj == null || getClass() != obj.getClass())
			return false;
		BanKey other = (BanKey) obj;
		return (policyUri == null) ? other.policyUri == null : policyUri.equals(other.policyUri);
	}

	@Override
	public String toString() {
		return "BanKey [endOfLife=" + endOfLife + ", policyURI=" + policyUri + "]";
	}
}

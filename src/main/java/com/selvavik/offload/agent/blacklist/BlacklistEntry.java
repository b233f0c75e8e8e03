/*
 * Base for blacklist entries, holding the end-of-life that Blacklist.removeExpired checks.
 */
package com.selvavik.offload.agent.blacklist;

import java.util.Date;

public abstract class BlacklistEntry {
	
	protected Date endOfLife;
	
	public BlacklistEntry() {
		super();
	}
	
	public Date getEndOfLife() {
		return this.endOfLife;
	}

}

/*
 * Lock-guarded list of blacklist entries whose identity is their equals method, so an entry type's
 * equals decides which entries replace each other. snapshot copies the list so callers can iterate
 * without holding the lock.
 */
package com.selvavik.offload.agent.blacklist;

import com.selvavik.util.AgentLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Blacklist {
	
	// Specializations should use synchronized as well!
	protected List<BlacklistEntry> entries = new ArrayList<BlacklistEntry>();
	
	public synchronized boolean contains(BlacklistEntry element){
		
		return entries.contains(element);
	}
	
	public synchronized BlacklistEntry find(BlacklistEntry element){
		
		// Returns the stored instance, whose end-of-life can differ from the argument's.
		int index = entries.indexOf(element);
		
		if (index >= 0){
			return entries.get(index);
		}
		else{
			return null;
		}
	}
	
	public synchronized void add(BlacklistEntry element) {

		AgentLog.debug("Blacklist::add "+"Element="+element);
		
		// Removing first drops an equal older entry, so each identity appears once and the newest
		// copy sits at the end.
		entries.remove(element);
        entries.add(element);  
            
	}

	public synchronized void clear() {
		
		entries.clear();
	}
	
	public synchronized void removeExpired(){
		
		Date currentDate = new Date();
		
		Iterator<BlacklistEntry> iter = entries.iterator();
		
		while (iter.hasNext()) {
			
			BlacklistEntry blackListElement = iter.next();
			
			// Strictly before now, so an entry expiring exactly now stays; removing through the
			// iterator avoids a concurrent modification error.
			if (blackListElement.getEndOfLife().before(currentDate)) {
				
				AgentLog.debug("Blacklist::cleanUp, Will remove from blacklist " + blackListElement);
				iter.remove();
			}
		}
	
	}

	/**
	 * Get snapshot of entries in Blacklist
	 */
	public synchronized List<BlacklistEntry> snapshot() {
		return new ArrayList<BlacklistEntry>(entries);
	}

}

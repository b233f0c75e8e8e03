/*
 * Keeps only the access points a prioritized-access subtree allows and reorders them by priority.
 * The constructor wraps each child node in a PrioritizedAccessImpl and sorts the wrappers once, by
 * AccessNetworkPriority from lowest to highest. checkActivate rewrites the caller's list in place
 * in that order, and checkDeactivate always reports not available.
 */
package com.selvavik.offload.agent.policy;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.network.AccessPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Replaces the input list with the available radio interfaces that match the
 * criteria, ordered by access priority. So one might consider
 * this criteria as a "sort".
 * 
 * @see Policy
 */
public class PrioritizedAccessCriteria extends Criteria {
	
	/**
	 * Getters return -1 or null when the node or child is missing; the ordering compares priority
	 * only, so two entries with the same priority compare as equal even when equals says they
	 * differ.
	 */
	public static class PrioritizedAccessImpl implements Comparable<PrioritizedAccessImpl>{
		private DataNode node;

		@Override
		public int compareTo(PrioritizedAccessImpl another) {
			return this.compareByPriority(another);
		}
		
		public PrioritizedAccessImpl(DataNode node) {
			this.node = node;
		}
		
		public int getAccessTechnology() {
			int result = -1;
			if (node != null) {
				DataNode child = node.getChild("AccessTechnology");
				// The stored value must be an Integer, or the cast throws ClassCastException.
				if (child != null)
					result = (Integer) child.getValue();
			}
			return result;
		}
		
		public int getAccessPriority() {
			int result = -1;
			if (node != null) {
				DataNode child = node.getChild("AccessNetworkPriority");
				if (child != null)
					result = (Integer) child.getValue();
			}
			return result;
		}
		
		public String getAccessId() {
			String result = null;
			if (node != null) {
				DataNode child = node.getChild("AccessId");
				if (child != null)
					result = (String) child.getValue();
			}
			return result;
		}
		
		/**
		 * Lowest value first, so an entry with no priority (-1) sorts before all others; example
		 * priorities 3, 1, -1 sort to -1, 1, 3.
		 */
		public int compareByPriority(PrioritizedAccessImpl another) {
			return (Integer.valueOf(this.getAccessPriority())).compareTo((Integer.valueOf(another.getAccessPriority())));
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((node == null) ? 0 : node.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PrioritizedAccessImpl other = (PrioritizedAccessImpl) obj;
			if (node == null) {
				if (other.node != null)
					return false;
			} else if (!node.equals(other.node))
				return false;
			return true;
		}
		/**
		 * The technology must equal the access point's type; technology 1 then matches any name,
		 * while any other technology also needs a non-null AccessId equal to the access point's
		 * name.
		 */
		public boolean matches(AccessPoint media) {
			if (media == null)
				return false;
			return	getAccessTechnology() == media.getType() &&
					((getAccessTechnology() == 1) ||
					(getAccessId() != null && getAccessId().equals(media.getName()))) ;
		}
		
		@Override
		public String toString() {
			return "PrioritizedAccessImpl(technology: " + getAccessTechnology() + " priority: " + getAccessPriority() + " access: " + getAccessId() + ")";
			
		}
	};

	/**
	 * Sorted once in the constructor; Collections.sort is stable, so entries with the same
	 * priority keep the map's iteration order.
	 */
	List<PrioritizedAccessImpl> prioritizedAccesses = new ArrayList<PrioritizedAccessImpl>();
	
	protected DataNode node;
	public PrioritizedAccessCriteria(DataNode prioritizedAccessNode) {
		this.node = prioritizedAccessNode;
		if (node != null) {
			Map<String, DataNode> priorityAccessList = prioritizedAccessNode.getChildren();
			for ( final Map.Entry<String, DataNode> entry : priorityAccessList.entrySet() ) {
				final DataNode priorityNode = entry.getValue();
				prioritizedAccesses.add(new PrioritizedAccessImpl(priorityNode));
			}
		}
		Collections.sort(prioritizedAccesses);
	}
	
	@Override
	protected CriteriaStatus checkActivate(List<AccessPoint> inOutAccessPoints) {
		// The copy is needed because the same list is both input and output; clearing it first
		// would otherwise lose the candidates.
		List<AccessPoint> selected = new ArrayList<AccessPoint>(inOutAccessPoints);
		inOutAccessPoints.clear();

		// An access point matched by two entries is added twice. Example: entries of priority 1
		// and 2 both matching point A give [A, A].
		for (PrioritizedAccessCriteria.PrioritizedAccessImpl access : prioritizedAccesses) {
			for (final AccessPoint radioInterface : selected) {
				if (access.matches(radioInterface))
					inOutAccessPoints.add(radioInterface);
			}
		}
		return new CriteriaStatus(!inOutAccessPoints.isEmpty());
	}

	@Override
	protected CriteriaStatus checkDeactivate(AccessPoint accessPoint) {
		return new CriteriaStatus(false);
	}

	@Override
	protected String getName() {
		return "PrioritizedAccess";
	}
}

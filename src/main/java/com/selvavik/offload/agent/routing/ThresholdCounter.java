/*
 * Keeps a running total for each name and reports whether a name's total has reached a fixed
 * threshold.
 */
package com.selvavik.offload.agent.routing;

import java.util.HashMap;
import java.util.Map;

public class ThresholdCounter {

	Map<String, Integer> counts = new HashMap<String, Integer>();
	int threshold;

	public ThresholdCounter(int threshold) {
		super();
		this.threshold = threshold;
	}

	public void addCount(String name, int count) {

		Integer current = counts.get(name);
		if (current != null) {
			// Counts accumulate. With a threshold of 5, adding 2 and then 3 for a name makes
			// reachedThreshold true, and a negative count lowers the total.
			count += current.intValue();
		}
		counts.put(name, count);
	}

	public void remove(String name) {
		if (counts.containsKey(name)) {
			counts.remove(name);
		}
	}

	public boolean reachedThreshold(String name) {
		if (counts.containsKey(name)) {
			return counts.get(name) >= threshold;
		} else {
			return false;
		}
	}
}

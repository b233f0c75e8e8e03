/*
 * Checks a TimeOfDay subtree by building a fresh TimeOfDay for each child interval on every call,
 * so no time state is kept between calls. Activation is met when any interval is active now.
 * getLatestTime supplies the next time the result can change, and checkActivate attaches that time
 * to the status.
 */
package com.selvavik.offload.agent.policy;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.network.AccessPoint;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implements the TimeOfDay database subtree criteria.<br />
 *
 * It will check, depending on current time of the day and date, and given intervals, if TimeOfDay data node
 * matches, i.e. if at least one of the intervals matches, the criteria is considered matched.
 * 
 * @see Policy
 * @see Criteria
 */
public class TimeOfDayCriteria extends Criteria {

	private DataNode timeOfDayNode;
	
	public TimeOfDayCriteria(DataNode timeOfDayNode) {
		this.timeOfDayNode = timeOfDayNode;
	}

	@Override
	protected CriteriaStatus checkActivate(List<AccessPoint> inOutAccessPoints) {
		CriteriaStatus result = checkTimeOfDayNode(this.timeOfDayNode);
		result.setNextEvaluation(getLatestTime());
		return result;
	}

	@Override
	protected CriteriaStatus checkDeactivate(AccessPoint accessPoint) {
		// Reuses the activation check and marks the status for deactivation exactly when no
		// interval is active.
		CriteriaStatus result = checkActivate(null);
		result.deactivate(! result.isAvailable());
		return result;
	}

	private CriteriaStatus checkTimeOfDayNode(DataNode timeOfDayNode) {
		CriteriaStatus result = null;

		// A missing or childless TimeOfDay node places no limit, so it counts as matched.
		if (timeOfDayNode == null) {
			result = new CriteriaStatus(true);
		}
		else {
			Map<String, DataNode> timeIntervals = timeOfDayNode.getChildren();
			if (timeIntervals.size() == 0) {
				result = new CriteriaStatus(true);
			}
			else {
				for (Entry<String, DataNode> intervalEntry : timeIntervals.entrySet()) {
					DataNode intervalNode = intervalEntry.getValue();
					TimeOfDay timeOfDay = new TimeOfDay(intervalNode);

					if (timeOfDay.isActive()) {
						return new CriteriaStatus(true);
					}
				}
				result = new CriteriaStatus(false);
			}
		}
		return result;
	}

	/**
	 * Each interval's getNextActiveTime returns its start when that is still ahead, and otherwise
	 * its stop. The first accepted value must be after now, and later values only need to be
	 * earlier, so the earliest boundary wins; null when no interval gives one.
	 */
	public Date getLatestTime() {
		Date result = null;
		if (this.timeOfDayNode != null) {
			Map<String, DataNode> timeIntervals = this.timeOfDayNode.getChildren();
			if (timeIntervals.size() != 0) {
				final Date now = new Date();
				for (Entry<String, DataNode> intervalEntry : timeIntervals.entrySet()) {
					TimeOfDay timeOfDay = new TimeOfDay(intervalEntry.getValue());
					Date when = timeOfDay.getNextActiveTime();

					if ((when != null) && ((result == null)?(now.before(when)):(result.after(when))))
						result = when;
				}
			}
		}
		return result;
	}

	@Override
	protected String getName() {
		return "TimeOfDayCriteria";
	}
}

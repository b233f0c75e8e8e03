package com.selvavik.offload.agent.policy;

import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.util.AgentLog;

import java.util.List;

/**
 * Abstract class representing a criteria type. Criteria are chained together. Each link
 * evaluates one aspect of the networks availability. Note all network criterias must
 * be met in order for the network to be available for offloading.
 */
public abstract class Criteria
{
    /**
     * Singly linked chain of criteria; append adds to the tail recursively.
     */
    private Criteria next;

    public void append(Criteria criteria)
    {
        if (next == null) {
            next = criteria;
        }
        else {
            next.append(criteria);
        }
    }

    /**
     * Activation goes down the chain only while each link is available, so the first failing link
     * decides the result.
     */
    public CriteriaStatus isActivateCriteriaMet(List<AccessPoint> candidates)
    {
        AgentLog.debug(getName() + ".isActivateCriteriaMet(" + candidates + ")");
        CriteriaStatus status = checkActivate(candidates);
        AgentLog.debug(getName() + ".isActivateCriteriaMet(" + candidates + ") = " + status);

        if (status.isAvailable() && next != null) {
            CriteriaStatus nextStatus = next.isActivateCriteriaMet(candidates);
            mergeNextEvaluation(status, nextStatus);
            mergeBlacklistDuration(status, nextStatus);
            propagatePerBssid(status, nextStatus);
            // The deepest evaluated status is returned, carrying the earliest nextEvaluation, the
            // longest blacklist and any perBssid flag from earlier links.
            return nextStatus;
        }
        return status;
    }

    private void propagatePerBssid(CriteriaStatus lastStatus, CriteriaStatus nextStatus)
    {
        if (lastStatus.isPerBssid()) {
            nextStatus.setPerBssid(true);
        }
    }

    private void mergeBlacklistDuration(CriteriaStatus lastStatus, CriteriaStatus nextStatus)
    {
        nextStatus.setBlacklistDuration(Math.max(lastStatus.getBlacklistDuration(),
                nextStatus.getBlacklistDuration()));
    }

    private void mergeNextEvaluation(CriteriaStatus lastStatus, CriteriaStatus nextStatus)
    {
        // Keeps the earlier of the two dates; a null date means none, so the other date wins.
        if (lastStatus.getNextEvaluation() != null) {
            if (nextStatus.getNextEvaluation() == null
                    || lastStatus.getNextEvaluation().before(nextStatus.getNextEvaluation())) {
                nextStatus.setNextEvaluation(lastStatus.getNextEvaluation());
            }
        }
    }

    public CriteriaStatus isDeactivateCriteriaMet(AccessPoint currentAp)
    {
        AgentLog.debug(getName() + ".isDeactivateCriteriaMet(" + currentAp + ")");
        CriteriaStatus status = checkDeactivate(currentAp);
        AgentLog.debug(getName() + ".isDeactivateCriteriaMet(" + currentAp + ") = " + status);

        // Deactivation stops at the first link that reports true, meaning the AP should be left;
        // otherwise later links are asked.
        if (!status.isAvailable() && next != null) {
            CriteriaStatus nextStatus = next.isDeactivateCriteriaMet(currentAp);
            mergeNextEvaluation(status, nextStatus);
            mergeBlacklistDuration(status, nextStatus);
            return nextStatus;
        }
        return status;
    }

    /**
     * Checks the criteria to see if the supplied access points are candidates for offloading.
     */
    protected abstract CriteriaStatus checkActivate(List<AccessPoint> candidates);

    /**
     * Checks whether the current criteria can be met by the current common access point that we
     * have connected too.
     */
    protected abstract CriteriaStatus checkDeactivate(AccessPoint currentAp);

    protected abstract String getName();
}

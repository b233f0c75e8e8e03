/*
 * Holds the outcome of one Criteria check: whether it was met, an optional blacklist duration in
 * seconds, when to evaluate again, whether the result applies per BSSID, and the stop reason to
 * report. The Criteria chain merges these values from link to link, keeping the larger duration
 * and the earlier next evaluation.
 */
package com.selvavik.offload.agent.policy;

import com.selvavik.offload.agent.statistics.OffloadEventType;

import java.util.Date;

/**
 * Class storing status about a criteria.
 */
public class CriteriaStatus
{
    private boolean criteriaMet;
    /**
     * Seconds; 0 means not blacklisted, and isBlacklisted counts only positive values as
     * blacklisted.
     */
    private int blacklistDuration = 0;
    /**
     * Null means no re-evaluation time was given.
     */
    private Date nextEvaluation;
    private boolean perBssid = false;
    /**
     * Used unless a caller sets another reason.
     */
    private OffloadEventType stopReason = OffloadEventType.OFFLOAD_STOP_EVENT_ANDSF_INITIATED;

    public CriteriaStatus(boolean criteriaMet)
    {
        this.criteriaMet = criteriaMet;
    }

    public CriteriaStatus(boolean criteriaMet, int blacklistDuration, Date nextEvaluation)
    {
        this(criteriaMet);
        this.blacklistDuration = blacklistDuration;
        this.nextEvaluation = nextEvaluation;
    }

    public boolean isAvailable()
    {
        return criteriaMet;
    }

    public void deactivate(boolean criteriaMet)
    {
        // Overwrites the met flag with the argument, so passing true marks the status as met.
        this.criteriaMet = criteriaMet;
    }

    /**
     * Returns 0 if not blacklisted, otherwise returns the blacklist duration of this item in
     * seconds.
     */ 
    public int getBlacklistDuration()
    {
        return blacklistDuration;
    }

    public void setBlacklistDuration(int blacklistDuration)
    {
        this.blacklistDuration = blacklistDuration;
    }

    public Date getNextEvaluation()
    {
        return nextEvaluation;
    }

    public void setNextEvaluation(Date nextEvaluation)
    {
        this.nextEvaluation = nextEvaluation;
    }

    public boolean isBlacklisted()
    {
        return blacklistDuration > 0;
    }

    @Override
    public String toString()
    {
        return "CriteriaStatus [criteriaMet=" + criteriaMet + ", blacklistDuration=" + blacklistDuration
                + ", nextEvaluation=" + nextEvaluation + ", perBssid=" + perBssid + "]";
    }

    public boolean isPerBssid()
    {
        return perBssid;
    }

    public void setPerBssid(boolean perBssid)
    {
        this.perBssid = perBssid;
    }

    public OffloadEventType getStopReason()
    {
        return stopReason;
    }

    public void setStopReason(OffloadEventType stopReason)
    {
        this.stopReason = stopReason;
    }
}

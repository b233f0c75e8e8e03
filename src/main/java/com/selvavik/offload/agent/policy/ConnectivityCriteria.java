/*
 * Never blocks activation. On deactivation it reports a drop when there is a current access point
 * and the policy's activator is absent or not connected, blacklisting for a configured period when
 * one is set.
 */
package com.selvavik.offload.agent.policy;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.network.AccessPoint;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A criteria that checks to see if the underlying network is available.
 */
public class ConnectivityCriteria extends Criteria
{
    private IsmpPolicy store;

    public ConnectivityCriteria(IsmpPolicy store)
    {
        this.store = store;
    }

    @Override
    protected CriteriaStatus checkActivate(List<AccessPoint> candidates)
    {
        return new CriteriaStatus(true);
    }

    @Override
    protected CriteriaStatus checkDeactivate(AccessPoint currentAp)
    {
        // A result that is not met lets the Criteria chain move on to the next link, while a true
        // result stops the chain here.
        if (currentAp == null || (store.getActivator() != null && store.getActivator().isConnected())) {
            return new CriteriaStatus(false);
        }
        // blacklist this period
        int blacklistPeriod;
        try{
            blacklistPeriod = Integer.parseInt(AgentConfig.getString("blacklist_qoe_loo_period"));
            if(blacklistPeriod > 0) {
                // The period is in seconds: 30 gives a blacklist duration of 30 and a next
                // evaluation 31 seconds from now. A missing or non-numeric value, or one of 0 or
                // less, falls through to a plain true.
                Date blacklistTime = new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(blacklistPeriod+1));
                return new CriteriaStatus(true, blacklistPeriod, blacklistTime);
            }
        }catch(NumberFormatException e) {}
        // prohibit reactivation
        return new CriteriaStatus(true);
    }

    @Override
    protected String getName()
    {
        return "ConnectivityCriteria";
    }
}

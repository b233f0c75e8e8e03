package com.selvavik.offload.agent.policy;

import com.selvavik.offload.agent.blacklist.BlacklistAccessPoint;
import com.selvavik.offload.agent.network.AccessPoint;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A criteria that checks if an access point has been blacklisted or not by querying the ismp
 * policy.
 */
public class BlacklistCriteria extends Criteria
{
    private IsmpPolicy store;

    public BlacklistCriteria(IsmpPolicy store)
    {
        this.store = store;
    }

    @Override
    protected String getName()
    {
        return "BlacklistCriteria";
    }

    /**
     * Removes blacklisted candidates from the caller's list in place, so later links only see what
     * remains.
     */
    @Override
    protected CriteriaStatus checkActivate(List<AccessPoint> candidates)
    {
        Date banExpiryTime = store.getBanExpiry();

        // If the blacklist is "ban all" then return early
        if (banExpiryTime == null) {
            List<BlacklistAccessPoint> activeEntries = store.getActiveEntries();
            Set<String> poisonSsids = new HashSet<String>();
            boolean poisonedAddress = false;

            for (BlacklistAccessPoint ap : activeEntries) {
                // Once every candidate is removed, the remaining entries cannot change the result.
                if (candidates.isEmpty()) {
                    break;
                }

                Iterator<AccessPoint> iter = candidates.iterator();
                while (iter.hasNext()) {
                    AccessPoint candidate = iter.next();
                    // An entry matching the name with the POISON_BSSID marker forces per-BSSID
                    // handling for the whole result.
                    if (!poisonedAddress && ap.matches(candidate.getName(), "POISON_BSSID")) {
                            poisonedAddress = true;
                    }
                    // Candidates with no name or address are always removed; others only when the
                    // entry matches.
                    if (candidate.getAddress() != null && candidate.getName() != null && !ap.matches(candidate.getName(), candidate.getAddress())) {
                        continue;
                    }
                    iter.remove();
                    if (candidate.getName() != null ) {
                        poisonSsids.add(candidate.getName());
                    }
                }
            }

            // Available only if at least one candidate survives filtering.
            CriteriaStatus status = new CriteriaStatus((candidates.size() > 0));
            //put per ssid in if it is in the poison list
            for( AccessPoint ap : candidates) {
                // A survivor sharing an SSID with a removed candidate means entries differ per
                // BSSID.
                if( poisonSsids.contains(ap.getName()) ) {
                    status.setPerBssid(true);
                    break;
                }
            }

            if ( poisonedAddress ) {
                status.setPerBssid(true);
            }

            return status;
        }
        else {
            // Under a global ban nothing qualifies, and re-evaluation is due when the ban expires.
            return new CriteriaStatus(false, 0, banExpiryTime);
        }
    }

    @Override
    protected CriteriaStatus checkDeactivate(AccessPoint currentAp)
    {
        if (currentAp == null) {
            // Cannot be deactivated if there is no current AP.
            return new CriteriaStatus(false);
        }

        // First check the ban all is set.
        Date banExpiryTime = store.getBanExpiry();
        if (banExpiryTime == null) {
            // Ban all has not been set.
            List<BlacklistAccessPoint> activeEntries = store.getActiveEntries();
            for (BlacklistAccessPoint ap : activeEntries) {
                // The match's end of life becomes the next evaluation time.
                if (ap.matches(currentAp.getName(), currentAp.getAddress())) {
                    // The current AP is blacklisted.
                    return new CriteriaStatus(true, 0, ap.getEndOfLife());
                }
            }

            // If we have reached here then we can come offline since we are not listed in the ISMP
            // and no "ban all" has been issued.
            return new CriteriaStatus(false);
        }
        else {
            // Ban all is set, so the current AP is banned.
            return new CriteriaStatus(true, 0, banExpiryTime);
        }
    }
}

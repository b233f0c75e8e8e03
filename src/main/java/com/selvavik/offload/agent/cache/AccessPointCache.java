package com.selvavik.offload.agent.cache;

import android.util.Log;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.f.location.LocationCriteria;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.routing.AndsfApHelper;
import com.selvavik.offload.api.WifiAccessPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Used to cache the ANDSF tree access points and network access areas.
 */
public class AccessPointCache
{
    private static final String tag = AccessPointCache.class.getName();

    /**
     * Created eagerly at class load; it registers with each agent when it is first asked for
     * after the agent's creation, so every sync flushes it.
     */
    private static AccessPointCache instance = new AccessPointCache();
    private OffloadAgent registeredAgent;
    private HashMap<String, ObservedAccessPoint> accessPoints; // Saved Access Points Collection
    private List<LocationCriteria> networkAccessAreas; // Network Access Areas
    private SyncListener syncListener = new SyncListener();

    /**
     * Private so that getInstance() returns the only copy; registration with the agent happens
     * once, here.
     */
    private AccessPointCache()
    {
        registerWithAgent();
    }

    private synchronized void registerWithAgent()
    {
        OffloadAgent agent = OffloadAgent.getInstance();
        if(agent == null)
        {
            Log.e(tag, "We could not get and instance of the Agent so we cannot register to be updated when an ANDSF tree synchronization happens.");
        }
        else if(agent != registeredAgent)
        {
            // If we could get hold of the agent then register to be notified when the ANDSF tree sync happens
            agent.addSyncListener(syncListener);
            registeredAgent = agent;
            flush();
        }
    }


    public static AccessPointCache getInstance()
    {
        instance.registerWithAgent();
        return instance;
    }

    /**
     * Loads lazily on first use and after every flush; the key is the SSID, so lookups are by SSID
     * only.
     */
    public synchronized ObservedAccessPoint getAccessPoint(String query)
    {
        ensureLoaded();

        return accessPoints.get(query);
    }

    public synchronized boolean hasAccessPoint(String query)
    {
        ensureLoaded();

        return accessPoints.containsKey(query);
    }

    /**
     * Drops both collections so the next read reloads from the ANDSF data; callers holding an
     * earlier list or values view keep the old data.
     */
    public synchronized void flush()
    {
        Log.e(tag, "flushing the access points and network access areas");

        accessPoints = null;
        networkAccessAreas = null;
    }

    public synchronized List<LocationCriteria> getNetworkAccessAreas()
    {
        ensureLoaded();

        return networkAccessAreas;
    }

    public synchronized Collection<? extends WifiAccessPoint> getWifiAccessPoints()
    {
        ensureLoaded();

        // Returns the live values view of the map, not a copy, so it reflects the map only until
        // the next flush replaces it.
        return accessPoints.values();
    }

    private void ensureLoaded()
    {
        // Either field being null triggers a full reload of both, keeping the two collections from
        // the same load.
        if(accessPoints == null || networkAccessAreas == null)
        {
            // Nothing is loaded yet - load the access point and network access area data from the ANDSF database
            load();
        }
    }

    /**
     * Runs under the caller's lock. The areas list is created empty and handed to
     * findAccessPoints, which fills it as a side effect.
     */
    private void load()
    {
        /*
         * Find the network access areas here
         */
        networkAccessAreas = new ArrayList<LocationCriteria>();

        /*
         * Find the access points here
         */
        List<ObservedAccessPoint> list = AndsfApHelper.findAccessPoints(networkAccessAreas);
        // Built in a local map and assigned at the end, so a failure part way through leaves
        // accessPoints null and the next call retries.
        HashMap<String, ObservedAccessPoint> accessPointsTemp = new HashMap<String, ObservedAccessPoint>();

        for(ObservedAccessPoint ap : list)
        {
            // Later access points with the same SSID replace earlier ones, so one entry per SSID
            // survives.
            accessPointsTemp.put(ap.getSSID(), ap);
        }

        accessPoints = accessPointsTemp;
    }


    /**
     * Responsible for handling ANDSF tree synchronization events
     */
    private class SyncListener implements OffloadAgent.SyncListener
    {
        /**
         * Called by the agent after an ANDSF tree sync; only marks the cache stale rather than
         * reloading at once.
         */
        @Override
        public void onSyncCompleted()
        {
            // Flush the cache so that the next request has updated data to return.
            AccessPointCache.this.flush();
        }
    }
}

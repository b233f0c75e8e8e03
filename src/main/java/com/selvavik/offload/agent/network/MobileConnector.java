package com.selvavik.offload.agent.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.selvavik.offload.agent.routing.HostPort;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.util.AgentLog;
import com.selvavik.util.NetUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the mobile HIPRI interface up and routes each destination over it; the map value records
 * whether its route was granted.
 */
public class MobileConnector {
  private Map<HostPort, Boolean> destinations = Collections
      .synchronizedMap(new HashMap<HostPort, Boolean>());
  private ConnectivityManager connectivityManager;
  private Timer connectTimer;
  private Timer retryTimer;


  public MobileConnector(Context context) {
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    
    if (connectivityManager == null)
    {
      AgentLog.debug("HiPri::construct ConnectivityManager is null, cannot try to force a mobile connection");
    }
    
    connectTimer = new Timer();
    // Re-requests the mobile feature every 30 seconds, starting immediately.
    connectTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        enableMobile();
      }
    }, 0, 30 * 1000);

    retryTimer = new Timer();
    // Retries ungranted routes every second until all are granted.
    retryTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        activateDestinations();
      }
    }, 0, 1 * 1000);
  }


  /**
   * New destinations start ungranted and restart the retry timer, which may have cancelled itself.
   */
  public void addDestination(HostPort hostPort) {
    destinations.put(hostPort, false);
    rescheduleRetry();
  }


  public void removeDestination(HostPort hostPort) {
    destinations.remove(hostPort);
    rescheduleRetry();
  }


  // Stop and start the mobile interface to reattempt routing to the mobile
  // network
  @SuppressWarnings("unchecked")
  public boolean resetMobile() {
    synchronized (destinations) {
      // A list of addresses so we are not iterating while writing
      HashMap<HostPort, Boolean> copy = new HashMap<HostPort, Boolean>();
      for (Map.Entry<HostPort, Boolean> entry : destinations.entrySet()) {
        copy.put(entry.getKey(), entry.getValue());
      }

      for (Map.Entry<HostPort, Boolean> entry : copy.entrySet()) {
        if (entry.getValue()) {
          try {
            destinations.put(entry.getKey(), false);
          } catch (Exception e) {
            // Ignored.
          }
        }
      }
    }

    // Force the mobile interface shutdown
    int res = connectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
    if (-1 == res)
      AgentLog.debug("Hipri::reset shutdown of mobile interface failed, ret: " + res + " (it's okay mostly due to the mobile interface already down)");

    // Bringing the interface back up only happens if destinations remain; their routes are then
    // requested again.
    boolean enabled = enableMobile();
    rescheduleRetry();
    return enabled;
  }


  /**
   * Reschedule the retry timer; a retry pass running meanwhile ends first, so it cannot cancel the
   * new timer.
   */
  private synchronized void rescheduleRetry() {
    // A cancelled Timer cannot be rescheduled, so a new one is created.
    retryTimer.cancel();

    retryTimer = new Timer();
    retryTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        activateDestinations();
      }
    }, 0, 1 * 1000);
  }


  private boolean enableMobile() {
    // Make sure there are destinations before we enable the connection.
    if (destinations == null || destinations.size() == 0)
      return true;

    // Request the mobile interface
    int res = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
    if (-1 == res) {
      AgentLog.debug("Hipri::activate enable the mobile interface failed (ret: " + res + ")");
      return false;
    }

    return true;
  }


  /**
   * Force a connect to the HostPorts and adjust the state of the link accordingly.
   */
  @SuppressWarnings("unchecked")
  private synchronized boolean activateDestinations() {
    boolean activated = true;

    // Request route for each mobile interface address we have
    if (null == destinations) {
      AgentLog.error("HiPri::activate No addresses for mobile interface (destinations is null)");
    } else {
      synchronized (destinations) {
        // A list of addresses so we are not iterating while writing
        HashMap<HostPort, Boolean> copy = new HashMap<HostPort, Boolean>();
        for (Map.Entry<HostPort, Boolean> entry : destinations.entrySet()) {
          copy.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<HostPort, Boolean> entry : copy.entrySet()) {
          if (!entry.getValue()) {
            try {
              destinations.put(entry.getKey(), forceConnection(entry.getKey()));
            } catch (Exception e) {
              AgentLog.error("Could not active mobile destination for " + entry.getKey().getHost());
            }
          }

          // Uses the value from the copy, so a route granted in this pass still counts as not
          // activated until the next run.
          activated &= entry.getValue();
        }
      }
    }

    // All routes granted, so the per-second retry stops until a destination is added or removed.
    if (activated) {
      AgentLog.debug("HiPri::connect  everything is ok, no need to call this method again");
      retryTimer.cancel();
    }

    return activated;
  }


  /**
   * Request a route to the host of the given address over the mobile HIPRI interface.
   * 
   * @param address the destination to route over the mobile interface.
   * 
   * @return <code>true</code> if the route was granted, <code>false</code> otherwise. 
   */
  public boolean forceConnection(HostPort address) {
    boolean ret = false;
    String ipv4HostAddress = StringUtils.extractHost(address.getHost());
    AgentLog.debug("HiPri::forceConnectionForAddress Source address: " + address + " destination host address to route: '" + ipv4HostAddress + "'");

    // Get the integer representation of the host.
    int hostAddress = NetUtil.resolveHostToInt(TextUtils.isEmpty(ipv4HostAddress) ? address.getHost() : ipv4HostAddress);

    // -1 is the failure marker from resolveHostToInt.
    if (-1 == hostAddress) {
      // Wrong host address transformation
      AgentLog.debug("HiPri::forceConnectionForAddress Wrong host address transformation, result was -1");
    } else {

      ret = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);

      AgentLog.debug("Hipri::forceConnectionForAddress requestRouteToHost result: " + ret);
      if (!ret)
        AgentLog.error("Hipri::forceConnectionForAddress Wrong requestRouteToHost for " + address + " result: expected true, but was " + ret);
    }

    return ret;
  }
}

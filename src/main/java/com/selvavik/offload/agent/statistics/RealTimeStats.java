/*
 * Gathers statistics for a Wi-Fi offload session in one lazily created shared instance: Wi-Fi
 * traffic since the last reset, averaged RSSI and link speed, QoE figures from ping probes, the
 * connected network's SSID, BSSID, auth type and captive portal type, the stop reason, and a tally
 * of failures. reset() fixes byte baselines and clears counters, and updateStartEventValues
 * samples the connected access point. A Timer task calls measureQoe once per configured period and
 * schedules rule evaluation once a QoE value exists. handleWifiStateChange keeps that timer
 * running only on connected networks that are not favourite or user-requested ones. Failures build
 * up through recordFailure and are handed over once by drainFailures.
 */
package com.selvavik.offload.agent.statistics;

import android.net.TrafficStats;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.device.Device;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.network.wlan.PingProbe;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.emulator.WifiInfoSnapshot;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.offload.agent.task.RuleEvaluationTask;
import com.selvavik.util.DeviceUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class RealTimeStats {
  private static final String TAG = "RealTimeStats";

  private static RealTimeStats instance = null;

  /**
   * Baselines captured by reset(); getBytesRx and getBytesTx report Wi-Fi traffic as the current
   * count minus these.
   */
  private long             initialRxBytes       = 0;
  private long             initialTxBytes       = 0;
  private long             initialMobileRxBytes = 0;
  private long             initialMobileTxBytes = 0;
  /**
   * Epoch seconds at the last reset().
   */
  private Integer          startTimeSeconds     = 0;

  /**
   * Running sums over access point samples taken by updateStartEventValues; the averages are these
   * sums divided by sampleCount.
   */
  private Integer          sumLinkSpeed         = 0;
  private Integer          lastLinkSpeed        = 0;
  private Integer          sumRssi              = 0;
  private Integer          avgLinkSpeed         = 0;
  private Integer          avgRssi              = 0;
  private int              sampleCount          = 0;

  /**
   * Completed pings since reset(); it divides totalPingRate in getMeanPingRate and sets the weight
   * for runningPingRate.
   */
  private int              pingCount            = 0;
  /** Samples in meanQoe, counted from its last reset. */
  private int              qoeCount             = 0;

  private String           ssid                 = "invalid";
  private String           bssid                = "invalid";
  private WifiAuthType     authType             = WifiAuthType.UNKNOWN;
  private CaptivePortalType captivePortalType = CaptivePortalType.UNKNOWN;

  private String           uri;
  /**
   * totalPingRate sums each completed ping's average time, and lastPingRate holds the most recent
   * one.
   */
  private double           totalPingRate        = 0;
  private double           lastPingRate         = 0;

  /**
   * Running mean of ping packet loss, updated with weight 1/pingCount so that every completed ping
   * counts equally.
   */
  private double       runningPingRate = 0;

  /**
   * -1 means no value yet for each QoE figure; resetQoe restores all three to -1.
   */
  private double           currentQoe           = -1;
  private double           meanQoe              = -1;
  private double           rollingAverageQoe    = -1;

  private int              gsmSignalStrength    = 0;
  private int              gsmDbm               = 0;
  private int              networkType          = 0;

  private Timer            statsTimer           = null;
  /**
   * QoE timer period in seconds. It stays -1 when the configured value fails to parse, which keeps
   * startStatsTimer from scheduling.
   */
  private int              periodSeconds        = -1;

  /**
   * Both are kept in fields so that stopStatsTimer can cancel the scheduled task and a ping still
   * in progress.
   */
  private StatsTimerTask   statsTask;
  private PingProbe        pingProbe;

  /**
   * Distinct failures, each with its own count, merged through WifiStatisticsEntry.equals and
   * emptied by drainFailures.
   */
  private ArrayList<WifiStatisticsEntry> failureEntries = new ArrayList<WifiStatisticsEntry>();

  /** Ping instance to be used on an emulator.
   * Note: if this reference is null a new ping probe is created for the host URL.
   */
  private PingProbe        mockPing             = null;

  /**
   * Last offload stop reason; setStopEventReason only ever stores a stop kind here.
   */
  private OffloadEventType stopEventReason      = OffloadEventType.UNKNOWN;

  /**
   * FIFO window holding the latest QoE samples, at most three, oldest first.
   */
  private Queue<Double>    qoeSamples           = new LinkedList<Double>();

  private RealTimeStats() {
    // reset() runs before the period is parsed, so the baselines and counters exist even when
    // parsing fails.
    reset();
    try {
      Log.d(TAG, "RealTimeStats QoECheckInterval is " + AgentConfig.getString("qoe_check_connected"));
      periodSeconds = Integer.parseInt(AgentConfig.getString("qoe_check_connected"));
    } catch (NumberFormatException e) {
      Log.e(TAG, "construct failed to parse dataGatheringPeriodHigh value (input: "
          + AgentConfig.getString("qoe_check_connected") + " exception: " + e + ")");
    }
  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public synchronized static RealTimeStats getInstance() {
    if (instance == null)
      instance = new RealTimeStats();
    return instance;
  }

  public Integer getStartTimeSeconds() {
    return startTimeSeconds;
  }

  public Integer getAvgLinkSpeed() {
    return avgLinkSpeed;
  }

  public Integer getAvgRssi() {
    return avgRssi;
  }

  public String getSsid() {
    return ssid;
  }

  public String getBssid() {
    return bssid;
  }

  /*
   * Return the authentication type of the observed access point
   *
   * @ return {@link WifiAuthType}
   */
  public WifiAuthType getAuthType() {
    return authType;
  }

  public CaptivePortalType getCaptivePortalType() {
    return captivePortalType;
  }

  /**
   * Returns 0 instead of a negative value when the current Wi-Fi count is below the baseline; e.g.
   * baseline 1000 and current 1500 give 500.
   */
  public Long getBytesRx() {
    long curRxBytes = getWifiRxBytes();
    Long tmpBytes = Long.valueOf(0);

    if (initialRxBytes > curRxBytes) {
      Log.w(TAG, "Measured initialRxBytes > curRxbytes which should not be. Returning 0 from getBytesRx()");
    } else {
      tmpBytes = curRxBytes - initialRxBytes;
    }

    return tmpBytes;
  }

  /**
   * Same rule as getBytesRx for sent bytes: current Wi-Fi count minus the baseline, or 0 if the
   * count dropped below it.
   */
  public Long getBytesTx() {
    long curTxBytes = getWifiTxBytes();
    Long tmpBytes = Long.valueOf(0);

    if (initialTxBytes > curTxBytes) {
      Log.w(TAG, "Measured initialTxBytes > curTxbytes which should not be. Returning 0 from getBytesTx()");
    } else {
      tmpBytes = curTxBytes - initialTxBytes;
    }

    return tmpBytes;
  }
  
  public Double getRunningPingRate()
  {
    return runningPingRate;
  }

  public int getGsmSignalStrength() {
    return gsmSignalStrength;
  }

  public int getGsmDbm() {
    return gsmDbm;
  }

  public int getNetworkType() {
    return networkType;
  }

  /**
   * Clears every QoE figure, including the rolling window, unlike reset(), which leaves
   * currentQoe, rollingAverageQoe and qoeSamples untouched.
   */
  public synchronized void resetQoe() {
    currentQoe = -1;
    meanQoe = -1;
    qoeCount = 0;
    rollingAverageQoe = -1;
    qoeSamples.clear();
  }

  public int currentTimeSeconds() {
    return (int) (System.currentTimeMillis() / 1000);
  }

  /**
   * Starts a new measuring period: it takes new byte baselines and the start time, and zeroes the
   * sample and ping counters.
   */
  synchronized public void reset() {
    startTimeSeconds = currentTimeSeconds();
    initialRxBytes = getWifiRxBytes();
    initialTxBytes = getWifiTxBytes();
    initialMobileRxBytes = getMobileRxBytes();
    initialMobileTxBytes = getMobileTxBytes();

    // reset qoe stats
    sumLinkSpeed = 0;
    lastLinkSpeed = 0;
    sumRssi = 0;
    sampleCount = 0;
    pingCount = 0;
    lastPingRate = 0;
    totalPingRate = 0;
    runningPingRate = 0;

    // Only meanQoe and its count restart here; the rolling window carries over into the new
    // period.
    meanQoe = -1;
    qoeCount = 0;

    OffloadAgent offloadAgent = OffloadAgent.getInstance();
    if (offloadAgent != null) {
      Device device = offloadAgent.getDeviceInfo();
      if (device != null) {
        // The values come from the device's GSM signal strength, GSM dBm and network type,
        // taken whenever the agent and its device info are present.
        gsmSignalStrength = device.getGsmSignalStrength();
        gsmDbm = device.getGsmDbm();
        networkType = device.getNetworkType();
      }
    }
  }

  public String getUri() {
    return uri;
  }

  public double getMeanPingRate() {
    // Mean of each completed ping's average time, or -1 before the first ping; e.g. times 40 and
    // 60 give 50.
    return pingCount > 0 ? (totalPingRate / pingCount) : -1;
  }

  /**
   * Returns null when the server host cannot be resolved; callers must check for that.
   */
  public PingProbe createPingProbe() {

    PingProbe ping = null;

    // Use mockPing in the emulator environment when one is set
    if (DeviceUtil.isEmulator() && mockPing != null) {
      Log.d(TAG, "RealTimeStats::getPingInstance mockPing interface used");
      ping = mockPing;
    } else {
      InetAddress address = resolveHostAddress();
      // A fresh probe is built for each call, aimed at the resolved server host.
      ping = address == null ? null : new PingProbe(address);
    }

    return ping;
  }

  /**
   * Runs one blocking long ping on the calling thread, normally the stats timer thread, and folds
   * its results into the QoE and ping figures.
   */
  public void measureQoe() {

    // Stored in the field first so that stopStatsTimer can cancel this ping while it is still
    // running.
    pingProbe = createPingProbe();
    if (pingProbe == null) {
      Log.e(TAG, "Null ping instance");
    } else {
      PingProbe ping = pingProbe;
      // When no ping is possible, all QoE values drop back to -1, and the timer task then skips
      // rule evaluation.
      if (ping.isPingAvailable()) {
        ping.runLongPing();
        
        if(!ping.isCancelled())
        {
          // These updates apply only to a ping that was not cancelled; a cancelled run leaves
          // every figure as it was.
          currentQoe = ping.calculateQoe();
          pingCount++;
          double weight = 1.0 / pingCount;
          // Running mean of packet loss: with losses 0.2 and then 0.4, the first step gives 0.2 at
          // weight 1, and the second gives 0.2*0.5 + 0.4*0.5 = 0.3.
          runningPingRate = (runningPingRate * (1.0 - weight)) + (ping.getPacketLoss() * weight);
          // qoeCount is incremented before the weight is taken, so the n-th sample since reset
          // gets weight 1/n.
          updateMeanQoe(currentQoe, 1.0 / ++qoeCount);
          updateRollingAverageQoe(currentQoe);
          totalPingRate += ping.getAverageTime();
          lastPingRate = ping.getAverageTime();
        }
      } else {
        resetQoe();
      }

      Log.d(TAG, "AveragePingRate=" + getMeanPingRate() + ", currentPingRate=" + lastPingRate);
      Log.d(TAG, "MeanQoE=" + getMeanQoe() + " RollingAveQoE=" + getRollingAverageQoe() + ", Current QoE=" + getCurrentQoe() );
    }
  }

  public double getMeanQoe() {
    return meanQoe;
  }

  public double getCurrentQoe() {
    return currentQoe;
  }

  public double getRollingAverageQoe() {
    Log.d(TAG, "RealTimeStats::getRollingAverageQoE " + rollingAverageQoe);
    return rollingAverageQoe;
  }

  /**
   * Does nothing if a timer already exists. A period of zero or less leaves the timer unstarted.
   */
  public synchronized void startStatsTimer() {
    Log.d(TAG, "RealTimeStats::startStatsTimer");
    if (statsTimer == null) {
      if (periodSeconds > 0) {
        // The period is converted to milliseconds; e.g. a period of 60 repeats every 60000 ms.
        statsTimer = new Timer();
        if (statsTask == null) {
          statsTask = new StatsTimerTask();
          // First run after 5 seconds
          statsTimer.schedule(statsTask, 5000, periodSeconds * 1000);
        }
      } else {
        Log.e(TAG, "startStatsTimer can not start time because period is negative value (value: " + periodSeconds + ")");
      }
    }
  }

  /**
   * Cancels the timer, any running ping and the task, then clears both references so the next
   * startStatsTimer builds new ones, since a cancelled Timer cannot take new tasks.
   */
  public synchronized void stopStatsTimer() {
    Log.d(TAG, "RealTimeStats::stopStatsTimer");
    if (statsTimer != null) {
      statsTimer.cancel();
      statsTimer = null;
    }

    if (statsTask != null) {
      if(pingProbe != null)
        pingProbe.cancel();
      statsTask.cancel();
      statsTask = null;
    }
  }

  /**
   * Stops the timer first, so a restart never leaves two timers running.
   */
  public void handleWifiStateChange(boolean startQoeService) {

    Log.d(TAG, "RealTimeStats::handleWifiStateChange startQoEService[" + startQoeService + "]");
    // Stop the QoE check timer before handling the new state
    stopStatsTimer();

    // Wifi Interface has connected start the QoE check timer
    if (startQoeService) {
      // On a connected interface, QoE is measured only on networks that are neither favourite nor
      // user-requested; on those private networks the values are cleared instead.
      WifiConnector wifiConnector = WifiConnector.getInstance();
      if (wifiConnector == null)
        Log.e(TAG, "RealTimeStats::handleWifiStateChange WifiConnector is not available");
      else {
        if (wifiConnector.isConnectedToFavouriteNetwork() || wifiConnector.isConnectedToUserRequestedNetwork()) {
          Log.d(TAG, "RealTimeStats::handleWifiStateChange Skip the QoE check as network is private");
          resetQoe();
        } else
          startStatsTimer();
      }
    } else {
      resetQoe();
    }

  }

  /**
   * A changed period takes effect immediately only when the timer is running, by restarting it;
   * otherwise the period is stored and used by the next start.
   */
  public void setQoECheckConnectedPeriod(int period) {

    Log.d(TAG, "RealTimeStats::setQoECheckConnectedPeriod QoECheckInterval is " + period);
    if (period != periodSeconds) {
      periodSeconds = period;
      if (statsTimer != null) {
        stopStatsTimer();
        startStatsTimer();
      }
    }

  }

  /**
   * Merges a duplicate into the stored entry by raising its count; e.g. two equal reports yield
   * one entry with count 2. The stored entry keeps its own uri, because equals ignores uri.
   */
  public synchronized void recordFailure(WifiStatisticsEntry entry) {
    Log.d(TAG, "Failure reported for " + entry);
    Integer index = failureEntries.indexOf(entry);
    if (index == -1) {
      failureEntries.add(entry);
    } else {
      failureEntries.get(index).incrementCount();
    }
  }

  /**
   * Copying and clearing under the same lock means each failure is returned exactly once, and none
   * recorded meanwhile is lost between the copy and the clear.
   */
  public synchronized ArrayList<WifiStatisticsEntry> drainFailures() {
    ArrayList<WifiStatisticsEntry> failures = new ArrayList<WifiStatisticsEntry>(failureEntries);
    failureEntries.clear();
    return failures;
  }

  public void setUri(String uri) {
    // null is stored as "", so getUri never returns null after this call.
    this.uri = uri == null ? "" : uri;
  }

  /**
   * Wi-Fi bytes are estimated as total minus mobile. The result is 0 when either counter is
   * unsupported or mobile exceeds total; e.g. total 5000 and mobile 2000 give 3000.
   */
  private long getWifiRxBytes() {

    long totalRxBytes = TrafficStats.getTotalRxBytes();
    long totalRxMobile = 0;
    long wifiRxBytes = 0;

    if (totalRxBytes == TrafficStats.UNSUPPORTED) {
      Log.w(TAG, "TrafficStats.getTotalRxBytes() is unsupported. Returning 0 from getWifiTotalRxBytes()");
    } else {
      totalRxMobile = TrafficStats.getMobileRxBytes();

      if (totalRxMobile == TrafficStats.UNSUPPORTED) {
        Log.w(TAG, "TrafficStats.getMobileRxBytes() is unsupported. Returning 0 from getWifiTotalRxBytes()");
      } else if (totalRxMobile > totalRxBytes) {
        Log.w(TAG, "Measured mobileRxBytes > totalRxBytes which should not be. Returning 0 from getWifiTotalRxBytes()");
      } else {
        wifiRxBytes = totalRxBytes - totalRxMobile;
      }
    }
    return wifiRxBytes;
  }

  /**
   * Same derivation as getWifiRxBytes, applied to the sent-byte counters.
   */
  private long getWifiTxBytes() {

    long totalTxBytes = TrafficStats.getTotalTxBytes();
    long totalTxMobile = 0;
    long wifiTxBytes = 0;

    if (totalTxBytes == TrafficStats.UNSUPPORTED) {
      Log.w(TAG, "TrafficStats.getTotalTxBytes() is unsupported. Returning 0 from getWifiTotalTxBytes()");
    } else {
      totalTxMobile = TrafficStats.getMobileTxBytes();

      if (totalTxMobile == TrafficStats.UNSUPPORTED) {
        Log.w(TAG, "TrafficStats.getMobileTxBytes() is unsupported. Returning 0 from getWifiTotalTxBytes()");
      } else if (totalTxMobile > totalTxBytes) {
        Log.w(TAG, "Measured mobileTxBytes > totalTxBytes which should not be. Returning 0 from getWifiTotalTxBytes()");
      } else {
        wifiTxBytes = totalTxBytes - totalTxMobile;
      }
    }
    return wifiTxBytes;
  }

  /**
   * An unsupported counter is reported as 0 rather than the UNSUPPORTED marker.
   */
  private long getMobileRxBytes() {

    long totalRxMobile = TrafficStats.getMobileRxBytes();
    if (totalRxMobile == TrafficStats.UNSUPPORTED) {
      Log.w(TAG, "TrafficStats.getMobileRxBytes() is unsupported. Returning 0 from getWifiTotalRxBytes()");
      totalRxMobile = 0;
    }
    return totalRxMobile;
  }

  private long getMobileTxBytes() {

    long totalTxMobile = TrafficStats.getMobileTxBytes();

    if (totalTxMobile == TrafficStats.UNSUPPORTED) {
      Log.w(TAG, "TrafficStats.getMobileTxBytes() is unsupported. Returning 0 from getWifiTotalTxBytes()");
      totalTxMobile = 0;
    }
    return totalTxMobile;
  }

  /**
   * The -1 sentinel makes the first sample the mean itself; after that, with weight 1/n, it is the
   * plain average, e.g. samples 4 and then 2 give 4, then 4*0.5 + 2*0.5 = 3.
   */
  private synchronized void updateMeanQoe(double currentQoe, double weight) {
    if (meanQoe == -1) {
      meanQoe = currentQoe;
    } else {
      meanQoe = (meanQoe * (1.0 - weight)) + (currentQoe * weight);
    }
  }

  /**
   * The value stays -1 until three samples exist, then it is the mean of the last three; e.g. 3,
   * 4, 5 give 4, and then a 6 drops the 3 and gives 5.
   */
  private synchronized void updateRollingAverageQoe(double currentQoe) {

    if (qoeSamples.size() == 3) {
      // The oldest sample is removed before adding, so the queue never holds more than three.
      qoeSamples.remove();
    }

    qoeSamples.add(currentQoe);

    if (qoeSamples.size() == 3) {
      double total = 0.0;
      for (Double tmpQoE : qoeSamples) {
        total += tmpQoE;
        Log.w(TAG, "calculateRollingAverageQoE Using QoE Value: " + tmpQoE.toString() + " total: " + total);
      }
      rollingAverageQoe = (total / 3.0);
    } else {
      Log.w(TAG, "calculateRollingAverageQoE " + "Too early for QoE rolling average value. Need 3 samples, have only " + qoeSamples.size());
      rollingAverageQoe = -1;
    }
  }

  /**
   * Resolves the host part of the configured server URL. Any failure, such as a malformed URL or
   * an unknown host, is caught and yields null.
   */
  private InetAddress resolveHostAddress() {

    InetAddress inetAddress = null;
    try {
      String serverUrl = OffloadAgent.getInstance().getCredentials().getServerUrl();
      URL hostUrl = new URL(serverUrl);

      Log.d(TAG, "The host is " + hostUrl.getHost());
      Log.d(TAG, "The host address is " + Inet4Address.getByName(hostUrl.getHost()).toString());
      inetAddress = Inet4Address.getByName(hostUrl.getHost());
    }

    catch (Throwable t) {
      t.printStackTrace();
    }

    return inetAddress;
  }

  /**
   * reason must not be null. A reason that is not a stop kind is stored as
   * OFFLOAD_STOP_EVENT_UNKNOWN, and the method returns false; e.g. OFFLOAD_START_EVENT gives
   * false.
   */
  public synchronized boolean setStopEventReason(OffloadEventType reason) {

    if (reason.isStopEvent() == false) {
      Log.d(TAG, "Invalid stop event reason [" + reason + "]");
      stopEventReason = OffloadEventType.OFFLOAD_STOP_EVENT_UNKNOWN;
      return false;
    }
    Log.d(TAG, "setStopEventReason() [" + reason + "]");
    stopEventReason = reason;

    return true;
  }

  public OffloadEventType getStopEventReason() {
    return stopEventReason;
  }

  /**
   * When wifi offload stops the values are set to default. They will be calculated based on
   * wifi status connection when the next offload will start.
   */
  public void resetSsidValues() {

    Log.d(TAG, "resetToDefautSsidRelatedValues()");

    this.ssid = "";
    this.bssid = "";
    this.authType = WifiAuthType.UNKNOWN;
    // After a stop the captive portal is set to NONE, whereas setSsidValues turns a null status
    // into UNKNOWN.
    this.captivePortalType = CaptivePortalType.NONE;
    this.uri = "";
  }

  /**
   *
   * @param uri
   *          - if null will be replaced by an empty string
   * @param ssid
   *          - if null it will be replaced by "".
   * @param bssid
   *          - if null it will be replaced by "".
   * @param authType
   *          - if null will be replaced by UNKNOWN
   * @param captivePortalStatus
   *          - if null will be replaced by UNKNOWN
   */
  public void setSsidValues(String uri, String ssid, String bssid, WifiAuthType authType, CaptivePortalType captivePortalStatus) {

    // The SSID is stored without its quotes, so it compares equal with unquoted values from the
    // connected access point.
    this.ssid = (ssid == null) ? "" : StringUtils.unquote(ssid);
    this.bssid = (bssid == null) ? "" : bssid;
    this.authType = (authType == null) ? WifiAuthType.UNKNOWN : authType;
    this.captivePortalType = (captivePortalStatus == null) ? CaptivePortalType.UNKNOWN : captivePortalStatus;
    this.setUri(uri);

    Log.d(TAG, String.format("setSSIDRelatedValues() uri[%s] ssid[%s] bssid[%s] auth[%s] captive[%s]", this.uri, this.ssid, this.bssid, this.authType, this.captivePortalType));

  }

  /**
   * When start an offload session
   * - initialize counters, statistics and the gateway current ssid, bssid and its authentication.
   * The ssid related values are reset if the device isn't associated to an access point.
   */
  public void updateStartEventValues() {

    Log.d(TAG, "updateTheStartEventRelatedValues()");

    // Retrieve interface information
    WifiConnector wifiConnector = WifiConnector.getInstance();
    // Without a connector, the values fall back to the defaults set by resetSsidValues.
    if (wifiConnector == null) {
      resetSsidValues();
      return;
    }

    // Get connected AP through WifiConnector
    WifiInfoSnapshot connectedAP = wifiConnector.getConnectedWifiInfo();
    int loop = 0;
    // One initial call plus up to 20 retries, each after a 30 ms sleep, so the method waits at
    // least about 600 ms before giving up. An interrupt only shortens one sleep.
    for (; (connectedAP == null) && (loop < 20); loop++, connectedAP = wifiConnector.getConnectedWifiInfo()) {
      Log.d(TAG, "updateTheStartEventRelatedValues() interface state " + wifiConnector.getNetworkState() + " but getConnectedAccessPoint() is still null");

      try {
        Thread.sleep(30);
      } catch (InterruptedException e) {
        // nothing to process
      }
    }

    // connectedAP is still null only if the last attempt failed too.
    if (connectedAP == null) {
      Log.d(TAG, "updateTheStartEventRelatedValues() timeout on WifiConnector.getConnectedAccessPoint()");
      resetSsidValues();
      return;
    }

    // Retrieve important values
    String tmpSsid = StringUtils.unquote(connectedAP.getSsid());
    if (null == tmpSsid) {
      tmpSsid = "";
    }
    String tmpBssid = connectedAP.getBssid();
    if (null == tmpBssid) {
      tmpBssid = "";
    }

    // Update RSSI/link speed values
    sampleCount++;
    // sampleCount was incremented just before this line, so it is at least 1 for the divisions
    // below.
    lastLinkSpeed = connectedAP.getLinkSpeed();
    sumLinkSpeed += lastLinkSpeed;
    sumRssi += connectedAP.getRssi();
    // Integer division truncates; e.g. link speeds 54 and 65 give 119 / 2 = 59.
    avgLinkSpeed = sumLinkSpeed / sampleCount;
    avgRssi = sumRssi / sampleCount;

    Log.d(TAG, "In RealTimeStats::update Avg Link Speed is " + avgLinkSpeed);
    Log.d(TAG, "In RealTimeStats::update Avg RSSI is " + avgRssi);

    // Update SSID/BSSID
    if (tmpSsid.equals(this.ssid)) {
      // For the same SSID, only the BSSID is refreshed; the cached auth type and captive portal
      // type, possibly set through setSsidValues, are kept.
      this.bssid = tmpBssid;
      Log.d(TAG, String.format("updateTheStartEventRelatedValues() Use locally cached values ssid[%s] bssid[%s] auth[%s] captive[%s]", this.ssid, this.bssid, this.authType, this.captivePortalType));
    }

    else {
      this.ssid = tmpSsid;
      this.bssid = tmpBssid;

      // Update authentication type: get configuration and analyze key management.
      this.authType = WifiAuthType.UNKNOWN;
      // The first configured network whose unquoted SSID matches sets the auth type. Without a
      // match it stays UNKNOWN.
      List<WifiConfiguration> configuredNetworks = wifiConnector.getConfiguredNetworks();

      if (configuredNetworks != null) {
        Iterator<WifiConfiguration> it = configuredNetworks.iterator();
        WifiConfiguration wifiConf = null;
        while (it.hasNext()) {
          wifiConf = it.next();
          if (StringUtils.unquote(wifiConf.SSID).equals(this.ssid)) {
            this.authType = ObservedAccessPoint.getAuthType(wifiConf);
            break;
          }
        }
      }
      // A newly seen SSID always starts with captive portal NONE.
      this.captivePortalType = CaptivePortalType.NONE;
      Log.d(TAG, String.format("updateTheStartEventRelatedValues() new values ssid[%s] bssid[%s] auth[%s] captive[%s]", this.ssid, this.bssid, this.authType, this.captivePortalType));
    }

  }

  /**
   * Runs on the Timer's own thread, once per period.
   */
  protected class StatsTimerTask extends TimerTask {

    @Override
    public void run() {
      // The measurement blocks this timer thread until the ping finishes or is cancelled.
      measureQoe();

      // Rule evaluation is skipped while currentQoe still holds -1, as it does after resetQoe.
      if (currentQoe != -1)
        RuleEvaluationTask.scheduleEvaluation();
    }

  }

}

/*
 * A started service that turns Wi-Fi connect and disconnect broadcasts and periodic alarms into
 * offload statistics records. Each event goes through scheduleEvent or initiateSnapshot to a
 * single-thread executor. There a SnapshotTask calls createStatisticEntry, which reads the
 * RealTimeStats singleton, inserts a database row, and writes ANDSF nodes under
 * ./ANDSF/Ext/Selvavik/RuleEventStatistics through the OffloadAgent API. It then re-arms the
 * AlarmManager snapshot alarm. The connected flag, lastReportTime and snapshotPendingIntent are
 * shared between receiver callbacks and executor tasks. onStartCommand must run before any event
 * is handled, because it registers the receivers and sets the interval.
 */
package com.selvavik.offload.agent.statistics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;
import android.util.Log;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.database.DataUsageDao;
import com.selvavik.offload.agent.database.StatisticsDao;
import com.selvavik.offload.agent.datausage.AppLabels;
import com.selvavik.offload.agent.datausage.DataUsageTotals;
import com.selvavik.offload.agent.device.Device;
import com.selvavik.offload.agent.f.location.GeoLocationCriteria;
import com.selvavik.offload.api.DataUsage;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;
import com.selvavik.util.NetUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Service that collects offload statistics and stores them in the ANDSF tree.
 */
public class StatsManager extends Service{

	/**
	 * Also used as the wake lock tag, so log lines and lock ownership share one name.
	 */
	private final static String logTag = StatsManager.class.getName();

	/**
	 * Default sampling interval in seconds
	 */
	private static long defaultInterval = 120;

	/**
	 * Defines the interval in seconds between "snapshot event" submissions.
	 */
	private long              submissionInterval = -1;

	/**
	 * One worker thread, so queued SnapshotTasks run strictly in submission order and never
	 * overlap.
	 */
	private ScheduledThreadPoolExecutor scheduler    = null;

	private StatisticsDao statsStore = null;
	private DataUsageDao dataUsageTracker = null;
	/**
	 * Wall-clock milliseconds of the last ANDSF report; the interval arithmetic, per-app usage and
	 * totals queries are all measured from it.
	 */
	private long lastReportTime;
	/**
	 * Shared accumulator; reportStatistics reads it and then resets it, so each report covers only
	 * the span since the previous one.
	 */
	private RealTimeStats statistics = RealTimeStats.getInstance();

	private AlarmManager      alarmManager   = null;
	/**
	 * Non-null only while a snapshot alarm is armed; cancelSnapshot uses it to cancel that alarm
	 * and then nulls it.
	 */
	private PendingIntent	  snapshotPendingIntent = null;

	/* CPU wake lock control members */
	private boolean         wakeLockSupported = false;
	/**
	 * Created only when wakeLockSupported is true; acquired for snapshots and released when a
	 * SnapshotTask finishes.
	 */
	private PowerManager.WakeLock cpuWakeLock;


	/**
	 * Handle the change submission interval broadcast intent
	 */
	private BroadcastReceiver intervalReceiver = new BroadcastReceiver() {

		// The interval arrives in seconds; extras are checked for the key first, because getInt
		// would return 0 for a missing key and arm an immediate alarm.
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.hasExtra("SubmissionInterval") == false) {
					Log.e(logTag, "storageIntervalReceiver::onReceive error no extra 'SubmissionInterval value" );
				} else {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						int submissionInterval = extras.getInt("SubmissionInterval");
						setSubmissionInterval(submissionInterval);
					}
				}
			}
		}
	};

	/**
	 * Other components send this action with a "SubmissionInterval" extra to change the snapshot
	 * period at runtime.
	 */
	private IntentFilter intervalFilter = new IntentFilter("com.selvavik.offload.agent.statistics.StatsManager.setSubmissionInterval");

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleWifiStateChange(context, intent);
		}
	};

	/**
	 * Actions are added in the constructor; the emulator action is handled exactly like the
	 * platform network-state action.
	 */
	private IntentFilter wifiFilter = new IntentFilter();

	private BroadcastReceiver snapshotReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initiateSnapshot();
		}
	};

	/**
	 * Its action matches snapshotIntent, so alarms fired by rescheduleSnapshot come back to
	 * snapshotReceiver.
	 */
	private IntentFilter snapshotFilter = new IntentFilter();

	/**
	 * Tracks the last reported Wi-Fi edge, so repeated broadcasts in the same state produce no
	 * duplicate start or stop events.
	 */
	private boolean connected = false;
	private Boolean connectionLock = new Boolean(true);
	private Intent snapshotIntent = new Intent("com.selvavik.offload.agent.statistics.StatsManager.statsSnapshotAlarm");

	/**
	 * Filters are filled here rather than in onCreate, so they are complete before onStartCommand
	 * registers the receivers.
	 */
	public StatsManager() {
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiFilter.addAction("com.selvavik.emulator.wifi.STATE_CHANGE");

		snapshotFilter.addAction("com.selvavik.offload.agent.statistics.StatsManager.statsSnapshotAlarm");
	}

	@Override
	public void onCreate() {
		Log.d(logTag, "onCreate() called");

        AgentConfig.init(getApplicationContext());

		scheduler    = new ScheduledThreadPoolExecutor(1);
		statsStore = new StatisticsDao(this);
		dataUsageTracker = new DataUsageDao(getApplicationContext());

		// Wake lock use is limited to Ice Cream Sandwich (API 14) or later; on older releases
		// acquire and release return early.
		wakeLockSupported   = Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT;
		if (wakeLockSupported) {
			cpuWakeLock         = createWakeLock();
		}

		Log.d(logTag, "onCreate() completed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(logTag, "onStartCommand() called");

		// Drops any wake lock still held, for example by a snapshot that was in progress before
		// the service was restarted.
		releaseCpuWakeLock();

		alarmManager = getAlarmManager();

		String storagePeriod = AgentConfig.getString("stats_store_period");
		try {
			// The stored period is in seconds. On first start lastReportTime is still 0, so
			// setSubmissionInterval arms the alarm for the full period; a non-numeric value leaves
			// the interval unset, and getSubmissionInterval then falls back to 120 s.
			setSubmissionInterval(Integer.parseInt(storagePeriod));
		} catch (NumberFormatException nfEx) {
			Log.w(logTag, "Cannot parse the statistics store period value [" + storagePeriod + "] from settings");
		}

		this.registerReceiver(intervalReceiver,intervalFilter);
		this.registerReceiver(wifiReceiver, wifiFilter);
		this.registerReceiver(snapshotReceiver, snapshotFilter);

		// Set after setSubmissionInterval, so the first snapshot is measured from this start and
		// not from time 0.
		lastReportTime = System.currentTimeMillis();

		Log.d(logTag, "onStartCommand() completed");
		// START_STICKY asks the system to restart the service after it is killed; onStartCommand
		// then runs again and re-registers the receivers.
		return START_STICKY;
	}

	private AlarmManager getAlarmManager() {
		if(alarmManager == null) {
			alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		}
		return alarmManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(logTag,"onBind() called");
		return null;
	}


	@Override
	public void onDestroy() {
		Log.d(logTag, "onDestroy() called");

		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// this relies on onStartCommand having run.
		this.unregisterReceiver(intervalReceiver);
		this.unregisterReceiver(wifiReceiver);
		this.unregisterReceiver(snapshotReceiver);
		cancelSnapshot();
		// After shutdown, createStatisticEntry sees isShutdown() and stops re-arming the alarm, so
		// a task already running cannot schedule a new snapshot.
		scheduler.shutdown();
		dataUsageTracker.reset();

		releaseCpuWakeLock();

		cancelSnapshot();

		Log.d(logTag, "onDestroy() completed");
	}


	/**
	 * Reports only edges. A connected broadcast while already connected, or a disconnected one
	 * while already disconnected, returns early. The check and the flag update happen under
	 * connectionLock, so two broadcasts cannot both pass the check.
	 */
	private void handleWifiStateChange(Context context, Intent intent) {
		Log.d(logTag, "handleWifiStateChange() called");

		String action = intent.getAction();
		if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
				action.equals("com.selvavik.emulator.wifi.STATE_CHANGE")) {
			Log.d(logTag, "Wifi network state changed action detected");

			NetworkInfo wNetInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			synchronized(connectionLock) {
				if(wNetInfo != null) {
					if(wNetInfo.isConnected()) {
						if(isConnected()) {
							Log.d(logTag, "We have detected that we are already connected so we will not report a offload statistics event for this network change.");
							return;
						}

						// RealTimeStats learns of the connection before the start event is queued,
						// so the task reads the new network's values.
						RealTimeStats.getInstance().handleWifiStateChange(true);
						scheduleEvent(OffloadEventType.OFFLOAD_START_EVENT);

						// Resets the stop reason to the default on every connect, so a later
						// disconnect with no specific cause is reported as
						// OFFLOAD_STOP_EVENT_UNKNOWN.
						RealTimeStats.getInstance().setStopEventReason(OffloadEventType.OFFLOAD_STOP_EVENT_UNKNOWN);

						setConnected(true);
					} else {
						if(isConnected() == false) {
							Log.d(logTag, "We have detected that we are already disconnected so we will not report a offload statistics event for this network change.");
							return;
						}

						// The stop event is queued with the reason recorded during the session,
						// and RealTimeStats is told of the disconnect only after that.
						scheduleEvent(RealTimeStats.getInstance().getStopEventReason());

						RealTimeStats.getInstance().handleWifiStateChange(false);
						setConnected(false);
					}
				} else {
					// A broadcast without NetworkInfo is handled the same way as a disconnected
					// network.
					Log.d(logTag, "Wifi network is not connected. This is offload end event.");

					if(isConnected() == false) {
						Log.d(logTag, "We have detected that we are already disconnected so we will not report a offload statistics event for this network change.");
						return;
					}

					scheduleEvent(RealTimeStats.getInstance().getStopEventReason());

					RealTimeStats.getInstance().handleWifiStateChange(false);
					setConnected(false);
				}
			}
		}
	}

	/**
	 * Runs on the executor thread. It writes a local row, writes the main ANDSF event node, then
	 * writes one extra node per drained failure entry. Each failure entry gets its list index, so
	 * nodes created in the same millisecond get distinct names. The accumulator is reset last,
	 * because every write above still reads from it.
	 */
	private void reportStatistics(OffloadEventType statisticsEventType) {
		Log.d(logTag, "Reporting statistics. StatisticsEventType=[" + statisticsEventType + "]");

		Long bytesReceived = statistics.getBytesRx();
		Long bytesSent = statistics.getBytesTx();
		int endTime = statistics.currentTimeSeconds();
		persistStats(bytesReceived, bytesSent, endTime);
		storeInAndsfNode(bytesReceived, bytesSent, endTime, statisticsEventType);

		//Store statistics about any connection and authorization failures
		int index = 0;
		for(WifiStatisticsEntry wifiStatEntry : statistics.drainFailures()) {
			storeAuthFailuresInAndsfNode(wifiStatEntry, statistics.getStartTimeSeconds(), endTime, index);
			index++;
		}

		// reset accumulated values
		statistics.reset();
	}

	/**
	 * Builds one list of Items rooted at a node named by the current wall-clock milliseconds and
	 * sends them all as a single ADD command. SSID, BSSID, auth and portal fields are added only
	 * for the event types listed in the switch. WISPR error events get just AuthType, and any
	 * other type, such as a snapshot while disconnected, gets none of them.
	 */
	private void storeInAndsfNode(Long bytesReceived, Long bytesSent, int endTime, OffloadEventType eventType) {
		Log.d(logTag, "storeInANDSFNode stats SSID=" + statistics.getSsid());
		Long timeNow = System.currentTimeMillis();
		String timeNowString = new String(timeNow.toString());
		String baseUri = new String("./ANDSF/Ext/Selvavik/RuleEventStatistics/" + timeNowString);

		OffloadAgent agent = OffloadAgent.getInstance();
		if(agent == null) {
			Log.d(logTag, "storeInANDSFNode failed to get Agent");
			return;
		}

		ArrayList<Item> items = new ArrayList<Item>();
		// The first Item creates the interior node; every field below is a leaf under baseUri.
		items.add(new Item(baseUri, Item.ContentType.TEXTPLAIN, Item.Format.NODE, ""));

		addIntegerItem(items, baseUri,"/StartTime", statistics.getStartTimeSeconds());
		addIntegerItem(items, baseUri,"/EndTime", endTime);

		// RuleID is written for every event type for which isNotSnapshotWifiDisconnected() is
		// true.
		if(eventType.isNotSnapshotWifiDisconnected())
			addStringItem(items, baseUri,"/RuleID" , statistics.getUri());

		switch(eventType) {
			case WIFI_CONNECTION_ERROR_EVENT:
			case WIFI_AUTH_ERROR_EVENT:
			case OFFLOAD_START_EVENT:
			case OFFLOAD_STOP_EVENT_QOE:
			case OFFLOAD_STOP_EVENT_RSSI:
			case OFFLOAD_STOP_EVENT_CONNECTIVITY:
			case OFFLOAD_STOP_EVENT_ANDSF_INITIATED:
			case OFFLOAD_STOP_EVENT_UNKNOWN:
			case SNAPSHOT_EVENT_WIFI_CONNECTED:
				addStringItem(items, baseUri,"/SSID", statistics.getSsid());
				addStringItem(items, baseUri,"/BSSID", statistics.getBssid());
				addIntegerItem(items, baseUri,"/AuthType", statistics.getAuthType().getValue());
				addIntegerItem(items, baseUri, "/PortalType", statistics.getCaptivePortalType().getValue());
				break;
			case WISPR_CONNECTION_ERROR_EVENT:
			case WISPR_AUTH_ERROR_EVENT:
				addIntegerItem(items, baseUri,"/AuthType" , statistics.getAuthType().getValue());
				break;
			default:
				Log.d(logTag, "Not adding the ssid or bssid since we are creating a statistic entry of type [" + eventType +  "]");
				break;
		}
		addIntegerItem(items, baseUri,"/EventType" , eventType.getValue());

		addLocation(items, baseUri);

		// Insert per-application consumption stats since the last report
		List<ApplicationInfo> apps = this.getApplicationContext().getPackageManager().
				getInstalledApplications(PackageManager.GET_META_DATA);
		// Per-application usage since the previous report; the ApplicationUsage subtree is added
		// only when at least one record exists.
		List<DataUsage> appuse = dataUsageTracker.getUsageByApplication(lastReportTime);
		if (appuse != null && !appuse.isEmpty()) {
			items.add(new Item(baseUri + "/ApplicationUsage", Item.ContentType.TEXTPLAIN,
					Item.Format.NODE, ""));

			for (DataUsage u : appuse) {
				// Each application's node is keyed by its UID, so two packages sharing a UID share
				// one node.
				String suri = "/ApplicationUsage/" + u.getUid();
				items.add(new Item(baseUri + suri, Item.ContentType.TEXTPLAIN,
						Item.Format.NODE, ""));
				addStringItem(items, baseUri, suri + "/AppOSid", AppLabels.getPackageNameForUid(u.getUid(), this.getApplicationContext(), apps));
				addLongItem(items, baseUri, suri + "/WLAN_Bytes_Uplink", u.getTx_wifi());
				addLongItem(items, baseUri, suri + "/WLAN_Bytes_Downlink", u.getRx_wifi());
				// Mobile bytes are the sum over 2G, 3G and 4G; for example, 10 + 20 + 30 uplink
				// bytes are written as 60.
				addLongItem(items, baseUri, suri + "/3GPP_Bytes_Uplink", u.getTx_2g() + u.getTx_3g() + u.getTx_4g());
				addLongItem(items, baseUri, suri + "/3GPP_Bytes_Downlink", u.getRx_2g() + u.getRx_3g() + u.getRx_4g());
			}
		}

		// Advanced only after both usage queries (here and in addLocation) have used the old
		// value, so the next report starts where this one ends.
		lastReportTime = System.currentTimeMillis();

		// Ensures the parent path exists before the ADD of the new subtree is executed.
		addBasePath();

		Log.d(logTag, "Attempting to add to syncml tree the offload event statistics\n" + describeItems(items));

		Command addCommand = new Command(Command.CommandType.ADD, 4, "", items);

		if(!agent.getAndsfApi().execute(addCommand).isSuccess()) {
			Log.e(logTag, "Could not write offload event Statistics object [" + baseUri + "]");
		}
	}

	/**
	 * Splits the fixed path on "/" and builds it up one segment at a time: ".", "./ANDSF",
	 * "./ANDSF/Ext" and so on. Each missing segment gets its own ADD command. It returns false at
	 * the first failed ADD, otherwise true; when the full path already exists no commands are
	 * sent.
	 */
	private Boolean addBasePath() {
		Boolean rv = true;
		OffloadAgent agent = OffloadAgent.getInstance();
		if(agent == null) {
			Log.d(logTag, "addBasePath failed to get Agent");
			return false;
		}

		String baseUri = "./ANDSF/Ext/Selvavik/RuleEventStatistics";
		if(!agent.getAndsfApi().hasNode(baseUri)) {
			String[] listOfUris = baseUri.split("/");
			String currentUri = "";
			for(String uri : listOfUris) {
				currentUri += uri;
				if(!agent.getAndsfApi().hasNode(currentUri)) {
					Command addNode = new Command(Command.CommandType.ADD, 4, "",
							new Item(currentUri,Item.Format.NODE,null));
					if(!agent.getAndsfApi().execute(addNode).isSuccess()) {
						Log.d(logTag, "StatsManager::addBasePath failed to add '" + currentUri + "'");
						return false;
					}
				}
				currentUri += "/";
			}
		}
		return rv;
	}

	/**
	 * Appends location, radio and link-quality leaves to the caller's list. Geo-location is
	 * written only when the device has a last fix, and the PLMN and cell fields only when device
	 * info exists. The averages and byte totals are always added.
	 */
	private void addLocation(List<Item> items, String baseUri) {
		OffloadAgent agent = OffloadAgent.getInstance();
		if(agent == null) {
			Log.d(logTag, "addLocation failed to get Agent");
			return;
		}

		Device deviceInfo = agent.getDeviceInfo();

		if(deviceInfo != null) {
			Location lastLocation = deviceInfo.getLastLocation();
			if(lastLocation != null) {
				items.add(new Item(baseUri + "/WLAN_GeoLocation", Item.ContentType.TEXTPLAIN, Item.Format.NODE, ""));
				// Encode latitude for the ANDSF tree and base64 it
				byte[] encodedLatitude = GeoLocationCriteria.encodeLatitude(lastLocation.getLatitude());
				// GeoLocationCriteria turns the coordinate into bytes, which are sent
				// Base64-encoded as a binary leaf.
				items.add(new Item(baseUri + "/WLAN_GeoLocation/Latitude", Item.ContentType.BIN,
						Item.Format.B64, Base64.encodeToString(encodedLatitude, Base64.DEFAULT)));

				// Encode longitude for the ANDSF tree and base64 it
				byte[] encodedLongitude = GeoLocationCriteria.encodeLongitude(lastLocation.getLongitude());
				items.add(new Item(baseUri + "/WLAN_GeoLocation/Longitude", Item.ContentType.BIN,
						Item.Format.B64, Base64.encodeToString(encodedLongitude, Base64.DEFAULT)));
				// Accuracy is truncated to whole metres; 12.7 m is written as 12.
				addIntegerItem(items, baseUri, "/WLAN_GeoLocation/Radius", (int)lastLocation.getAccuracy());
			}
			addStringItem(items, baseUri, "/PLMN", deviceInfo.getPlmn());
			// Lac & CI are serving cell info
			GsmCellLocation cellLocation = deviceInfo.getCellLocation();
			if (cellLocation != null) {
				int lac = cellLocation.getLac();
				// Unknown LAC or cell ID values are -1 and are skipped.
				if (lac != -1) {
					addStringItem(items, baseUri, "/LAC", Integer.toString(lac));
				}
				int cellId = cellLocation.getCid();
				if (cellId != -1) {
					// The cell ID is sent as minimal big-endian two's-complement bytes; for
					// example, 300 becomes the two bytes 0x01 0x2C before Base64.
					items.add(new Item(baseUri + "/UTRAN_CI", Item.ContentType.BIN,
							Item.Format.B64, Base64.encodeToString(BigInteger.valueOf(cellId).toByteArray(), Base64.DEFAULT)));
				}
			}
		}
		addIntegerItem(items, baseUri, "/WLAN_Avg_LinkSpeed", statistics.getAvgLinkSpeed());
		addIntegerItem(items, baseUri, "/WLAN_Avg_RSSI", statistics.getAvgRssi());
		addIntegerItem(items, baseUri, "/WLAN_Avg_Delay", (int)statistics.getMeanPingRate());
		addIntegerItem(items, baseUri, "/WLAN_Avg_Loss", statistics.getRunningPingRate().intValue());

		// A mean of -1.0 marks "no QoE samples", and the leaf is then omitted.
		if (statistics.getMeanQoe() != -1.0d) {
			addIntegerItem(items, baseUri, "/WLAN_Avg_QoE", ((int)statistics.getMeanQoe()));
		}

		// RAT type is reported as a string
		addStringItem(items, baseUri, "/3GPP_RAT_Type", NetUtil.getNetworkTypeName(statistics.getNetworkType()));
		addIntegerItem(items, baseUri, "/3GPP_SignalStrength_ASU", statistics.getGsmSignalStrength());
		addIntegerItem(items, baseUri, "/3GPP_SignalStrength_dBm", statistics.getGsmDbm());


		// Called from storeAuthFailuresInAndsfNode after storeInAndsfNode has already advanced
		// lastReportTime, so in that path the totals cover only the time since that update.
		DataUsageTotals dut = dataUsageTracker.getConsumptionSince(lastReportTime);
		addLongItem(items, baseUri, "/WLAN_Bytes_Uplink", dut.getWlanUplinkBytes());
		addLongItem(items, baseUri, "/WLAN_Bytes_Downlink", dut.getWlanDownlinkBytes());
		addLongItem(items, baseUri, "/3GPP_Bytes_Uplink", dut.getMobileUplinkBytes());
		addLongItem(items, baseUri, "/3GPP_Bytes_Downlink", dut.getMobileDownlinkBytes());
	}



	/**
	 * Set how often to submit statistics entries to ANDSF
	 */
	private void setSubmissionInterval(long newInterval) {
		// Does nothing when the value is unchanged. Otherwise it arms the next alarm for only the
		// remainder of the new interval since the last report. Example: new interval 300 s, last
		// report 120 s ago, so the alarm is set 180 s out. If 400 s have already passed, the
		// remainder would be negative, and the full 300 s is used.
		Log.d(logTag, "setSubmissionInterval(" + newInterval + ") called");
		if (newInterval != submissionInterval) {
			this.submissionInterval = newInterval;

			long newAlarmInterval = submissionInterval;

			long currentTime  = System.currentTimeMillis();

			long timeSinceLast = 0;

			// A wall clock earlier than lastReportTime leaves timeSinceLast at 0, so the full
			// interval is used.
			if (lastReportTime != 0) { //don't go backwards!
				if (currentTime > lastReportTime)
					timeSinceLast = currentTime - lastReportTime;
			}

			if (timeSinceLast != 0) {
				if (submissionInterval > (timeSinceLast / 1000)) { //convert ms to s
					newAlarmInterval = submissionInterval - (timeSinceLast / 1000);
				}
			}

			rescheduleSnapshot(newAlarmInterval, newInterval);
		}
	}

	/**
	 * Writes one failure record as its own node, named by the current milliseconds plus the index
	 * suffix. For example, time 12345 and index 2 give ".../123452". The counter leaf's name
	 * depends on the failure type, and the node also receives the current location and radio
	 * figures.
	 */
	private void storeAuthFailuresInAndsfNode(WifiStatisticsEntry wifiStats, int startTime, int endTime, int index) {
		Log.d(logTag, "storeAuthFailuresInANDSFNode " + wifiStats);
		Long timeNow = System.currentTimeMillis();
		String timeNowString = new String(timeNow.toString());
		String baseUri = new String("./ANDSF/Ext/Selvavik/RuleEventStatistics/" + timeNowString + index);

		OffloadAgent agent = OffloadAgent.getInstance();
		if(agent == null) {
			Log.d(logTag, "storeFailuresInANDSFNode failed to get Agent");
			return;
		}

		List<Item> items =  new ArrayList<Item>();
		items.add(new Item(baseUri,Item.ContentType.TEXTPLAIN,Item.Format.NODE,""));

		addIntegerItem(items, baseUri,"/StartTime", startTime);
		addIntegerItem(items, baseUri,"/EndTime", endTime);
		addStringItem(items, baseUri,"/SSID", wifiStats.getSsid());
		addStringItem(items, baseUri,"/BSSID", wifiStats.getBssid());
		addIntegerItem(items, baseUri,"/AuthType", wifiStats.getAuthType().getValue());
		addIntegerItem(items, baseUri, "/PortalType", wifiStats.getCaptivePortal().getValue());
		addIntegerItem(items, baseUri,"/EventType", wifiStats.getStatType().getValue());
		addStringItem(items, baseUri,"/RuleID", wifiStats.getUri());

		switch (wifiStats.getStatType()) {
			case WIFI_CONNECTION_ERROR_EVENT:
				addIntegerItem(items, baseUri,"/WLAN_Conn_Failure", wifiStats.getCount());
				break;
			case WIFI_AUTH_ERROR_EVENT:
				addIntegerItem(items, baseUri, "/WLAN_Auth_Failure", wifiStats.getCount());
				break;
			case WISPR_CONNECTION_ERROR_EVENT:
				addIntegerItem(items, baseUri, "/WISPR_Conn_Failure", wifiStats.getCount());
				break;
			case WISPR_AUTH_ERROR_EVENT:
				addIntegerItem(items, baseUri, "/WISPR_Auth_Failure", wifiStats.getCount());
				break;
			default:
				break;
		}

		addLocation(items, baseUri);
		Log.d(logTag, "Attempting to add to syncml tree the " + wifiStats + " statistics\n" + describeItems(items));

		Command addCommand = new Command(Command.CommandType.ADD, 4, "", items);

		if(!agent.getAndsfApi().execute(addCommand).isSuccess()) {
			Log.d(logTag, "Could not write failures Statistics object [" + baseUri + "]");
		}
	}

	/**
	 * A null value still produces a leaf, with an empty string, so the node set stays the same for
	 * every report.
	 */
	private void addIntegerItem(List<Item> items, String baseUri, String key, Integer value) {
		String strVal = "";
		if(value == null) {
			Log.d(logTag, "addItem(Integer) try to add an Item with a null value, replacing by empty string");

		} else {
			strVal = value.toString();
		}
		items.add(new Item(baseUri.concat(key), Item.ContentType.TEXTPLAIN, Item.Format.INT, strVal));
	}

	private void addLongItem(List<Item> items, String baseUri, String key, Long value) {
		String strVal = "";
		if(value == null) {
			Log.d(logTag, "addItem(Long) try to add an Item with a null value, replacing by empty string");
		} else {
			strVal = value.toString();
		}
		// Longs use the same INT format as integers, so large byte counts are sent as decimal
		// text.
		items.add(new Item(baseUri.concat(key), Item.ContentType.TEXTPLAIN, Item.Format.INT, strVal));
	}

	private void addStringItem(List<Item> items, String baseUri, String key, String value) {
		if(value == null) {
			Log.d(logTag, "addItem(String) try to add an Item with a null value, replacing by empty string");
			value = "";
		}
		items.add(new Item(baseUri.concat(key), Item.ContentType.TEXTPLAIN, Item.Format.CHR, value.toString()));
	}

	/**
	 * Stores a summary of the current session locally. The byte counts are passed in so the row
	 * and the ANDSF node use the same figures read in reportStatistics.
	 */
	private void persistStats(Long bytesReceived, Long bytesSent, int endTime) {
		Log.d(logTag, "Persisting stats SSID=" + statistics.getSsid());
		ContentValues values = new ContentValues();
		values.put("SSID", statistics.getSsid());
		values.put("BSSID", statistics.getBssid());
		values.put("START_TIME", statistics.getStartTimeSeconds());
		values.put("END_TIME", endTime);
		values.put("BYTES_SENT", bytesSent);
		values.put("BYTES_RECEIVED", bytesReceived);
		values.put("SIGNAL_STRENGTH", statistics.getAvgRssi());
		values.put("LINK_SPEED", statistics.getAvgLinkSpeed());
		values.put("QOE", statistics.getMeanQoe());
		statsStore.insert(values);
	}

	private long getSubmissionInterval() {
		// -1 means no interval has been set yet, and it maps to the 120 s default.
		return (this.submissionInterval == -1)? defaultInterval : submissionInterval;
	}

	/**
	 * Cancels any armed snapshot and runs the event at once on the executor. The alarm is re-armed
	 * by createStatisticEntry after the report, so the next snapshot comes a full interval after
	 * this event.
	 */
	private synchronized void scheduleEvent(OffloadEventType statisticsEventType) {
		// cancel any pending snapshot before reporting this event
		cancelSnapshot();

		StatsManager.SnapshotTask initialTask = new StatsManager.SnapshotTask(statisticsEventType);
		scheduler.schedule(initialTask, 0, TimeUnit.SECONDS);
	}



	private synchronized void initiateSnapshot() {
		Log.d(logTag, "initiateSnapshotStatisticEntry called");

		// Alarms are inexact while the device sleeps. If the interval has not yet passed in
		// wall-clock time, or the clock went backwards, no report is made and no wake lock is
		// taken.
		long timeSinceLast = System.currentTimeMillis() - lastReportTime;
		// only do a snapshot when the elapsed time since the last report
		// exceeds the submission interval value. The alarm may fire
		// somewhat early or late while the device is asleep.

		if (timeSinceLast <= 0 || timeSinceLast <= getSubmissionInterval() * 1000) {

			return;
		}

		// Keeps the CPU awake for at most 60 s so that the queued task can finish; SnapshotTask
		// releases the lock when it completes.
		acquireCpuWakeLock();


		StatsManager.SnapshotTask initialTask;
		// Reads the connected flag under the same lock that handleWifiStateChange uses, so the
		// snapshot type matches a complete state transition.
		synchronized (connectionLock) {
			if(isConnected())   {
				initialTask = new StatsManager.SnapshotTask(OffloadEventType.SNAPSHOT_EVENT_WIFI_CONNECTED);
			} else {
				initialTask = new StatsManager.SnapshotTask(OffloadEventType.SNAPSHOT_EVENT_WIFI_NOT_CONNECTED);
			}
		}
		scheduler.schedule(initialTask, 0, TimeUnit.SECONDS);
	}

	/**
	 * Synchronized on the service, so it never overlaps rescheduleSnapshot, cancelSnapshot or
	 * scheduleEvent on the receiver thread. The return value is always 0.
	 */
	private synchronized int createStatisticEntry(OffloadEventType statisticsEventType) {
		Log.d(logTag, "createStatisticEntry(" + statisticsEventType + ") called");

		int retCode = 0;
		reportStatistics(statisticsEventType);

		// re-schedule the next statistics snapshot, unless the service has been destroyed
		if (!scheduler.isShutdown()) {
			rescheduleSnapshot(getSubmissionInterval(), getSubmissionInterval());
		}
		return retCode;
	}

	/**
	 * Executor job for one report. Start events refresh the session's start values before the
	 * report, and stop events clear the SSID values only after it, so the stop record still
	 * carries the network it ended.
	 */
	private class SnapshotTask implements Callable<Integer> {
		private OffloadEventType eventType;

		public Integer call() throws Exception {
			return execute();
		}

		public SnapshotTask(OffloadEventType eventType)   {
			this.eventType = eventType;
		}

		public Integer execute() throws Exception {
			if(this.eventType.isStartEvent()) {
				statistics.updateStartEventValues();
			}
			int res = createStatisticEntry(eventType);
			if(this.eventType.isStopEvent()) {
				statistics.resetSsidValues();
			}
			// Called for every event type; releaseCpuWakeLock checks isHeld, so tasks that never
			// took the lock are harmless here.
			releaseCpuWakeLock();
			return res;
		}
	}

	/**
	 * Replaces any armed alarm with one that fires snapshotInterval seconds from now.
	 * ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device; the seconds
	 * are converted to milliseconds here.
	 */
	private synchronized void rescheduleSnapshot(long snapshotInterval, long newSubmissionInterval) {
		Log.d(logTag, "Rescheduling the next statistics snapshot for [" + snapshotInterval + "] seconds from this moment.");

		AlarmManager alarmManager = getAlarmManager();

		cancelSnapshot();

		snapshotPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, snapshotIntent, 0);

		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + snapshotInterval*1000, snapshotPendingIntent);

		Log.d(logTag, "Scheduled the next statistics snapshot for [" + snapshotInterval + "] seconds from this moment.");
	}

	/**
	 * Cancels both the PendingIntent and the AlarmManager entry, then clears the field so a second
	 * call only logs.
	 */
	private synchronized void cancelSnapshot() {
		Log.d(logTag, "Canceling pending statistic snapshot events.");
		if(snapshotPendingIntent != null) {
			snapshotPendingIntent.cancel();
			AlarmManager alarmManager = getAlarmManager();
			alarmManager.cancel(snapshotPendingIntent);
			snapshotPendingIntent = null;
			Log.d(logTag, "Pending statistic snapshot events have been canceled.");
		} else {
			Log.d(logTag, "No pending statistic snapshot events to cancel.");
		}
	}


	private void setConnected(boolean state) {
		this.connected = state;
	}

	private boolean isConnected() {
		return connected;
	}

	private String describeItems(List<Item> items) {
		StringBuilder sb = new StringBuilder();
		for(Item item: items) {
			sb.append(item.getUri()).append(':').append(item.getValue()).append('\n');
		}
		return sb.toString();
	}

	private PowerManager.WakeLock createWakeLock() {
		PowerManager powerMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
		String lockName = StatsManager.class.getName();
		// A partial wake lock keeps only the CPU running; the screen and keyboard may stay off.
		return powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);
	}

	private synchronized void acquireCpuWakeLock() {
		Log.d(logTag, "attempting to acquire the cpu wake lock.");
		if( wakeLockSupported == false) {
			Log.d(logTag, "does not support cpu wake lock, does not aquire it");
			return;
		}
		if(cpuWakeLock == null) {
			Log.w(logTag, "cpu wake lock was not created before aquireCpuWakeLock() was called. Creating the wake lock now.");
			cpuWakeLock = createWakeLock();
		}
		// The 60,000 ms timeout releases the lock on its own if the task never reaches its
		// release.
		cpuWakeLock.acquire(60000);
		Log.d(logTag, "acquired the cpu wake lock.");
	}

	private synchronized void releaseCpuWakeLock() {
		Log.d(logTag, "attempting to release the cpu wake lock.");
		if( wakeLockSupported == false) {
			Log.d(logTag, "does not support cpu wake lock, does not release it");
			return;
		}
		// The isHeld check avoids the RuntimeException that release() throws on an unheld lock.
		if(this.cpuWakeLock != null) {
			if(this.cpuWakeLock.isHeld()) {
				this.cpuWakeLock.release();
				Log.d(logTag, "released the cpu wake lock.");
			} else {
				Log.d(logTag, "the cpu wake lock was not held so we do not need to release it.");
			}
		} else {
			Log.w(logTag, "cpu wake lock is null so we cannot release the wakelock (if it existed).");
		}
	}
}

/*
 * Runs the process-wide offload agent. createInstance builds one instance that owns the device,
 * Wi-Fi, mobile and certificate helpers, an ANDSF policy tree, a SyncML client and an
 * Offload.Status. setCredentials builds the SyncML client, and a change of server, user or
 * password resets the tree and the policy evaluator. requestNewPolicies writes the device's cell,
 * geo and observed Wi-Fi location into the tree, syncs, saves the rules and reads configuration
 * values back out of the synced tree. A repeating Timer, rebuilt when the sync period changes,
 * schedules syncs, and every setStatus call re-renders a status notification chosen by the
 * configured notification type.
 */
package com.selvavik.offload.agent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;
import android.util.Pair;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.andsf.policy.HandleResult;
import com.selvavik.andsf.policy.TreeStore;
import com.selvavik.offload.agent.cache.AccessPointCache;
import com.selvavik.offload.agent.database.ApRepository;
import com.selvavik.offload.agent.device.Device;
import com.selvavik.offload.agent.device.DeviceWithSimCard;
import com.selvavik.offload.agent.device.DeviceWithoutSimCard;
import com.selvavik.offload.agent.location.LocationProvider;
import com.selvavik.offload.agent.network.MobileConnector;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.WlanManager;
import com.selvavik.offload.agent.network.wlan.emulator.WifiInfoSnapshot;
import com.selvavik.offload.agent.network.wlan.emulator.WifiManagerApi;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.agent.policy.IsmpPolicy;
import com.selvavik.offload.agent.f.location.GeoLocationCriteria;
import com.selvavik.offload.agent.f.location.LocationChangeHandler;
import com.selvavik.offload.agent.statistics.RealTimeStats;
import com.selvavik.offload.agent.task.SyncTask;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.offload.api.Offload;
import com.selvavik.offload.api.Offload.NotificationType;
import com.selvavik.sync.SyncMLClient;
import com.selvavik.syncml.auth.Auth;
import com.selvavik.syncml.auth.BasicAuth;
import com.selvavik.syncml.auth.DigestAuth;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;
import com.selvavik.util.AgentLog;
import com.selvavik.util.RulesPersistence;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds shared state read by timer threads, sync tasks and callers of getInstance; the only
 * locking is around the listener list.
 */
public class OffloadAgent {

    /**
     * Callback run by notifySyncListeners after each sync attempt, whether the sync succeeded,
     * failed or was rejected for authentication.
     */
    public static interface SyncListener {
        void onSyncCompleted();
    }
    /**
     * Accessed only through the synchronized addSyncListener and notifySyncListeners; this class
     * never removes entries from it.
     */
    private List<SyncListener> syncListeners = new ArrayList<SyncListener>();
	
	/**
	 * Static provider handed to the Device built in the constructor, so createInstance assigns it
	 * before constructing the agent.
	 */
	public static LocationProvider host = null;

	/**
	 * Singleton set only by createInstance; getInstance returns null until then, and a later
	 * createInstance replaces it.
	 */
	private static OffloadAgent instance = null;

	private Context context;
	private MobileConnector mobileConnector;
	private RulesEvaluator policyManager;
	private Device deviceInfo;
	private WifiPowerManager wifiPowerManager;
	private WifiConnector wifiConnector;
	private WifiObserver wifiObserver;
	private CertificateStore certificateStore;

	/**
	 * Loaded from RulesPersistence by createInstance and passed to both the RulesEvaluator and the
	 * SyncML client when they are built; null until setAndsfApi runs.
	 */
	private TreeStore andsfApi;
	private SyncMLClient syncClient;
	/**
	 * Starts from the AgentConfig settings with null tags; setCredentials later stores a non-null
	 * tag list.
	 */
	private PolicyDetails credentials;
	/**
	 * Seconds between sync timer ticks; -1 means no timer has been scheduled, so the first
	 * setSyncPeriod call with any other value creates one.
	 */
	private int syncPeriod;
	/**
	 * Seconds after the last server response before the timer syncs even without Wi-Fi; 172800
	 * (two days) unless max_time_without_sync parses.
	 */
	private int maxTimeWithoutSync;
	private Timer syncTimer;
	/**
	 * Starts as DOWN; after construction it changes only through setStatus, so each change also
	 * refreshes the status notification.
	 */
	private Offload.Status status;
	public Offload.Status getStatus()
	{
		return status;
	}
	
	/**
	 * Set only by updateLastUpdate and null until then; the sync checks use the SyncML client's
	 * last response time instead.
	 */
	private Date lastUpdate;

	public Date getLastUpdate()
	{
		return lastUpdate;
	}

	public void updateLastUpdate()
	{
		lastUpdate = new Date();
	}

	/**
	 * Recomputes the status from the current connection and logs the old and new values.
	 */
	public void refreshStatus()
	{
		Offload.Status oldStatus = getStatus();
		updateStatusFromConnection();
		Offload.Status newStatus = getStatus();
		AgentLog.debug("Updated status : " + oldStatus + " -> " + newStatus);
	}
	/**
	 * With a connected Wi-Fi and an evaluator, the status is OFFLOADING only when a policy is
	 * active and the SSID is in the access point cache, otherwise OFFLOADING_PRIVATE. Without a
	 * connected Wi-Fi, an active policy with an activator gives OFFLOADING, an offloading status
	 * drops to WAITING, and any other status is left unchanged. policyManager is dereferenced on
	 * that second path, so initPolicyManager must have run.
	 */
	public void updateStatusFromConnection()
	{
		WifiConnector instance = WifiConnector.getInstance();
		if (instance != null)
		{
			WifiInfoSnapshot connectedWifiInfo = instance.getConnectedWifiInfo();
			if (connectedWifiInfo != null &&
					policyManager != null)
			{
				if (policyManager.getActivePolicy() != null)
				{
					// The SSID goes through StringUtils.unquote before the cache lookup, the same
					// form updateUELocation writes into the tree.
					if (AccessPointCache.getInstance().hasAccessPoint(StringUtils.unquote(connectedWifiInfo.getSsid())))
					{
						setStatus(Offload.Status.OFFLOADING);
					}
					else
					{
						setStatus(Offload.Status.OFFLOADING_PRIVATE);
					}
				}
				else
				{
					setStatus(Offload.Status.OFFLOADING_PRIVATE);
				}
				// Returning here keeps a connected Wi-Fi from falling through to the activator
				// check below.
				return;
			}
		}
		
		IsmpPolicy activePolicy = policyManager.getActivePolicy();
		if (activePolicy != null && activePolicy.getActivator() != null)
		{
			setStatus(Offload.Status.OFFLOADING);
		}
		else if (status == Offload.Status.OFFLOADING || status == Offload.Status.OFFLOADING_PRIVATE)
		{
			setStatus(Offload.Status.WAITING);
		}
	}
	
	
	
	
	/**
	 * Stores the value even when unchanged and always re-renders the notification, so each call
	 * may post or cancel a notification.
	 */
	public void setStatus(Offload.Status value)
	{
		AgentLog.debug("Updating status : " + getStatus() + " -> " + value);
		status = value;
		updateStatusNotification();
	}

	private boolean enabled;

	public static OffloadAgent getInstance()
	{
		return instance;
	}

	/**
	 * Order matters: host must be set before the constructor builds the Device, and the tree must
	 * be loaded before initPolicyManager hands it to the RulesEvaluator.
	 */
	public static OffloadAgent createInstance(Context c, LocationProvider p)
	{
		AgentLog.debug("Agent::createInstance");

		host = p;
		instance = new OffloadAgent(c);
		instance.setAndsfApi(RulesPersistence.loadRules());
		instance.initPolicyManager();

		return instance;
	}

	/**
	 * Builds the helpers from the context and AgentConfig but leaves andsfApi and policyManager
	 * null, so setAndsfApi and initPolicyManager must follow, as createInstance does.
	 */
	public OffloadAgent(Context c)
	{
		AgentLog.debug("Agent::Agent()");

		this.context = c;
		this.syncClient = null;
		this.credentials = new PolicyDetails();
		this.credentials.setServerUrl(AgentConfig.getString("serverurl"));
		this.credentials.setAuthMethod(AgentConfig.getString("auth_method"));
		this.credentials.setUsername(AgentConfig.getString("username"));
		this.credentials.setPassword(AgentConfig.getString("password"));
		this.credentials.setTags(null);
		this.mobileConnector = new MobileConnector(c);
		this.syncPeriod = -1;
		this.maxTimeWithoutSync = 60 * 60 * 24 * 2; // two days
		this.syncTimer = null;
		// Picks the SIM-aware Device when a SIM is present; both kinds get the static host
		// provider and a LocationChangeHandler listener.
		this.deviceInfo = Device.hasSimCard(c) ? new DeviceWithSimCard(c, host) : new DeviceWithoutSimCard(c, host);
		this.deviceInfo.addListener(new LocationChangeHandler());
		this.status = Offload.Status.DOWN;
		this.enabled = false;
		// The power manager receives the device object, so deviceInfo must be built first.
		this.wifiPowerManager = new WifiPowerManager(c, this.deviceInfo);
		
		this.certificateStore = new CertificateStore();
		this.certificateStore.loadCertificates(c);
		
		// One WifiManagerApi from the WlanManager is shared by the WifiConnector singleton and the
		// WifiObserver, so both work on the same Wi-Fi source.
		WlanManager wlanManagerFactory = WlanManager.getInstance(c);
		WifiManagerApi wifiManager = wlanManagerFactory.getWifiManagerApi();
		// WifiConnector is created as a singleton here and read back through getInstance, so the
		// power manager must already exist.
		WifiConnector.createInstance(c, this.getWifiPowerManager(), wifiManager);
		this.wifiConnector = WifiConnector.getInstance();
		this.wifiObserver = WifiObserver.initialize(wifiManager);
		// A missing or non-numeric setting makes parseInt throw NumberFormatException, which keeps
		// the two-day default.
		try
		{
			this.maxTimeWithoutSync = Integer.parseInt(AgentConfig.getString("max_time_without_sync"));
		}
		catch (NumberFormatException e)
		{
			AgentLog.debug("Agent::construct, failed to get setting: max time limit that sync is not attempted");
		}
		// A parsed period starts the sync timer from construction; if parsing fails, no timer
		// exists until requestNewPolicies sets a period.
		try
		{
			this.setSyncPeriod(Integer.parseInt(AgentConfig.getString("sync_period")));
		}
		catch (NumberFormatException e)
		{
			AgentLog.debug("Agent::construct, failed to get sync period");
		}
	}

	/**
	 * Replaces any existing evaluator with one built from the current tree and connectors; call it
	 * after the tree is set.
	 */
	public void initPolicyManager()
	{
		this.policyManager = new RulesEvaluator(this.andsfApi, this, this.wifiConnector, this.wifiObserver);
	}

	public MobileConnector getMobileConnector()
	{
		return this.mobileConnector;
	}

	public RulesEvaluator getPolicyManager()
	{
		return this.policyManager;
	}

	public Device getDeviceInfo()
	{
		return this.deviceInfo;
	}

	/**
	 * Logs a null tree but still returns it, so callers must handle null themselves.
	 */
	public TreeStore getAndsfApi()
	{
		if (this.andsfApi == null)
		{
			AgentLog.error("Agent::getAndsfAPI return null");
		}
		return this.andsfApi;
	}

	public void setAndsfApi(TreeStore api)
	{
		this.andsfApi = api;
	}

	public PolicyDetails getCredentials()
	{
		return this.credentials;
	}

	public SyncMLClient getSyncClient()
	{
		return this.syncClient;
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * Null arguments become empty strings or an empty tag list before use. Only the url, user name
	 * and password decide whether the credentials changed, so once a client exists, a new auth
	 * method or new tags alone are stored but build no new client.
	 */
	public void setCredentials(String url, String authMethod, String userName, String password, ArrayList<String> tags)
	{
		AgentLog.debug("Agent::setCredentials");

		if (url == null)
		{
			url = "";
		}
		if (authMethod == null)
		{
			authMethod = "";
		}
		if (userName == null)
		{
			userName = "";
		}
		if (password == null)
		{
			password = "";
		}
		if (tags == null)
		{
			tags = new ArrayList<String>();
		}

		// Compares against the values stored before this call; for example, the same url and user
		// with a new password gives true.
		boolean credentialsHaveChanged = !(url.equals(this.credentials.getServerUrl()) && userName.equals(this.credentials.getUsername()) && password.equals(this.credentials.getPassword()));

		this.credentials.setServerUrl(url);
		this.credentials.setAuthMethod(authMethod);
		this.credentials.setUsername(userName);
		this.credentials.setPassword(password);
		this.credentials.setTags(tags);

		// Create the syncClient only if the credentials have changed (server url, username or password)
		// or when it's not created yet
		if (credentialsHaveChanged || this.syncClient == null)
		{
			AgentLog.debug("Agent::setCredentials credentialsHaveChanged " + credentialsHaveChanged);

			// Only basic and md5 are accepted. Any other method, including an empty one, returns
			// here with the new credentials already stored and the previous client, or none, left
			// in place.
			Auth auth = null;

			if (authMethod.equals("basic"))
			{
				auth = new BasicAuth(this.credentials.getUsername(), this.credentials.getPassword());
			}
			else if (authMethod.equals("md5"))
			{
				auth = new DigestAuth(this.credentials.getUsername(), this.credentials.getPassword());
			}
			else
			{
				AgentLog.error("Agent::setCredentials Authentication method '" + authMethod + "' not supported");
				return;
			}

			// When set, the server sees only the IMEI-style id; otherwise it sees the composite id
			// built below.
			boolean useImeiOnlyToIdentifyUser = AgentConfig.getBoolean("userid_specs");
			// user id is either IMEI:<device id> or composite (MANUFACTURER:MODEL:DEVICEID:CLIENTID:USERNAME)
			String userId;
			if (useImeiOnlyToIdentifyUser)
			{
				userId = "IMEI:" + this.deviceInfo.getDeviceId();
			}
			else
			{
				// base64 output contains newlines, remove them

				userId = Base64.encodeToString(this.deviceInfo.getManufacturer().getBytes(), android.util.Base64.DEFAULT).replace("\n", "") + ":";
				// Each part ends in a colon except the user name, giving for example
				// QWNtZQ==:<model>:<device id>:<client id>:<user> for manufacturer Acme. Base64
				// output never contains a colon, so the two encoded fields never add separators.
				userId += Base64.encodeToString(this.deviceInfo.getModel().getBytes(), Base64.DEFAULT).replace("\n", "") + ":";
				userId += this.deviceInfo.getDeviceId() + ":";
				userId += this.deviceInfo.getClientId() + ":";
				userId += this.credentials.getUsername();
			}

			// Passed to the client unchanged; it decides the message encoding the SyncML client
			// uses.
			boolean useWbxml = AgentConfig.getBoolean("use_wbxml");

			// Built from the tree reference and the url held at this moment, so a later
			// setAndsfApi does not change what this constructor received.
			this.syncClient = new SyncMLClient(
					this.andsfApi,
					this.credentials.getServerUrl(),
					auth,
					tags,
					this.deviceInfo,
					userId,
					useWbxml);
			// A first client built with unchanged credentials skips onCredentialsReady, so a tree
			// saved earlier survives a restart, while a real change wipes it.
			if (credentialsHaveChanged)
			{
				onCredentialsReady();
			}
		}
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Returns false without syncing when there is no client or no server url, and false after a
	 * failed or rejected sync. Returns true only after a successful sync whose configuration
	 * values were applied. andsfApi must be non-null because it is read before the client check.
	 */
	public boolean requestNewPolicies()
	{
		TreeStore andsf = this.andsfApi;
		SyncMLClient syncClient = this.syncClient;
		PolicyDetails credentials = this.credentials;

		// Taken before the sync, which may add Name; a tree without Name is treated as never
		// configured, which selects the randomized first period below.
		boolean isFirstRequest = !andsf.hasNode("./ANDSF/Name");
		if (syncClient == null)
		{
			AgentLog.error("Agent::requestNewPolicies no syncML client");
			return false;
		}

		// Update the UE location in the tree before syncing
		updateUELocation();

		// By the time an empty or null url stops the request, the location has already been
		// written into the tree.
		if (credentials != null && (credentials.getServerUrl() == null || credentials.getServerUrl().equals("")))
		{
			AgentLog.error("Agent::requestNewPolicies no server url is configured");
			return false;
		}

		// Kept so that a failed sync can tell whether the agent had already reached a working
		// state.
		Offload.Status oldStatus = getStatus();
		this.setStatus(Offload.Status.SYNCHRONIZING);

		try
		{
			// Statistics are trimmed in the tree before it is sent.
			andsf.trimStatistics();
			boolean success = syncClient.sync();
			if (success)
			{
				// Rules are persisted only after a successful sync, so a failed one leaves the
				// saved copy as it was.
				RulesPersistence.saveRules(this.getAndsfApi());
			}

			// Any sync that completes, even an unsuccessful one, clears the failure flag; the flag
			// must be false before cancelAuthenticationFailureNotification, which refuses to
			// cancel while it is set.
			boolean lastCredentialsFailed = AgentConfig.getBoolean("last_credentials_failed");
			AgentConfig.setBoolean("last_credentials_failed", false);
			if (lastCredentialsFailed)
			{
				this.cancelAuthenticationFailureNotification();
			}

			// Listeners hear about successful and unsuccessful syncs alike.
			notifySyncListeners();

			if (!success)
			{
				showConnectionFailureNotification();
			}

			// A failure stays SYNCHRONIZATIONFAILED only if the agent was DOWN, READY or already
			// failed. Otherwise, and after any success, the status passes through WAITING and is
			// recomputed; for example, a failure while OFFLOADING ends as WAITING and may return
			// to OFFLOADING.
			if (!success && (oldStatus == Offload.Status.SYNCHRONIZATIONFAILED || oldStatus == Offload.Status.DOWN || oldStatus == Offload.Status.READY))
			{
				this.setStatus(Offload.Status.SYNCHRONIZATIONFAILED);
			}
			else
			{
				this.setStatus(Offload.Status.WAITING);
				refreshStatus();
			}
			// The evaluator resynchronizes after both outcomes, before a failure returns false.
			this.policyManager.resynchronize();
			if (!success)
			{
				return false;
			}
		}
		catch (SyncMLClient.SyncException e)
		{
			// A rejected sync sets the status, calls listeners, shows the notification and then
			// sets the flag. The flag keeps later cancelAuthenticationFailureNotification calls
			// from removing the notification until a sync completes.
			this.setStatus(Offload.Status.AUTHENTICATIONFAILED);
			notifySyncListeners();
			showAuthenticationFailureNotification();
			AgentConfig.setBoolean("last_credentials_failed", true);
			return false;
		}

		// Looks for and handle max time between syncs policy
		int newMaxTimeWithoutSync = getIntPolicy("./ANDSF/Ext/Selvavik/Configuration/MaxUpdateInterval", this.maxTimeWithoutSync);
		updateMaxTimeBetweenSyncs(newMaxTimeWithoutSync);

		int newSyncPeriod = getIntPolicy("./ANDSF/Ext/Selvavik/Configuration/UpdateInterval", getSettingInt("sync_period"));
		// On the first configuration, a random value from 0 to one less than the period is raised
		// to at least 60; for example, a period of 3600 yields 60 to 3599 seconds. The > 0 check
		// keeps the bound valid for Random.nextInt.
		if (isFirstRequest && newSyncPeriod > 0)
		{
			// on the first configuration pick a random sync period of at least 60 seconds
			newSyncPeriod = Math.max(60, (new Random()).nextInt(newSyncPeriod));
		}
		setSyncPeriod(newSyncPeriod);
		
		// Falls back to the qoe_check_connected setting, or -1 when that is missing; it is applied
		// only if the RealTimeStats singleton exists.
		int qoeCheckConnected = getIntPolicy("./ANDSF/Ext/Selvavik/Configuration/QoECheckInterval", getSettingInt("qoe_check_connected"));
		RealTimeStats realTimeStatsInstance = RealTimeStats.getInstance();
		if (realTimeStatsInstance != null)
		{
			realTimeStatsInstance.setQoECheckConnectedPeriod(qoeCheckConnected);
		}

		// For this and the following values, -1 from an absent node or any other non-positive
		// number leaves the current setting untouched.
		int storeStatisticsInterval = getIntPolicy("./ANDSF/Ext/Selvavik/Configuration/StatsStoreInterval", -1);
		if (storeStatisticsInterval > 0)
		{
			// The statistics interval is broadcast through sendIntent rather than written to
			// AgentConfig.
			Intent intent = new Intent("com.selvavik.offload.agent.statistics.StatsManager.setSubmissionInterval");
			intent.putExtra("SubmissionInterval", storeStatisticsInterval);
			sendIntent(intent);
		}

		int blacklistPolicyPeriod = getIntPolicy("./ANDSF/Ext/Selvavik/Configuration/BlacklistPeriod", -1);
		if (blacklistPolicyPeriod > 0)
		{
			// Stored as a decimal string in AgentConfig under the key used here.
			AgentConfig.setString("blacklist_policy_period", String.valueOf(blacklistPolicyPeriod));
		}
		
		int forceReconnectionTimeout = getIntPolicy("./ANDSF/Ext/Selvavik/Configuration/ReconnectionTimeout", -1);
		if (forceReconnectionTimeout > 0)
		{
			AgentConfig.setString("blacklist_force_reconnection_timeout", String.valueOf(forceReconnectionTimeout));
		}

		int blacklistQoeTooLowPeriod = getIntPolicy("./ANDSF/Ext/Selvavik/Configuration/BlacklistQoETooLowPeriod", -1);
		if (blacklistQoeTooLowPeriod > 0)
		{
			AgentConfig.setString("blacklist_qoe_loo_period", String.valueOf(blacklistQoeTooLowPeriod));
		}
		
		// Runs only after a successful sync and rewrites or removes the stored connectivity check
		// URL list.
		setConnectivityCheckHosts();
		
		return true;
	}

	/**
	 * Collects the URL value of each child of ConnectivityCheckURL, skipping children that have no
	 * URL node or no value. If the node is absent or nothing remains, the stored list is removed.
	 */
	private void setConnectivityCheckHosts()
	{
		DataNode connectivityUrlsNode = requestPolicyNode("./ANDSF/Ext/Selvavik/ConnectivityCheckURL");
		AgentLog.debug("setConnectivityCheckHosts: got hosts node : " + connectivityUrlsNode);
		if (connectivityUrlsNode != null)
		{
			int totalNumberOfUrls = connectivityUrlsNode.getChildren().entrySet().size();
			AgentLog.debug("setConnectivityCheckHosts: number of hosts : " + totalNumberOfUrls);
			if (totalNumberOfUrls > 0)
			{
				// Sized for every child and then trimmed to the filled count; for example, 3
				// children with one lacking a URL fill 2 slots and store copyOf(hosts, 2).
				String[] hosts = new String[totalNumberOfUrls];
				
				int index = 0; 
				for (Map.Entry<String, DataNode> urlNode : connectivityUrlsNode.getChildren().entrySet())
				{
					DataNode urlTemplate = urlNode.getValue().getChild("URL");
					if (urlTemplate != null)
					{
						AgentLog.debug("Adding " + urlTemplate.toString() + " to hosts");
						if (urlTemplate.getValue() != null)
						{
							hosts[index] = urlTemplate.getValue().toString();
							index++;
						}
					}
				}
				
				if (index > 0)
				{
					AgentConfig.setStringArray("connectiviy_check_urls", Arrays.copyOf(hosts, index));
					return;
				}
			}
		}
		AgentConfig.remove("connectiviy_check_urls");
	}
	
	/**
	 * Returns -1 when the setting is missing or not a number, because parseInt throws
	 * NumberFormatException in both cases.
	 */
	private int getSettingInt(String key)
	{
		int result = -1;
		try
		{
			result = Integer.parseInt(AgentConfig.getString(key));
		}
		catch(NumberFormatException e)
		{
			// handled by the result = -1
		}
		return result;
	}
	
	/**
	 * Uses defaultValue only when the node or its value is missing; a stored value that is not an
	 * Integer makes the cast throw ClassCastException.
	 */
	public int getIntPolicy(String path, int defaultValue)
	{
		int result = defaultValue;
		Object value = getPolicyValue(path);
		if (value != null)
			result = ((Integer) value).intValue();

		return result;
	}

	public Object getPolicyValue(String path)
	{
		DataNode node = requestPolicyNode(path);
		return node != null ? node.getValue() : null;
	}

	/**
	 * Runs a GET command with one NODE item and looks the node up in the result map by the same
	 * path. Returns null when the command fails or the path is absent, and logs only in the second
	 * case.
	 */
	public DataNode requestPolicyNode(String path)
	{
		List<Item> items = new ArrayList<Item>();
		items.add(new Item(path, Item.Format.NODE, null));
		Command command = new Command(Command.CommandType.GET, 4, "", items);

		HandleResult result = this.andsfApi.execute(command);
		if (result.isSuccess())
		{
			// The Item data uses the item path as the key for the hash map.
			DataNode node = result.getData().get(path);
			if (node != null)
				return node;
			else
				AgentLog.error("Agent::requestNewPolicies, failed to get '" + path + "'");
		}
		return null;
	}

	/**
	 * Runs when the server, user or password change. Status becomes READY, the evaluator and the
	 * tree are reset, and the reset tree is saved so the next loadRules starts empty. ANDSF access
	 * points are cleared from the repository, and the failure flag is cleared before the cancel so
	 * the cancel takes effect.
	 */
	public void onCredentialsReady()
	{
		this.setStatus(Offload.Status.READY);
		this.policyManager.reset();
		// Reset the tree
		getAndsfApi().resetTree(false);
		RulesPersistence.saveRules(this.getAndsfApi());

		ApRepository apRepository = ApRepository.getInstance();
		if (apRepository != null)
			apRepository.clearAndsfAccessPoints();

		AgentConfig.setBoolean("last_credentials_failed", false);
		cancelAuthenticationFailureNotification();
	}

	public synchronized void addSyncListener(SyncListener listener)
	{
		syncListeners.add(listener);
	}

	/**
	 * Calls each listener on the syncing thread while holding this object's lock.
	 */
	private synchronized void notifySyncListeners()
	{
		AgentLog.debug("notifySyncListeners : " + syncListeners.size() + " listener(s) to call");
		for (SyncListener listener : syncListeners)
		{
			listener.onSyncCompleted();
		}
	}

	public WifiPowerManager getWifiPowerManager()
	{
		return this.wifiPowerManager;
	}

	/**
	 * Changes the sync interval
	 * @param syncPeriod in seconds
	 */
	public void setSyncPeriod(int syncPeriod)
	{
		AgentLog.debug("(settings) setSyncPeriod " + syncPeriod);
		// The same value keeps the running timer. A new value cancels it and starts a fresh Timer
		// whose first tick comes one full period later; for example, 900 gives ticks at 900 s,
		// 1800 s and so on.
		if (syncPeriod != this.syncPeriod)
		{
			AgentLog.debug("Agent::setSyncPeriod sync periods are different (" + syncPeriod + " != " + this.syncPeriod + ") reset the timer");
			if (this.syncTimer != null)
				this.syncTimer.cancel();

			// Each Timer runs its own background thread, and cancelling the old one first stops
			// its ticks.
			this.syncTimer = new Timer();
			// The period is multiplied by 1000 in int arithmetic, so values above 2147483 seconds
			// overflow before reaching the scheduler.
			this.syncTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					AgentLog.debug("Agent::(SyncTimer) sync is needed ? (connected: " + isConnected() + " overdue: " + isSyncOverdue() + ")");
					// Schedules a sync when Wi-Fi is connected, or, when it is not, when the last
					// server response is older than maxTimeWithoutSync.
					if (isConnected() || isSyncOverdue())
						SyncTask.scheduleSync();
				}
			}, syncPeriod * 1000, syncPeriod * 1000);

			// Stored only after scheduling, so the field reflects the timer that is actually
			// running.
			this.syncPeriod = syncPeriod;
		}
	}

	/**
	 * Changes the maximum interval between syncs
	 * @param maxTime the maximum time between syncs, in seconds
	 */
	public void updateMaxTimeBetweenSyncs(int maxTime)
	{
		AgentLog.debug("(settings) updateMaxTimeBtwnSyncs " + maxTime);
		try
		{
			// Persisted so the constructor reads the same limit back on the next start.
			AgentConfig.setString("max_time_without_sync", String.valueOf(maxTime));
			this.maxTimeWithoutSync = maxTime;
		}
		catch (NumberFormatException e)
		{
			AgentLog.debug("Agent::updateMaxTimeBtwnSyncs, failed to update setting");
		}
	}

	/**
	 * True only when the WifiConnector singleton exists and reports CONNECTED; mobile data is not
	 * considered.
	 */
	private boolean isConnected()
	{
		boolean isConnected = false;
		WifiConnector wifiInstance = WifiConnector.getInstance();
		if (wifiInstance != null)
		{
			NetworkInfo.State wifiState = wifiInstance.getNetworkState();
			if (wifiState == NetworkInfo.State.CONNECTED)
			{
				isConnected = true;
			}
		}
		return isConnected;
	}

	/**
	 * Overdue when there is no client, when the client has no last response time, or when more
	 * than maxTimeWithoutSync seconds have passed. For example, with the two-day default a
	 * response 172801 s ago is overdue and one exactly 172800 s ago is not.
	 */
	private boolean isSyncOverdue()
	{
		boolean syncIsOverdue = true;
		if (this.syncClient != null)
		{
			Date now = new Date();
			Date lastUpdate = this.syncClient.getLastResponseTime();

			if (lastUpdate == null)
			{
				AgentLog.debug("Agent::IsSyncOverdue, lastUpdate unknown assume sync is due");
				return syncIsOverdue;
			}
			int timeSinceSync = (int) ((now.getTime() - lastUpdate.getTime()) / 1000);
			if (timeSinceSync > this.maxTimeWithoutSync)
			{
				AgentLog.debug("Agent::IsSyncOverdue, Sync is due because the last one was " + timeSinceSync + "s ago (it should be lower than " + this.maxTimeWithoutSync + ")");
				return syncIsOverdue;
			}
		}
		return false;
	}

	/**
	 * Unlike the timer, this needs a known last response time and a Wi-Fi connection, and it
	 * compares the elapsed seconds with syncPeriod. With syncPeriod still -1, any elapsed time
	 * qualifies.
	 */
	public void reSyncIfNeeded()
	{
		if (this.syncClient != null)
		{
			Date now = new Date();
			Date lastUpdate = this.syncClient.getLastResponseTime();
			if (lastUpdate != null)
			{
				int timeSinceSync = (int) ((now.getTime() - lastUpdate.getTime()) / 1000);
				if (timeSinceSync > this.syncPeriod && isConnected())
				{
					AgentLog.debug("Agent::reSyncIfNeeded, we should re sync because the last one was " + timeSinceSync + "s ago (it should be lower than " + this.syncPeriod + ")");
					SyncTask.scheduleSync();
				}
			}
		}
	}

	/**
	 * Sends a global broadcast through the agent's context.
	 */
	public void sendIntent(Intent intent)
	{
		context.sendBroadcast(intent);
	}

	/******************************************************************************
	 * Updates the UE location nodes of the ANDSF tree: 3GPP cell, geo location and observed Wi-Fi access points
	 */
	protected boolean updateUELocation()
	{
		TreeStore andsf = this.andsfApi;
		Device deviceInfo = this.deviceInfo;

		// Retrieves the ANDSF node, create it if it doesn't exist
		boolean status = true;
		// Parents are ensured in order ANDSF, UE_Location, 3GPP_Location and then the cell entry,
		// each added only when missing. Failing to add any of them returns false before anything
		// under it is written.
		boolean exists = andsf.hasNode("./ANDSF");
		if (!exists)
		{
			List<Item> items = new ArrayList<Item>();
			items.add(new Item("./ANDSF", Item.Format.NODE, null));

			Command command = new Command(Command.CommandType.ADD, 4, "", items);
			HandleResult result = andsf.execute(command);
			status = result.isSuccess();
		}

		if (!status)
		{
			AgentLog.error("Agent::updateUELocation failed to get/add './ANDSF'");
			return false;
		}

		// Retrieves the UE_Location node, create it if it doesn't exist
		status = true;
		exists = andsf.hasNode("./ANDSF/UE_Location");
		if (!exists)
		{
			List<Item> items = new ArrayList<Item>();
			items.add(new Item("./ANDSF/UE_Location", Item.Format.NODE, null));

			Command command = new Command(Command.CommandType.ADD, 4, "", items);
			HandleResult result = andsf.execute(command);
			status = result.isSuccess();
		}

		if (!status)
		{
			AgentLog.error("Agent::updateUELocation failed to get/add './ANDSF/UE_Location'");
			return false;
		}

		// Checked after the tree nodes exist, so a null device still leaves the empty parent nodes
		// in place.
		if (deviceInfo == null)
		{
			AgentLog.error("Agent::updateUELocation failed to get the phone object");
			return false;
		}

		// Retrieves the 3GPP LOCATION node, create it if it doesn't exist
		status = true;
		exists = andsf.hasNode("./ANDSF/UE_Location/3GPP_Location");
		if (!exists)
		{
			List<Item> items = new ArrayList<Item>();
			items.add(new Item("./ANDSF/UE_Location/3GPP_Location", Item.Format.NODE, null));

			Command command = new Command(Command.CommandType.ADD, 4, "", items);
			HandleResult result = andsf.execute(command);
			status = result.isSuccess();
		}

		if (!status)
		{
			AgentLog.error("Agent::updateUELocation failed to get/add './ANDSF/UE_Location/3GPP_Location'");
			return false;
		}

		// Retrieves the 3GPP LOCATION/100 node, create it if it doesn't exist

		String associatedCellPath = "100";
		// The single cell entry always uses the fixed child name 100.
		status = true;
		exists = andsf.hasNode("./ANDSF/UE_Location/3GPP_Location/" + associatedCellPath);
		if (!exists)
		{
			List<Item> items = new ArrayList<Item>();
			items.add(new Item("./ANDSF/UE_Location/3GPP_Location/" + associatedCellPath, Item.Format.NODE, null));

			Command command = new Command(Command.CommandType.ADD, 4, "", items);
			HandleResult result = andsf.execute(command);
			status = result.isSuccess();
		}

		if (!status)
		{
			AgentLog.error("Agent::updateUELocation failed to get/add './ANDSF/UE_Location/3GPP_Location/X'");
			return false;
		}

		boolean success;

		// Updates the 3GPP PLMN
		List<Item> items = new ArrayList<Item>();
		// Results of individual leaf writes do not change the return value; only failures to
		// create parent nodes return false.
		items.add(new Item("./ANDSF/UE_Location/3GPP_Location/" + associatedCellPath + "/PLMN", Item.Format.CHR, deviceInfo.getPlmn()));
		// REPLACE when the leaf exists and ADD otherwise; every leaf below uses the same pattern.
		Command.CommandType type = andsf.hasNode("./ANDSF/UE_Location/3GPP_Location/" + associatedCellPath + "/PLMN") ? Command.CommandType.REPLACE : Command.CommandType.ADD;
		Command command = new Command(type, 4, "", items);

		success = andsf.execute(command).isSuccess();

		GsmCellLocation cell = deviceInfo.getCellLocation();

		if (cell != null)
		{
			// Updates the 3GPP LAC
			int lac = cell.getLac();

			// GsmCellLocation reports -1 for an unknown LAC or CID, so unknown values leave any
			// earlier stored value in place.
			if (lac != -1)
			{
				items = new ArrayList<Item>();
				items.add(new Item("./ANDSF/UE_Location/3GPP_Location/" + associatedCellPath + "/LAC", Item.Format.CHR, Integer.toString(lac)));
				type = andsf.hasNode("./ANDSF/UE_Location/3GPP_Location/" + associatedCellPath + "/LAC") ? Command.CommandType.REPLACE : Command.CommandType.ADD;
				command = new Command(type, 4, "", items);

				success = andsf.execute(command).isSuccess();
			}

			// Updates the 3GPP CID
			int cid = cell.getCid();

			if (cid != -1)
			{
				items = new ArrayList<Item>();
				items.add(new Item("./ANDSF/UE_Location/3GPP_Location/" + associatedCellPath + "/UTRAN_CI", Item.Format.B64, Integer.toString(cid)));
				type = andsf.hasNode("./ANDSF/UE_Location/3GPP_Location/" + associatedCellPath + "/UTRAN_CI") ? Command.CommandType.REPLACE : Command.CommandType.ADD;
				command = new Command(type, 4, "", items);

				success = andsf.execute(command).isSuccess();
			}
		}

		// Geo location is written only when the device has a last fix; otherwise any previous
		// coordinates stay in the tree.
		Location lastLocation = deviceInfo.getLastLocation();
		if (lastLocation != null)
		{
			// Retrieves the GEO LOCATION node, create it if it doesn't exist
			status = true;
			exists = andsf.hasNode("./ANDSF/UE_Location/Geo_Location");
			if (!exists)
			{
				List<Item> geoLocationItems = new ArrayList<Item>();
				geoLocationItems.add(new Item("./ANDSF/UE_Location/Geo_Location", Item.Format.NODE, null));

				Command addGeoLocation = new Command(Command.CommandType.ADD, 4, "", geoLocationItems);
				HandleResult geoLocationResult = andsf.execute(addGeoLocation);
				status = geoLocationResult.isSuccess();
			}

			if (!status)
			{
				AgentLog.error("Agent::updateUELocation failed to get/add './ANDSF/UE_Location/Geo_Location'");
				return false;
			}

			items = new ArrayList<Item>();
			// GeoLocationCriteria encodes each coordinate to bytes, which are stored base64
			// encoded as a binary item.
			items.add(new Item("./ANDSF/UE_Location/Geo_Location/Longitude", Item.ContentType.BIN, Item.Format.B64, Base64.encodeToString(GeoLocationCriteria.encodeLongitude(lastLocation.getLongitude()), Base64.DEFAULT)));
			type = andsf.hasNode("./ANDSF/UE_Location/Geo_Location/Longitude") ? Command.CommandType.REPLACE : Command.CommandType.ADD;
			// Longitude is the GPS coordinate in the range [-180, 180]
			command = new Command(type, 4, "", items);

			success = andsf.execute(command).isSuccess();

			items = new ArrayList<Item>();
			items.add(new Item("./ANDSF/UE_Location/Geo_Location/Latitude", Item.ContentType.BIN, Item.Format.B64, Base64.encodeToString(GeoLocationCriteria.encodeLatitude(lastLocation.getLatitude()), Base64.DEFAULT)));
			type = andsf.hasNode("./ANDSF/UE_Location/Geo_Location/Latitude") ? Command.CommandType.REPLACE : Command.CommandType.ADD;
			// Latitude is the GPS coordinate in the range [-90, 90]
			command = new Command(type, 4, "", items);

			success = andsf.execute(command).isSuccess();
		}

		// WLAN_Location is deleted and rebuilt on each call so access points no longer observed
		// drop out. A null list keeps the old entries.
		List<ObservedAccessPoint> observedAccessPoints = WifiObserver.getInstance().getObservedAccessPoints();
		if (observedAccessPoints != null)
		{
			if (andsf.hasNode("./ANDSF/UE_Location/WLAN_Location"))
			{
				List<Item> deleteItems = new ArrayList<Item>();
				deleteItems.add(new Item("./ANDSF/UE_Location/WLAN_Location", Item.Format.NODE, null));
				Command deleteNode = new Command(Command.CommandType.DELETE, 4, "", deleteItems);
				success = andsf.execute(deleteNode).isSuccess();
			}

			List<Item> wlanLocationItems = new ArrayList<Item>();
			wlanLocationItems.add(new Item("./ANDSF/UE_Location/WLAN_Location", Item.Format.NODE, null));
			Command addWlanLocation = new Command(Command.CommandType.ADD, 4, "", wlanLocationItems);
			HandleResult wlanLocationResult = andsf.execute(addWlanLocation);
			status = wlanLocationResult.isSuccess();

			if (!status)
			{
				AgentLog.error("Agent::updateUELocation failed to get/add './ANDSF/UE_Location/WLAN_Location'");
				return false;
			}

			// write out the observed Wi-Fi access points
			for (int i = 0; i < observedAccessPoints.size(); i++)
			{
				ObservedAccessPoint observedAccessPoint = observedAccessPoints.get(i);

				// Retrieves the WLAN LOCATION/<i> node, create it if it
				// doesn't exist
				status = true;
				exists = andsf.hasNode("./ANDSF/UE_Location/WLAN_Location/" + i);
				if (!exists)
				{
					List<Item> apItems = new ArrayList<Item>();
					apItems.add(new Item("./ANDSF/UE_Location/WLAN_Location/" + i, Item.Format.NODE, null));

					Command addAp = new Command(Command.CommandType.ADD, 4, "", apItems);
					HandleResult apResult = andsf.execute(addAp);
					status = apResult.isSuccess();
				}

				if (!status)
				{
					AgentLog.error("Agent::updateUELocation failed to get/add './ANDSF/UE_Location/WLAN_Location/" + i + "'");
					return false;
				}

				items = new ArrayList<Item>();
				items.add(new Item("./ANDSF/UE_Location/WLAN_Location/" + i + "/SSID", Item.Format.CHR, StringUtils.unquote(observedAccessPoint.getSSID())));
				type = andsf.hasNode("./ANDSF/UE_Location/WLAN_Location/" + i + "/SSID") ? Command.CommandType.REPLACE : Command.CommandType.ADD;
				command = new Command(type, 4, "", items);

				success = andsf.execute(command).isSuccess();

				items = new ArrayList<Item>();
				items.add(new Item("./ANDSF/UE_Location/WLAN_Location/" + i + "/BSSID", Item.Format.CHR, observedAccessPoint.getBSSID()));
				type = andsf.hasNode(("./ANDSF/UE_Location/WLAN_Location/" + i + "/BSSID")) ? Command.CommandType.REPLACE : Command.CommandType.ADD;
				command = new Command(type, 4, "", items);

				success = andsf.execute(command).isSuccess();
			}
		}

		return true;
	}
	
	/**
	 * Both values are stored in AgentConfig exactly as given.
	 */
	public void setPeapCredentials(String userIdentity, String password)
	{
		AgentConfig.setString("peap_user_identity", userIdentity);
		AgentConfig.setString("peap_password", password);
	}
	
	/**
	 * Returns null unless both the identity and the password are stored.
	 */
	public Pair<String, String> getPeapCredentials()
	{
		String userIdentity = AgentConfig.getString("peap_user_identity");
		String password = AgentConfig.getString("peap_password");
		return userIdentity != null && password != null ? new Pair<String,String>(userIdentity, password) : null;
	}
	
	/**
	 * Always turns off use of the server-supplied realm and stores the realm, user name and
	 * password as given.
	 */
	public void setCaptivePortalCredentials(String realm, String username, String password, String url)
	{
		AgentConfig.setBoolean("captiveportal_use_realm_from_server", false);
		AgentConfig.setString("captiveportal_realm", realm);
		AgentConfig.setString("captiveportal_username", username);
		AgentConfig.setString("captiveportal_password", password);
	}
	
	/**
	 * Only a non-empty realm replaces the stored realm and turns off the server realm; the user
	 * name and password are always stored.
	 */
	public void setCaptivePortalRealmCredentials(String realm, String username, String password)
	{
		if (realm != null && realm.length() > 0)
		{
			AgentConfig.setBoolean("captiveportal_use_realm_from_server", false);
			AgentConfig.setString("captiveportal_realm", realm);
		}
		AgentConfig.setString("captiveportal_username", username);
		AgentConfig.setString("captiveportal_password", password);
	}
	
	/**
	 * Returns null when neither a username nor a password is stored. Otherwise it builds a node
	 * with a Realm, Username or Password child for each stored value; for example, a username and
	 * a realm give two children.
	 */
	public DataNode getCaptivePortalCredentials()
	{
		DataNode captivePortalNode = null;
		String realm = AgentConfig.getString("captiveportal_realm");
		String username = AgentConfig.getString("captiveportal_username");
		String password = AgentConfig.getString("captiveportal_password");
		if (username != null || password != null)
		{
			captivePortalNode = new DataNode();
			if (realm != null)
			{
				DataNode realmNode = new DataNode();
				realmNode.setValue(realm);
				captivePortalNode.setChild("Realm", realmNode);
			}
			if (username != null)
			{
				DataNode usernameNode = new DataNode();
				usernameNode.setValue(username);
				captivePortalNode.setChild("Username", usernameNode);
			}
			if (password != null)
			{
				DataNode passwordNode = new DataNode();
				passwordNode.setValue(password);
				captivePortalNode.setChild("Password", passwordNode);
			}
		}
		return captivePortalNode;
	}
	
	/**
	 * NONE or an unknown type posts nothing and returns true. With an icon and text, PERMANENT
	 * always shows the normal icon, and PERMANENT_ON_OFFLOAD_WIFI cancels its notification unless
	 * the agent is offloading under an active policy. While offloading under a policy with an
	 * offload icon set, the other types depend on the connected SSID. Otherwise
	 * PERMANENT_UPDATE_ICON shows the normal icon and the rest return false.
	 */
	public boolean updateStatusNotification()
	{
		boolean result = true;
		NotificationType notificationType = this.parseNotificationType(AgentConfig.getString("notification_type"));
		if (notificationType != NotificationType.NONE)
		{
			String icon = AgentConfig.getString("notification_icon");
			String iconOffload = AgentConfig.getString("notification_icon_offload");
			String text = AgentConfig.getString("notification_text");
			
			if (icon != null && text != null)
			{
				if (notificationType == NotificationType.PERMANENT)
				{
					String title = AgentConfig.getString("notification_title");
					// The status notifications share id 1230, so each one posted replaces the
					// previous one.
					result = showNotification(1230, Notification.FLAG_NO_CLEAR, title, text, icon);
				}
				else if (notificationType == NotificationType.PERMANENT_ON_OFFLOAD_WIFI && (policyManager.getActivePolicy() == null || status != Offload.Status.OFFLOADING))
				{
					AgentLog.debug("Agent::showNotification notification type is PERMANENT_ON_OFFLOAD_WIFI but not offloading with an active policy => remove the notification");
					// The cancel path leaves result true.
					this.cancelPrivateApNotification();
				}
				else if (iconOffload != null && status == Offload.Status.OFFLOADING && policyManager.getActivePolicy() != null)
				{
					// Stays false unless a branch below posts a notification.
					result = false;
					if (notificationType == NotificationType.PERMANENT_UPDATE_ICON)
					{
						String title = AgentConfig.getString("notification_title");
						result = showNotification(1230, Notification.FLAG_NO_CLEAR, title, text, iconOffload);
					}
					else
					{
						WifiConnector wifiInstance = WifiConnector.getInstance();
						if (wifiInstance != null)
						{
							WifiInfoSnapshot connectedWifiInfo = wifiInstance.getConnectedWifiInfo();
							// With no connected Wi-Fi, only PERMANENT_UPDATE_ICON_WIFI posts,
							// using the normal icon and auto-cancel.
							if (connectedWifiInfo == null)
							{
								if (notificationType == NotificationType.PERMANENT_UPDATE_ICON_WIFI)
								{
									String title = AgentConfig.getString("notification_title");
									result = showNotification(1230, Notification.FLAG_AUTO_CANCEL, title, text, icon);
								}
							}
							else
							{
								AccessPointCache apCache = AccessPointCache.getInstance();
								// Offload notifications appear only for an SSID in the access
								// point cache. PERMANENT_ON_OFFLOAD_WIFI uses its own id 1236,
								// which cancelPrivateApNotification removes.
								if (apCache.hasAccessPoint(StringUtils.unquote(connectedWifiInfo.getSsid())))
								{
									if (notificationType == NotificationType.PERMANENT_UPDATE_ICON)
									{
										String title = AgentConfig.getString("notification_title");
										result = showNotification(1230, Notification.FLAG_NO_CLEAR, title, text, iconOffload);
									}
									else if (notificationType == NotificationType.ON_OFFLOAD || notificationType == NotificationType.ON_OFFLOAD_WIFI)
									{
										String title = AgentConfig.getString("notification_title");
										result = showNotification(1230, Notification.FLAG_AUTO_CANCEL, title, text, iconOffload);
									}
									else if (notificationType == NotificationType.PERMANENT_ON_OFFLOAD_WIFI)
									{
										String title = AgentConfig.getString("notification_title");
										result = showNotification(1236, Notification.FLAG_NO_CLEAR, title, text, iconOffload);
									}
								}
							}
						}
					}
				}
				else if (notificationType == NotificationType.PERMANENT_UPDATE_ICON)
				{
					String title = AgentConfig.getString("notification_title");
					result = showNotification(1230, Notification.FLAG_NO_CLEAR, title, text, icon);
				}
				else
				{
					result = false;
				}
			}
			else
			{
				AgentLog.error("Agent::showNotification not enough info to create the notification");
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Requires a non-empty title and a non-null icon, which must be a decimal resource id because
	 * it goes through Integer.valueOf. Returns false only when those are missing or the activity
	 * class cannot be loaded; errors while building or posting are logged and still return true.
	 */
	public boolean showNotification(int id, int flags, String title, String text, String icon)
	{
		boolean result = false;
		
		AgentLog.debug("showNotification "
				+ "notificationID: " + id
				+ " flags: " + flags
				+ " title: '" + title + "'"
				+ " text: '" + text + "'"
				+ " icon: " + icon + ")");

		if (title != null && !title.equals("") && icon != null)
		{
			Intent notificationIntent = new Intent();

			// Without notification_activity the intent stays empty. With it, the class is loaded
			// by name, and a load failure returns false before anything is posted.
			String activityName = AgentConfig.getString("notification_activity");
			if (activityName != null)
			{
				Class<?> c = null;
				try
				{
					c = Class.forName(activityName);
				}
				catch (ClassNotFoundException e)
				{
					AgentLog.error("Agent::showNotification exception on the notification " + e);
					return result;
				}
				catch (ExceptionInInitializerError e)
				{
					AgentLog.error("Agent::showNotification exception on the notification " + e);
					return result;
				}
				catch (LinkageError e)
				{
					AgentLog.error("Agent::showNotification exception on the notification " + e);
					return result;
				}
				notificationIntent = new Intent(this.context, c);
			}

			try
			{
				// Tapping the notification reuses an existing instance of the activity rather than
				// stacking a new one.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				@SuppressWarnings("deprecation")
				PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);

				NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
				style.bigText(text);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
				builder.setContentTitle(title);
				builder.setContentText(text);
				builder.setStyle(style);
				// A non-numeric icon throws NumberFormatException here, which the catch below
				// logs.
				builder.setSmallIcon(Integer.valueOf(icon));
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
				Notification notification = builder.build();
				notification.when = System.currentTimeMillis();
				// Attaches the tap intent and sets the title and text again through the platform
				// API.
				notification.setLatestEventInfo(this.context, title, text, contentIntent);
				// The caller's flags are added: FLAG_NO_CLEAR keeps the notification from being
				// dismissed, and FLAG_AUTO_CANCEL removes it when tapped.
				notification.flags |= flags;

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null)
					notificationManager.notify(id, notification);
			}
			catch (Exception e)
			{
				AgentLog.error("Agent::showNotification exception on the notification " + e);
				e.printStackTrace();
			}

			result = true;
		}
		else
		{
			AgentLog.error("Agent::showNotification not enough info to create the notification");
		}

		return result;
	}

	/**
	 * Uses id 1231 and posts only when the title, text and icon settings all exist.
	 */
	public boolean showQoeFailureNotification()
	{
		boolean result = false;
		String title = AgentConfig.getString("notification_qoe_failure_title");
		String text = AgentConfig.getString("notification_qoe_failure_text");
		String icon = AgentConfig.getString("notification_qoe_failure_icon");
		if (title != null && text != null && icon != null)
		{
			result = showNotification(1231, Notification.FLAG_AUTO_CANCEL, title, text, icon);
		}
		return result;
	}
	
	/**
	 * Uses id 1232 and posts only when all three settings exist.
	 */
	public boolean showConnectivityLostNotification()
	{
		boolean result = false;
		String title = AgentConfig.getString("notification_connectivity_lost_title");
		String text = AgentConfig.getString("notification_connectivity_lost_text");
		String icon = AgentConfig.getString("notification_connectivity_lost_icon");
		if (title != null && text != null && icon != null)
		{
			result = showNotification(1232, Notification.FLAG_AUTO_CANCEL, title, text, icon);
		}
		return result;
	}
	
	/**
	 * Uses id 1233; requestNewPolicies calls it after each unsuccessful sync.
	 */
	public boolean showConnectionFailureNotification()
	{
		boolean result = false;
		String title = AgentConfig.getString("notification_s14_connection_failure_title");
		String text = AgentConfig.getString("notification_s14_connection_failure_text");
		String icon = AgentConfig.getString("notification_s14_connection_failure_icon");
		if (title != null && text != null && icon != null)
		{
			result = showNotification(1233, Notification.FLAG_AUTO_CANCEL, title, text, icon);
		}
		return result;
	}
	
	/**
	 * Uses id 1234, the id that cancelAuthenticationFailureNotification removes.
	 */
	public boolean showAuthenticationFailureNotification()
	{
		boolean result = false;
		String title = AgentConfig.getString("notification_s14_authentication_failure_title");
		String text = AgentConfig.getString("notification_s14_authentication_failure_text");
		String icon = AgentConfig.getString("notification_s14_authentication_failure_icon");
		if (title != null && text != null && icon != null)
		{
			result = showNotification(1234, Notification.FLAG_AUTO_CANCEL, title, text, icon);
		}
		return result;
	}

	/**
	 * Cancels only while the failure flag is false; requestNewPolicies and onCredentialsReady
	 * clear the flag just before calling this.
	 */
	public void cancelAuthenticationFailureNotification()
	{
		AgentLog.debug("Agent::cancelNotificationS14AuthenticationFailure");
		if (!AgentConfig.getBoolean("last_credentials_failed"))
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
				notificationManager.cancel(1234);
		}
		else
		{
			AgentLog.debug("Agent::cancelNotificationS14AuthenticationFailure LAST_CREDENTIALS_FAILED is true, do not cancel the notification");
		}
	}

	/**
	 * Strips every character except letters, digits, hyphen and space before substituting for
	 * %SSID%; for example, Café_5G becomes Caf5G, and a null SSID becomes empty.
	 */
	public boolean showPrivateApNotification(String SSID)
	{
		boolean result = false;
		String title = AgentConfig.getString("notification_connection_failure_private_ap_title");
		String text = AgentConfig.getString("notification_connection_failure_private_ap_text");
		String icon = AgentConfig.getString("notification_connection_failure_private_ap_icon");
		
		// remove any special characters from SSID
		String cleanSSID = SSID != null ? SSID.replaceAll("[^a-zA-Z0-9- ]", "") : "";
		
		if (title != null && text != null && icon != null)
		{
			result = showNotification(1235, Notification.FLAG_AUTO_CANCEL, title, text.replace("%SSID%", cleanSSID), icon);
		}
		return result;
	}

	/**
	 * Removes id 1236 only when the configured type is PERMANENT_ON_OFFLOAD_WIFI.
	 */
	public void cancelPrivateApNotification()
	{
		if (parseNotificationType(AgentConfig.getString("notification_type")) == NotificationType.PERMANENT_ON_OFFLOAD_WIFI)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
				notificationManager.cancel(1236);
		}
	}

	/**
	 * Matches the enum names ignoring case, so permanent_update_icon gives PERMANENT_UPDATE_ICON;
	 * null also gives NONE.
	 */
	public Offload.NotificationType parseNotificationType(String type)
	{
		if (type != null)
		{
			if (type.equalsIgnoreCase(Offload.NotificationType.PERMANENT.name()))
				return Offload.NotificationType.PERMANENT;
			if (type.equalsIgnoreCase(Offload.NotificationType.PERMANENT_UPDATE_ICON.name()))
				return Offload.NotificationType.PERMANENT_UPDATE_ICON;
			if (type.equalsIgnoreCase(Offload.NotificationType.PERMANENT_UPDATE_ICON_WIFI.name()))
				return Offload.NotificationType.PERMANENT_UPDATE_ICON_WIFI;
			if (type.equalsIgnoreCase(Offload.NotificationType.ON_OFFLOAD.name()))
				return Offload.NotificationType.ON_OFFLOAD;
			if (type.equalsIgnoreCase(Offload.NotificationType.ON_OFFLOAD_WIFI.name()))
				return Offload.NotificationType.ON_OFFLOAD_WIFI;
			if (type.equalsIgnoreCase(Offload.NotificationType.PERMANENT_ON_OFFLOAD_WIFI.name()))
				return Offload.NotificationType.PERMANENT_ON_OFFLOAD_WIFI;
			if (type.equalsIgnoreCase(Offload.NotificationType.NONE.name()))
				return Offload.NotificationType.NONE;
		}
		// unknown or missing values fall back to NONE
		return Offload.NotificationType.NONE;
	}

	public List<X509Certificate> getCertificates()
	{
		return certificateStore.getCertificates();
	}

	/**
	 * A null certificate is ignored; otherwise the store adds it using the agent's context.
	 */
	public void addCertificate(X509Certificate certificate)
	{
		if (certificate != null)
		{
			certificateStore.addCertificate(context, certificate);
		}
	}

	public void clearCertificates()
	{
		// The store removes its certificates using the agent's context.
		certificateStore.removeCertificates(context);
	}
}

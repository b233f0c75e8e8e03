/*
 * Runs the data usage monitor on a Timer: it samples every collection interval starting at once,
 * stores every persistence interval and trims every four hours. Data activity and connection state
 * changes reported by the phone also trigger an immediate sample. onCreate builds the monitor and
 * its baseline before any start request schedules tasks. onDestroy cancels the tasks, the timer
 * and the phone listener.
 */
package com.selvavik.offload.agent.datausage;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selvavik.offload.agent.AgentConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service responsible for the collection and storage of Data Usage analytics.
 * 
 */
public class DataUsageService extends Service {
	private static final String TAG = DataUsageService.class.getSimpleName();

	// Service binders
	private final IBinder binder = new LocalBinder();

	/**
	 * Keeps repeated start requests from scheduling a second set of tasks.
	 */
	private boolean started = false;
	private Timer timer = new Timer();

	private TimerTask storeTask = new StoreTask();
	private TimerTask monitorTask = new MonitorTask();
	private TimerTask trimTask = new TrimTask();

	private TelephonyManager telephonyManager;

	private DataUsageMonitor usageMonitor;

	@Override
	public void onCreate() {
		super.onCreate();
		
		AgentConfig.init(getApplicationContext());

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// One listen() call with both events: a second call with the same listener replaces its mask.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		usageMonitor = new DataUsageMonitor(this);
		usageMonitor.snapshotBaselines();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		startIfNeeded(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startIfNeeded(intent, startId);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		monitorTask.cancel();
		storeTask.cancel();
		trimTask.cancel();
		// After cancel this Timer accepts no more tasks, so restartTasks must not run once the
		// service is destroyed.
		timer.cancel();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Cancels the running tasks and schedules them again.
	 */
	public void restartTasks() {
		monitorTask.cancel();
		storeTask.cancel();
		trimTask.cancel();
		// purge drops the cancelled tasks from the timer queue. scheduleTasks then builds new
		// TimerTask objects, because a TimerTask that was scheduled once cannot be scheduled
		// again.
		timer.purge();
		scheduleTasks();
	}

	private synchronized void startIfNeeded(Intent intent, int startId) {
		if (!started) {
			scheduleTasks();
			started = true;
		}
	}

	private void storeDataUsage() {
		Log.d(TAG, "storeDataUsage()");
		usageMonitor.storeUsage();

	}

	/**
	 * Synchronized on the service so that timer samples and phone-listener samples run one at a
	 * time.
	 */
	private synchronized void monitorDataUsage() {
		Log.d(TAG, "monitorDataUsage()");
		usageMonitor.sampleTraffic();
	}

	private void trimDataUsage() {
		Log.d(TAG, "trimDataUsage()");
		usageMonitor.trimUsage();
	}

	private void scheduleTasks() {
		// Config values are in seconds and are multiplied by 1000; a value that parseInt rejects
		// keeps the default of 120000 ms for storing or 60000 ms for sampling. Example: "30" gives
		// 30000 ms.
		int dataUsagePersistence = 2 * 60 * 1000;
		try {
			dataUsagePersistence = Integer.parseInt(AgentConfig
					.getString("key_data_usage_persistance_interval")) * 1000;
		} catch (NumberFormatException ex) {
		}
		int dataUsageInterval = 60 * 1000;
		try {
			dataUsageInterval = Integer.parseInt(AgentConfig
					.getString("data_usage_collection_interval")) * 1000;
		} catch (NumberFormatException ex) {
		}

		storeTask = new StoreTask();
		monitorTask = new MonitorTask();
		trimTask = new TrimTask();

		timer.schedule(monitorTask, 0, dataUsageInterval);
		// The first store waits one full persistence interval, while the first sample runs at
		// delay 0.
		timer.schedule(storeTask, dataUsagePersistence, dataUsagePersistence);

		// Every four hours delete expired data usage records.
		timer.schedule(trimTask, 4 * 60 * 60 * 1000, 4 * 60 * 60 * 1000);
	}

	protected class TrimTask extends TimerTask {
		@Override
		public void run() {
			trimDataUsage();
		}
	}

	protected class MonitorTask extends TimerTask {
		@Override
		public void run() {
			monitorDataUsage();
		}
	}

	protected class StoreTask extends TimerTask {
		@Override
		public void run() {
			storeDataUsage();
		}
	}

	/**
	 * Both callbacks sample at once, so a data activity or connection change is measured outside
	 * the timer's period.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onDataActivity(int direction) {
			Log.d(TAG, "PhoneStateListener::onDataActivity()");

			monitorDataUsage();
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			Log.d(TAG, "PhoneStateListener::onDataConnectionStateChanged()");

			monitorDataUsage();
		}
	};

	/**
	 * Lets a component bound in the same process reach this service instance directly.
	 */
	public final class LocalBinder extends Binder {
		public DataUsageService getService() {
			return DataUsageService.this;
		}
	}
}

/*
 * Runs a policy sync with the server on the task executor, then releases Wi-Fi and queues a rule
 * evaluation. A static counter allows at most one sync to wait in the queue at a time.
 */
package com.selvavik.offload.agent.task;

import android.util.Log;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.TaskExecutor;
import com.selvavik.offload.agent.network.wlan.WifiConnector;

import java.util.concurrent.atomic.AtomicInteger;

public class SyncTask implements Runnable {

	private static final String TAG = SyncTask.class.getName();
	private static AtomicInteger queued = new AtomicInteger(0);

	public void run() {

		// Decrementing first frees the queue slot, so a sync requested while this run is in
		// progress is queued again rather than dropped.
		queued.decrementAndGet();
		OffloadAgent agent = OffloadAgent.getInstance();
		if (agent == null) {
			Log.e(TAG, "Could not get an instance of the Agent so we cannot complete synchronization with the server.");
		} else if (agent.isEnabled() == false) {
			Log.d(TAG, "Agent is not activeated so we will not attempt synchronization with the server.");
		} else {
			agent.requestNewPolicies();
			WifiConnector connector = WifiConnector.getInstance();
			if (connector != null) {
				connector.releaseWifi();
			}
			RuleEvaluationTask.scheduleEvaluation();
		}
	}

	public static void scheduleSync() {

		// compareAndSet fails while a task is already queued, so repeated calls collapse into one
		// pending run and only log a warning.
		if (queued.compareAndSet(0, 1)) {
			Log.d(TAG, "Queuing the execution of task to synchronize the SyncMl tree with the server.");
			TaskExecutor.getInstance().execute(new SyncTask());
		} else {
			Log.w(TAG, "We cannot queue the execution of task to synchronize the SyncMl tree with the server since this task has already been queued.");
		}
	}
}

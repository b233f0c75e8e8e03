package com.selvavik.offload.agent.task;

import android.util.Log;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.TaskExecutor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a rule evaluation on the task executor; at most one instance is queued at any time, guarded
 * by the static queued counter.
 */
public class RuleEvaluationTask implements Runnable {

	private static final String TAG = RuleEvaluationTask.class.getName();
	private static AtomicInteger queued = new AtomicInteger(0);
	private boolean forced = false;

	private RuleEvaluationTask(final boolean forced) {
		super();
		this.forced = forced;
	}

	public void run() {

		// Decrementing first lets a new evaluation be queued while this one is still running, so a
		// change that arrives mid-run is not lost.
		queued.decrementAndGet();
		final OffloadAgent agent = OffloadAgent.getInstance();
		if (agent == null) {
			Log.e(TAG, "Could not get an instance of the agent so we cannot evaluate rules.");
		} else if (agent.isEnabled() == false) {
			Log.e(TAG, "The agent has not been activated so we do not evaluated rules.");
		} else {
			// A forced run resets the policy manager's evaluation state before evaluating the
			// rules.
			if (forced) {
				agent.getPolicyManager().resetEvaluation();
			}
			agent.getPolicyManager().evaluate();
			agent.refreshStatus();
		}
	}

	public static void scheduleEvaluation() {
		scheduleEvaluation(false);
	}

	/**
	 * Queues a rule evaluation on the task executor unless one is already
	 * queued. This does not block; the evaluation runs at some point in the
	 * future.
	 */
	public static void scheduleEvaluation(boolean forced) {

		// Only the caller that moves the counter from 0 to 1 submits a task; any concurrent or
		// later call is dropped until run decrements it.
		if (queued.compareAndSet(0, 1)) {
			TaskExecutor.getInstance().execute(new RuleEvaluationTask(forced));
		}
	}

}

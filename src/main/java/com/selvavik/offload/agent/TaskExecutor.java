/*
 * Runs queued Runnables one at a time, in arrival order, on a single background thread shared
 * through getInstance, which creates and starts it on first use. Callers hand work to execute,
 * which blocks while the 1000-slot queue is full.
 */
package com.selvavik.offload.agent;

import com.selvavik.util.AgentLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaskExecutor implements Runnable {

	private static TaskExecutor instance;
	
	private boolean running;
	private Thread worker = new Thread(this);
	private BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(1000);

	public static synchronized TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
			instance.start();
		}
		return instance;
	}

	private TaskExecutor() {
		AgentLog.info("Executor created");
	}

	/**
	 * Must run only once per instance, since a Thread cannot be started twice.
	 */
	public void start() {
		running = true;
		worker.start();
		AgentLog.info("Executor started");
	}

	public void execute(Runnable task) {
		// Retry until the task has been queued
		while (true) {
			try {
				// An interrupt while waiting for queue space is logged and swallowed, and the put
				// is retried.
				queue.put(task);
				break;
				
			} catch (InterruptedException e) {
				AgentLog.logException(e);
			}
		}
	}
	
	@Override
	public void run() {
		while (running) {
			try {
				// The timed poll wakes every 10 seconds so the loop rechecks running even when
				// idle; catching Throwable keeps one failing task from ending the worker.
				Runnable task = queue.poll(10, TimeUnit.SECONDS);
				if (task != null) {
					task.run();
				}
				
			} catch (Throwable e) {
				AgentLog.logException(e);
			}
		}
	}
}

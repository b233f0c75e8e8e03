package com.selvavik.offload.agent.network;

import android.content.Context;

import com.selvavik.util.AgentLog;

/**
 * Registers a network connectivity receiver when constructed.
 */
public class LinkMonitor
{

	/**
	 * The receiver is created and registered once; no reference is kept.
	 */
	public LinkMonitor(Context context)
	{
		AgentLog.debug("LinkMonitor::construct()");
		new NetworkConnectivityReceiver().register(context);
	}

}

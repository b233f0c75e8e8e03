/*
 * Collects the distinct uids of running app processes and running services, processes first,
 * leaving out uids from 2000 to 9999 and negative uids. A null context gives an empty list, and a
 * null list from the ActivityManager adds nothing.
 */
package com.selvavik.offload.agent.datausage;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for getting currently running UIDs on an Android device.
 * 
 */
public class RunningUids {
	
	private static final String TAG = RunningUids.class.getSimpleName();

	public static List<Integer> getActiveUids(Context context) {
		
		List<Integer> uids = new ArrayList<Integer>();
		if (context != null) {
			ActivityManager mActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcList = mActivityManager
					.getRunningAppProcesses();
			if (appProcList != null) {
				for (ActivityManager.RunningAppProcessInfo appInfo : appProcList) {
					// skip processes with uids from 2000 to 9999
					if ((appInfo.uid >= 0 && appInfo.uid < 2000)
							|| appInfo.uid >= 10000) {
						// The contains check keeps each uid once even when it owns several
						// processes or services.
						if(!uids.contains(appInfo.uid)){
							uids.add(appInfo.uid);
						}
					}
				}
			}
			
			// Integer.MAX_VALUE puts no practical cap on the number of services returned.
			List<ActivityManager.RunningServiceInfo> svList = mActivityManager
					.getRunningServices(Integer.MAX_VALUE);
			if (svList != null) {
				for (ActivityManager.RunningServiceInfo servInfo : svList) {
					// skip services with uids from 2000 to 9999
					if ((servInfo.uid >= 0 && servInfo.uid < 2000)
							|| servInfo.uid >= 10000) {
						if(!uids.contains(servInfo.uid)){
							uids.add(servInfo.uid);
						}
					}

				}
			}			
		}
		return uids;
	}
}

/*
 * Reads the SIM state from TelephonyManager to tell whether the SIM is ready, absent, or in some
 * other state.
 */
package com.selvavik.offload.agent;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SimUtils {


	/**
	 * Ready requires SIM_STATE_READY and a readable subscriber ID; a ready SIM with a null
	 * subscriber ID counts as not ready.
	 */
	public static boolean isSimReady(Context appContext) {
		boolean isSimReady = false;

		TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

		int simState = telephonyManager.getSimState();

		if(simState == TelephonyManager.SIM_STATE_READY) {
			if(telephonyManager.getSubscriberId() != null) {
				isSimReady = true;
			}
		} 

		Log.d("SimUtils", "isSimReady = " + isSimReady);

		return isSimReady;
	}

	/**
	 * True for a ready SIM or no SIM at all; other states such as locked or unknown give false.
	 */
	public static boolean isSimUsable(Context appContext) {
		return (isSimReady(appContext) || isSimAbsent(appContext));
	}

	public static boolean isSimAbsent(Context appContext) {
		boolean isSimAbsent = false;

		TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

		int simState = telephonyManager.getSimState();

		if(simState == TelephonyManager.SIM_STATE_ABSENT) {
			isSimAbsent = true;
		}

		Log.d("SimUtils", "isSimAbsent = " + isSimAbsent);

		return isSimAbsent;
	}
}

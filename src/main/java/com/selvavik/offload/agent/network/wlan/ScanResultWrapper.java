/*
 * Holds the five values of a wifi scan result as public fields so they can be serialized, compared
 * and printed, and rebuilds a platform ScanResult from them. Equality and hashing use all five
 * fields, so one access point seen at two signal levels gives two unequal wrappers. toScanResult
 * picks a ScanResult constructor by API level through reflection, and fills the public fields of
 * an empty ScanResult when no matching constructor exists.
 */
package com.selvavik.offload.agent.network.wlan;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScanResultWrapper implements Serializable {
	public String ssid;
	public String bssid;
	public int frequency;
	public int level;
	public String capabilities;
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		// Folds the fields with a multiplier of 31, counting nulls as 0. With every field null or
		// zero the result is 28629151.
		result = prime * result+((bssid == null) ? 0 : bssid.hashCode());
		result = prime * result+((capabilities == null) ? 0 : capabilities.hashCode());
		result = prime * result+frequency;
		result = prime * result+level;
		result = prime * result+((ssid == null) ? 0 : ssid.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a ScanResultWrapper.
		if (getClass() != obj.getClass())
			return false;
		ScanResultWrapper other = (ScanResultWrapper) obj;
		if (bssid == null) {
			if (other.bssid != null)
				return false;
		} else if (!bssid.equals(other.bssid))
			return false;
		if (capabilities == null) {
			if (other.capabilities != null)
				return false;
		} else if (!capabilities.equals(other.capabilities))
			return false;
		if (frequency != other.frequency)
			return false;
		if (level != other.level)
			return false;
		if (ssid == null) {
			if (other.ssid != null)
				return false;
		} else if (!ssid.equals(other.ssid))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "ScanResultsWrapper [ssid=" + ssid + ", bssid=" + bssid
				+ ", frequency=" + frequency + ", level=" + level
				+ ", capabilities=" + capabilities + "]";
	}

	@SuppressLint("InlinedApi")
	public ScanResult toScanResult() {
		ScanResult result = null;
		try {
			int sdkInt = Build.VERSION.SDK_INT;
			// The constructor shape depends on the API level. Where there is none of them, the
			// fields are set on an empty ScanResult.
			if (sdkInt < 17){
				// Below API 17 the constructor takes the SSID as a String
				Constructor<?> scanResultConstructor = 
						ScanResult.class.getConstructor(
								String.class, 
								String.class, 
								String.class,	
								int.class, 	
								int.class 	
								);
				// Arguments go in the order SSID, BSSID, capabilities, level, frequency. They must
				// match the parameter list above, or newInstance throws IllegalArgumentException,
				// which is caught below.
				result = (ScanResult) scanResultConstructor.newInstance(
						this.ssid, 			   //ssid
						this.bssid, 		     //bssid
						this.capabilities,     //caps
						this.level, 	         //level
						this.frequency         //frequency
						);	
			}else{
				// From API 17 the constructor takes an android.net.wifi.WifiSsid
				Class<?> wifiSsidClass = Class.forName("android.net.wifi.WifiSsid");
				// The SSID string is wrapped by the static factory, which is invoked with a null
				// receiver. setAccessible allows the call even where the method is not accessible.
				Method createSsidMethod = wifiSsidClass.getDeclaredMethod("createFromAsciiEncoded", String.class);
				createSsidMethod.setAccessible(true);
				Object ssidObject = createSsidMethod.invoke(null, ssid);
				Constructor<?> scanResultConstructor = 
					ScanResult.class.getConstructor(
						wifiSsidClass,
						String.class, 
						String.class,	
						int.class, 	
						int.class, 	
						long.class 	
					);
				// This form also takes a timestamp, filled with the current wall-clock time in
				// milliseconds.
				result = (ScanResult) scanResultConstructor.newInstance(
						ssidObject,           //ssid
						this.bssid, 		     //bssid
						this.capabilities,     //caps
						this.level, 	         //level
						this.frequency,         //frequency
						System.currentTimeMillis()
				);
			}
		} catch (IllegalArgumentException e) {
			// Every catch except NoSuchMethodException only logs and leaves result null, so
			// callers must handle a null ScanResult.
			Log.d("ScanResultsWrapper", "getScanResults IllegalArgumentException " + e);
		} catch (InstantiationException e) {
			Log.d("ScanResultsWrapper", "getScanResults InstantiationException " + e);
		} catch (IllegalAccessException e) {
			Log.d("ScanResultsWrapper", "getScanResults IllegalAccessException " + e);
		} catch (InvocationTargetException e) {
			Log.d("ScanResultsWrapper", "getScanResults InvocationTargetException " + e);
		} catch (NoSuchMethodException e) {
			Log.d("ScanResultsWrapper", "getScanResults NoSuchMethodException " + e);
			// Newer platforms have neither constructor; the public fields take the values.
			result = new ScanResult();
			result.SSID = this.ssid;
			result.BSSID = this.bssid;
			result.capabilities = this.capabilities;
			result.level = this.level;
			result.frequency = this.frequency;
		} catch (ClassNotFoundException e) {
			Log.d("ScanResultsWrapper", "getScanResults ClassNotFoundException " + e);
		}
		return result;
	}
}

/*
 * Device backed by a SIM. Identity and operator come straight from the TelephonyManager, while
 * signal strength and cell location are cached by two PhoneStateListeners registered in the
 * constructor. Each getter that needs the TelephonyManager logs and returns null when it is
 * missing, and the signal getters return -1 until the first strength report. Network type,
 * availability and mobile data state are queried from ConnectivityManager on each call.
 */
package com.selvavik.offload.agent.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.gsm.GsmCellLocation;

import com.selvavik.offload.agent.location.LocationProvider;
import com.selvavik.util.AgentLog;

public class DeviceWithSimCard extends Device {
	/**
	 * Latest value from SignalStrengthListener; null until the first report.
	 */
	protected SignalStrength signalStrength;
	/**
	 * Set from the initial getCellLocation read and replaced by each non-null cell update.
	 */
	protected GsmCellLocation cellLocation ;	
	protected ConnectivityManager connectivityManager;
	

	public DeviceWithSimCard(Context context, LocationProvider locationProvider) {
		super(context, locationProvider);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (telephonyManager==null) {
			AgentLog.error("DeviceWithSimCard::construct telephonyManager is null");
		}
		else {
			// Two separate listener objects are used, each with its own event mask, so the second
			// listen call does not replace the first registration.
			telephonyManager.listen(new CellLocationListener(), PhoneStateListener.LISTEN_CELL_LOCATION);
			cellLocation = (GsmCellLocation)telephonyManager.getCellLocation();
			
			telephonyManager.listen(new SignalStrengthListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		

	}
		
	
	@Override
	public String getDeviceId() {
		String result;
		if (telephonyManager == null) {
			AgentLog.error("DeviceWithSimCard::getDeviceID() failed, telephonyManager is null");
			result = null;
		}
		else {
			result = telephonyManager.getDeviceId();
		}
		return result;
	}

	@Override
	public String getClientId() {
			// The client ID is the subscriber ID from getImsi, which is null without a
			// TelephonyManager.
			return getImsi();
	}
	
	@Override
	public String getPlmn() {
		String result;
		if (telephonyManager == null) {
			AgentLog.error("DeviceWithSimCard::getPLMN() failed, telephonyManager is null");
			result = null;
		}
		else {
			result = telephonyManager.getNetworkOperator();
		}
		return result;
	}


	@Override
	public boolean usesSimCard() {
		return true;
	}
	
	
	protected String getImsi() {
		String result;
		if (telephonyManager == null) {
			AgentLog.error("DeviceWithSimCard::getIMSI() failed, telephonyManager is null");
			result = null;
		}
		else {
			result = telephonyManager.getSubscriberId();
		}
		return result;
	}

	
	@Override
	public int getGsmSignalStrength() {
		// -1 marks that no strength has been received yet.
		if (signalStrength == null) {
			return -1;
		}
		else {
			return signalStrength.getGsmSignalStrength();
		}
	}
	
	@Override
	public int getGsmDbm() {
		int gsmDbm = -1;
		if (signalStrength != null) {
			int sig = signalStrength.getGsmSignalStrength();
			// The GSM value 99 means unknown and maps to -1; any other value becomes dBm = 2 *
			// value - 113. Example: 31 gives -51 dBm and 0 gives -113 dBm.
			sig = (sig ==	99) ? -1 : sig;
			gsmDbm = (sig == -1 ) ? -1 : (2 * sig) - 113 ;
		}	
		return gsmDbm;
	}

	/**
	 * Returns the mobile network's subtype, 0 when the device reports no mobile network info.
	 */
	@Override
	public int getNetworkType() {
		int networkType = 0;
		if (connectivityManager != null) {
			NetworkInfo netInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null) {
				networkType = netInfo.getSubtype();
			}
		}
		return networkType;
	}

	/**
	 * False if the device reports no mobile network info.
	 */
	@Override
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return netinfo != null && netinfo.isAvailable() && netinfo.isConnectedOrConnecting();
	}
	
	@Override
	public GsmCellLocation getCellLocation() {
		return cellLocation;
	}
	
	
	@Override
	public boolean isMobileDataEnabled() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    boolean mobileDataEnabled = false; // Assume disabled
	    // Missing or unavailable mobile info is reported as disabled before the setting is read,
	    // and only a setting value of exactly 1 counts as enabled.
	    if( info == null || ! info.isAvailable()){
	    	mobileDataEnabled = false;
	    }
	    else {	    
		    try {
		        int enabledInt = Settings.Secure.getInt(context.getContentResolver(),"mobile_data");
		        mobileDataEnabled = enabledInt==1?true:false;
	
		    } catch (Settings.SettingNotFoundException ex) {
		    	// Without the setting, mobile data is taken as enabled
		    	AgentLog.error("DeviceWithSimCard::isDataConnectionAvailable exception "+ex);
		    	mobileDataEnabled = true;
		    }
	    }
	    
	    return mobileDataEnabled;
	}
	

	protected class SignalStrengthListener extends PhoneStateListener {
		
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			DeviceWithSimCard.this.signalStrength = signalStrength;
			super.onSignalStrengthsChanged(signalStrength);
		}	
	}

	protected class CellLocationListener extends PhoneStateListener {
		@Override
		public void onCellLocationChanged(CellLocation location) {
			GsmCellLocation gsmLocation = (GsmCellLocation)location;
			
			AgentLog.debug("DeviceWithSimCard::onCellLocationChanged "+gsmLocation+"  "+gsmLocation);
			
			// A null update keeps the previous cell but is still dispatched, so listeners may
			// receive null.
			if (gsmLocation != null)
				cellLocation = gsmLocation;
			
			dispatchCellLocation(gsmLocation);
			
			super.onCellLocationChanged(location);
		}	
	}

}

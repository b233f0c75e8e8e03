/*
 * Bridge object whose @JavascriptInterface methods the page's scripts call, working with the
 * Offload library through one lazily created Offload per instance. Page scripts call
 * configureWiFi, which hands the credentials to setOffload and then reports success back into the
 * page through MainActivity's jsExternal. MainActivity calls needToRemoveCredentials and
 * resetOffloadCredentials to clear credentials after an authentication failure. Every path except
 * resetOffloadCredentials reads MainActivity.instance, so the activity must be created first.
 */
package com.dradavel.wifi;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.selvavik.offload.api.Offload;

import es.dradavel.onowifi.R;

public class JSInterface {

	public static boolean registering = false;
	public static boolean synchronizing = false;
	public static String trackMethodId;
	private Offload offload = null;
	private String idRegistration;
	private String idSynchronize;
	

	public void initJSInterface() {

	}

	@JavascriptInterface
	public void JSReady(String account) {
		MainActivity.instance.jsInitialized = true;
	}

	@JavascriptInterface
	public void configureWiFi(String method_id, String user, String pass)
	{
		setOffload(user, pass);
		// The callback runs only if setOffload returned without throwing, and passes the caller's
		// method id back quoted with 'ok' and an empty object.
		MainActivity.instance.jsExternal.executeJSSnippet("rpc_proxy_manager.callback_rpc_call('" + method_id + "','ok',{})");
	}

	@JavascriptInterface
	public void setOffload(String user, String pass)
	{
		
		// Stays false only when an existing Offload already holds the same non-empty user and
		// password, so unchanged credentials are not re-sent.
		boolean dosetCredentials = false;
		
		// Notification setup and service start happen only on the first call on this instance.
		if (offload == null)
		{
			
			Context context = MainActivity.instance.getApplicationContext();
			offload = new Offload(context);
			offload.setNotifications(
					Offload.NotificationType.PERMANENT_ON_OFFLOAD_WIFI,
					context.getString(R.string.notification_offload_wifi_title),
					context.getString(R.string.notification_offload_wifi_text),
					MainActivity.class.getName(),
					R.drawable.ic_launcher,
					R.drawable.ono_offload_wifi_notification_icon,
					null,
					null,
					0,
					null,
					null,
					0,
					null,
					null,
					0,
					context.getString(R.string.notification_S14_authentication_failed_title),
					context.getString(R.string.notification_S14_authentication_failed_text),
					R.drawable.ono_authentication_failed_wifi_notification_icon,
					null,
					null,
					0);
			
			
			offload.startOffloadService();
			dosetCredentials = true;
		}
		
			String offloadUserName = offload.getUsername();
			String offloadPassword = offload.getPassword();
			// Example: stored user "a" and password "b", then a call with "a" and "c", fails the
			// equals check and resends; user and pass must be non-null once stored values exist.
			if (offloadUserName==null || offloadUserName.isEmpty() || offloadPassword==null || offloadPassword.isEmpty())
			{
				dosetCredentials = true;
			}
			else
			if (!user.equals(offloadUserName) || !pass.equals(offloadPassword))
			{
				dosetCredentials = true;
			}
		
		
		if (dosetCredentials)
		{
			// All three credential kinds are always updated together with the same user and
			// password.
			offload.setCredentials("https://andsf.example/andsf", user, pass);
			offload.setPeapCredentials(user, pass);
			offload.setCaptivePortalCredentials("FON_WISPR/VF_ES", user, pass);
		}
		
	}

	/**
	 * Overwrites the credentials with empty strings; if setOffload never ran, it only logs.
	 */
	public void resetOffloadCredentials()
	{
		if (offload == null)
		{
		    Log.d(MainActivity.DEBUG_TAG, "JSInterface::resetOffloadCredentials no offload object");
		}
		else
		{
			offload.setCredentials("", "", "");
			offload.setPeapCredentials("", "");
		}
	}
	
	/**
	 * Without an existing Offload, a temporary one is built just to ask whether the credentials
	 * failed, without notifications or starting the service.
	 */
	public boolean needToRemoveCredentials()
	{
		boolean credentialsFailed = false;
		
		if (offload != null)
		{
			credentialsFailed = offload.credentialsFailed();
		}
		else {
			Context context = MainActivity.instance.getApplicationContext();
			credentialsFailed = new Offload(context).credentialsFailed();
		}
		
		return credentialsFailed;
	}
	
	
}

/*
 * Single full-screen activity that hosts a WebView loading bundled HTML from assets. It exposes a
 * JSInterface to page scripts as "Android" and keeps a JSExternalInterface for calling back into
 * the page. The static instance field lets JSInterface reach the application context and
 * jsExternal. After every page load and on every resume it asks whether offload credentials failed
 * and, if so, clears them natively and tells the page to remove the user. Navigation to URLs
 * containing the open-web marker is handed to another app instead of the WebView.
 */
package com.dradavel.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.dradavel.onowifi.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class MainActivity extends Activity {

	public static MainActivity instance;
	public static String DEBUG_TAG = "OffloadClient";
	public JSExternalInterface jsExternal;
	public boolean jsInitialized = false;
	public static final String PLATFORM = "web";
	private static final String OPEN_WEB = "@@open_web/";
	private boolean isFirstTime = true;
	public JSInterface jsInterface;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Set first because JSInterface reaches the context and jsExternal only through this
		// static.
		instance = this;
		// Window features must be requested before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		boolean zoom = false;
		WebView wView = findViewById(R.id.webview_navweb);
		WebSettings webSettings = wView.getSettings();


		webSettings.setJavaScriptEnabled(true);
		// Zoom flag is never set, so zoom and the vertical scrollbar stay off
		int[] arr = new int[2];
		zoom = arr[0] == 1;
		webSettings.setBuiltInZoomControls(zoom);
		webSettings.setSupportZoom(zoom);
		wView.setVerticalScrollBarEnabled(zoom);
		wView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wView.getSettings().setBuiltInZoomControls(false);

		wView.setLongClickable(false);
		// Private "database" directory of the app, used as the WebView's database path.
		String dbPath =  this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabasePath(dbPath);
		webSettings.setAllowFileAccess(true);
		// Reflection disables universal access from file URLs on API 16+; any failure is printed
		// and ignored, leaving the default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		{
            Class<?> clazz = webSettings.getClass();
            try 
            {
                Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null)
                    method.invoke(webSettings, false);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
		}

		wView.clearSslPreferences();
        jsInterface = new JSInterface();
		jsInterface.initJSInterface();
		// "Android" is the global name page scripts use to reach jsInterface.
		wView.addJavascriptInterface(jsInterface, "Android");
		
		
		// Forces software rendering for the WebView on API 11+ through reflection, ignoring
		// failures.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Class<?> clazz = wView.getClass();
			try
			{
				Method method = clazz.getMethod("setLayerType", int.class, Paint.class);
				if (method != null)
					method.invoke(wView, View.LAYER_TYPE_SOFTWARE,null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
        
        // Must exist before the first page finishes, because onPageFinished and
        // removeCredentialsIfNeeded call into it.
        jsExternal = new JSExternalInterface(wView);
		wView.loadUrl("file:///android_asset/webassets/index.html");
		// The legacy cookie sync manager has to be created before CookieManager is relied on.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		wView.setWebChromeClient(new WebChromeClient());
		wView.getSettings().setDomStorageEnabled(true);
		wView.setWebViewClient(new WebViewClient() 
		{

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				// onPageFinished fires for every load, so the flag makes AndroidHelper.init() run
				// once per activity while the credential check still runs every time.
				if (MainActivity.this.isFirstTime) {
					jsExternal.executeJSSnippet("AndroidHelper.init()");
					MainActivity.this.isFirstTime = false;
				}
				removeCredentialsIfNeeded();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				boolean ret = false;
				// Every navigation resets the background to transparent and turns zoom controls
				// off.
				view.setBackgroundColor(Color.TRANSPARENT);
				view.getSettings().setBuiltInZoomControls(false);
				if (url.contains(OPEN_WEB)) 
				{
					// Takes everything after the first marker, so "a/b@@open_web/target" opens
					// "target"; returning true stops the WebView loading it, false lets the
					// WebView load the URL itself.
					String openUrl = url.substring(url.indexOf(OPEN_WEB) + OPEN_WEB.length());
					Intent launchIntent = new Intent(Intent.ACTION_VIEW);
					launchIntent.setData(Uri.parse(openUrl));
					MainActivity.this.startActivity(launchIntent);
					ret = true;
				}
				return ret;
			}
		});


	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Also runs right after onCreate, when both interfaces already exist, so the check happens
		// even before the page has loaded.
		removeCredentialsIfNeeded();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	public boolean fileExists(String file) 
	{
		return new File(file).exists();
	}

	/**
	 * Path is relative to the assets folder; returns true only if it can be opened, and an
	 * IOException is printed and gives false.
	 */
	public boolean fileExistsInAssets(String url) {
		AssetManager mg = getResources().getAssets();
		boolean val = false;
		InputStream in = null; 

		try {
			in = mg.open(url);
			val = true;
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return val;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with nothing added leaves the menu empty.
		return true;
	}
	
	public void removeCredentialsIfNeeded()
	{
		// Both are assigned in onCreate, so the null branch only logs.
		if (jsInterface != null && jsExternal != null)
		{
			
			
			if (jsInterface.needToRemoveCredentials())
			{
			    Log.d(DEBUG_TAG, "removeCredentialsIfNeeded will remove credentials");
				// Native credentials are cleared before the page is told to remove the user.
				jsInterface.resetOffloadCredentials();
				jsExternal.executeJSSnippet("OnoMobileApp.user.removeUser(false)");
			}
		}
		else
		{
		    Log.d(DEBUG_TAG, "removeCredentialsIfNeeded js is null jsInterface " + jsInterface + " jsExternal " + jsExternal);
		}
	}
}

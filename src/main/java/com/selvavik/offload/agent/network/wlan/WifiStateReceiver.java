/*
 * Sets up agent config, then hands every broadcast to a new WifiStateChangeThread, so the handling
 * runs on its own thread and onReceive returns at once.
 */
package com.selvavik.offload.agent.network.wlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvavik.offload.agent.AgentConfig;

public class WifiStateReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      Log.d("WifiStateReceiver", "In WifiStateReceiver onReceive");
      AgentConfig.init(context.getApplicationContext());

      new WifiStateChangeThread(context, intent).start();
   }


}

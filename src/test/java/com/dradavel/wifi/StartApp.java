package com.dradavel.wifi;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.api.BlacklistEntry;
import com.selvavik.offload.api.Offload;

import standin.AndsfServer;
import standin.PortalServer;
import standin.WifiDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app the way its host does: opens MainActivity, lets the page call the bridge as
 * index.html does, signs in with the credentials given as -Duser= and -Dpass= when there are
 * any, and runs for -Dseconds= (20 by default), with the ANDSF stand-in serving the data file
 * -Dandsf.data= at https://andsf.example/andsf. Prints the app's log and the agent's status. Not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDevice.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The app's log goes to standard output, next to the == lines.
        ShadowLog.stream = System.out;
        // Without -Duser= the portal user is named FON_WISPR/VF_ES/null and the sign-in below is
        // skipped.
        String user = System.getProperty("user");
        String pass = System.getProperty("pass");
        // The hotspot's portal knows the user under the page's realm, with -Dportal.pass= or the
        // sign-in password; a policy file sends the agent to it as ${portal}.
        PortalServer portal = new PortalServer().user("FON_WISPR/VF_ES/" + user, System.getProperty("portal.pass", pass));
        // ${portal} in the data file becomes the portal's /generate_204 URL.
        AndsfServer andsf = AppHost.startAndsf(System.getProperty("andsf.data", "src/test/resources/andsf/policy.txt"))
                .define("portal", portal.url("/generate_204"));
        // The Wi-Fi in range: -Dwifi=ssid:key, by default the policy's Example-WiFi.
        String[] wifi = System.getProperty("wifi", "Example-WiFi:wifipass").split(":", 2);
        WifiDevice.reset();
        // wifi[1] is everything after the first colon, so a key may contain colons. A -Dwifi= with
        // no colon leaves no wifi[1] and fails here.
        WifiDevice.show(wifi[0], "02:00:00:00:01:01", -50, "WPA", wifi[1]);
        // The servers and the Wi-Fi exist before the app starts.
        AppHost host = new AppHost();
        System.out.println("== page loaded: " + host.pageUrl + ", then ran " + host.lastLoadedUrl());
        // The page's ready call, with an empty argument, as index.html makes it.
        host.callBridge(() -> host.activity.jsInterface.JSReady(""), 10000);

        // Sign-in happens only when both -Duser= and -Dpass= are given.
        if (user != null && pass != null) {
            host.callBridge(() -> host.activity.jsInterface.configureWiFi("1", user, pass), 60000);
            System.out.println("== page answered: " + host.lastLoadedUrl());
        }
        // The default of 20 gives 20000 ms.
        host.run(1000L * Long.getLong("seconds", 20));

        Offload offload = new Offload(host.app);
        OffloadAgent agent = OffloadAgent.getInstance();
        // getInstance may return null; that is printed as none.
        System.out.println("== agent: " + (agent == null ? "none" : "running, enabled " + agent.isEnabled()));
        System.out.println("== status: " + offload.getStatus() + ", server: " + offload.getServerURL()
                + ", user: " + offload.getUsername() + ", auth: " + offload.getAuthMethod()
                + ", PEAP: " + offload.getPeapCredentials() + ", portal realm: " + offload.getCaptivePortalRealm()
                + ", last sync: " + offload.getLastUpdateTime() + ", credentials failed: " + offload.credentialsFailed());
        System.out.println("== Wi-Fi joined: " + (WifiDevice.connected == null ? "none" : WifiDevice.connected.ssid)
                + ", in range for the agent: " + offload.getWifiAccessPointsInRange().size() + ", portal logins: " + portal.logins
                + ", logged in: " + portal.loggedIn);
        for (BlacklistEntry ban : offload.getBlackList()) {
            System.out.println("== banned: " + ban.getSsid() + " " + ban.getBssid() + " " + ban.getReason() + " until " + ban.getExpiry());
        }
        // The tree is read only when an agent exists; otherwise null is printed.
        System.out.println("== ANDSF tree: ./ANDSF/Name = " + (agent == null ? null : offload.getAndsfParam("./ANDSF/Name")));
        // A resume shows what the page is told on return.
        host.controller.pause().resume();
        host.pump();
        System.out.println("== page shows: " + host.lastLoadedUrl());
        andsf.stop();
        portal.stop();
    }
}

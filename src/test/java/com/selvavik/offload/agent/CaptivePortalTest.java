package com.selvavik.offload.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dradavel.wifi.AppState;
import com.selvavik.offload.agent.network.ConnectivityChecker;
import com.selvavik.offload.api.BlacklistEntry;
import com.selvavik.offload.api.Offload;
import com.selvavik.offload.wispr.WisprAuthenticator;
import com.selvavik.syncml.model.Item;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.PortalServer;
import standin.WifiDevice;

/** Cafe-Open, policy 2's access point, stands behind the portal stand-in. */
public class CaptivePortalTest extends AgentTestBase {

    /**
     * Stays null in tests that start no portal, which stopPortal checks for.
     */
    private PortalServer portal;

    /** The portal's technology for Cafe-Open (1 or 2, 0 for none given) and the credentials the policy gives. */
    private void behindPortal(int technology) throws Exception {
        // There are two accounts, one under the page's realm and one under the policy's realm, so
        // each login string shows which credentials were used.
        portal = new PortalServer().user("FON_WISPR/VF_ES/alice", "secret").user("OPERATOR/policy-user", "policy-pass");
        String ext = "./ANDSF/Ext/Selvavik/ConnMOExt";
        add(ext, Item.Format.NODE, null);
        add(ext + "/ap2", Item.Format.NODE, null);
        add(ext + "/ap2/CaptivePortal", Item.Format.NODE, null);
        // Technology 0 leaves the node out, which is the case
        // aPortalOfNoKnownTechnologyIsNotJoined needs.
        if (technology > 0) {
            add(ext + "/ap2/CaptivePortal/Technology", Item.Format.INT, String.valueOf(technology));
        }
        add(ext + "/ap2/CaptivePortal/Realm", Item.Format.CHR, "OPERATOR");
        add(ext + "/ap2/CaptivePortal/Username", Item.Format.CHR, "policy-user");
        add(ext + "/ap2/CaptivePortal/Password", Item.Format.CHR, "policy-pass");
        add(ext + "/ap2/CaptivePortal/ActivationUrl", Item.Format.CHR, portal.url("/generate_204"));
        // The policies are resynchronized after the whole entry is written and before Cafe-Open
        // appears, so the first scan meets the new entry.
        agent.getPolicyManager().resynchronize();
        WifiDevice.show("Cafe-Open", "02:00:00:00:00:02", -50, "OPEN", null);
    }

    @After
    public void stopPortal() {
        if (portal != null) {
            portal.stop();
        }
    }

    @Test
    public void theAgentLogsInWithThePagesCredentials() throws Exception {
        behindPortal(2);
        // When credentials are set through Offload, they are the ones used for the login rather
        // than the policy's.
        offload.setCaptivePortalCredentials("FON_WISPR/VF_ES", "alice", "secret");
        assertTrue(offload.hasCaptivePortalCredentials());
        assertEquals("FON_WISPR/VF_ES", offload.getCaptivePortalRealm());
        scan();

        // The login string is the realm and user joined by "/", then the password, then "2.0" for
        // technology 2.
        assertEquals("FON_WISPR/VF_ES/alice secret 2.0", portal.logins.get(0));
        assertTrue(portal.loggedIn);
        assertEquals("Cafe-Open", WifiDevice.connected.ssid);
        assertEquals(Offload.Status.OFFLOADING, offload.getStatus());
    }

    @Test
    public void wispr1LogsInWithThePolicysCredentials() throws Exception {
        behindPortal(1);
        assertFalse(offload.hasCaptivePortalCredentials());
        portal.proxyFirst = true;
        scan();

        // With no page credentials, technology 1 logs in as OPERATOR/policy-user with version 1.0,
        // and policy 2 becomes the active policy.
        assertEquals("OPERATOR/policy-user policy-pass 1.0", portal.logins.get(0));
        assertTrue(portal.loggedIn);
        assertEquals("./ANDSF/Policy/2", agent.getPolicyManager().getActivePolicy().getUri());
    }

    @Test
    public void aPollReplyOrARedirectionUrlStillEndInALogin() throws Exception {
        behindPortal(2);
        // Both pollReply here and redirectionUrl later change how the portal answers, and either
        // way the login must still succeed.
        portal.pollReply = true;
        scan();
        assertTrue(portal.loggedIn);
        assertEquals("Cafe-Open", WifiDevice.connected.ssid);

        // Logged off, the next login's reply sends the user on to a page of the operator.
        portal.loggedIn = false;
        portal.pollReply = false;
        portal.redirectionUrl = "http://operator.example/welcome";
        // Hiding the access point and scanning makes the agent lose it, so showing it again starts
        // a new join and login.
        WifiDevice.hide(WifiDevice.connected);
        scan();
        WifiDevice.show("Cafe-Open", "02:00:00:00:00:02", -50, "OPEN", null);
        scan();
        assertTrue(portal.loggedIn);
        // The redirection URL from the login reply is opened as an activity started from the app.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("http://operator.example/welcome", page.getDataString());
    }

    @Test
    public void aRefusedLoginForgetsAndBansTheAccessPoint() throws Exception {
        behindPortal(2);
        offload.setCaptivePortalCredentials("FON_WISPR/VF_ES", "alice", "wrong");
        scan();
        // Refused on the SSID alone, the agent bans that mode and, on its next scan, tries the BSSID.
        AppState.awaitTasks();

        // Two refused logins, one on the SSID and one on the BSSID, leave no connection and no
        // configuration for Cafe-Open, plus a ban of the BSSID under policy 2.
        assertEquals(2, portal.logins.size());
        assertFalse(portal.loggedIn);
        assertNull(WifiDevice.connected);
        assertNull(configured("Cafe-Open"));
        boolean banned = false;
        for (BlacklistEntry entry : offload.getBlackList()) {
            banned |= "02:00:00:00:00:02".equals(entry.getBssid()) && "./ANDSF/Policy/2".equals(entry.getPolicyUri());
        }
        assertTrue(banned);
    }

    @Test
    public void aPortalOfNoKnownTechnologyIsNotJoined() throws Exception {
        behindPortal(0);
        scan();

        // With no technology given, Cafe-Open is never joined and is banned by SSID under policy
        // 2.
        assertNull(WifiDevice.connected);
        boolean banned = false;
        for (BlacklistEntry entry : offload.getBlackList()) {
            banned |= "Cafe-Open".equals(entry.getSsid()) && "./ANDSF/Policy/2".equals(entry.getPolicyUri());
        }
        assertTrue(banned);
    }

    @Test
    public void connectivityChecksPassAfterTheLoginAndFailBehindThePortal() throws Exception {
        AgentConfig.setString("connectiviy_check_period", "1");
        AgentConfig.setString("notification_connectivity_lost_title", "No Internet");
        AgentConfig.setString("notification_connectivity_lost_text", "The Wi-Fi has no Internet");
        AgentConfig.setString("notification_connectivity_lost_icon", "17301543");
        behindPortal(2);
        // The only check URL is the portal's own, so the check's outcome follows the portal's
        // loggedIn flag.
        AgentConfig.setStringArray("connectiviy_check_urls", new String[] {portal.url("/generate_204")});
        offload.setCaptivePortalCredentials("FON_WISPR/VF_ES", "alice", "secret");
        scan();
        assertEquals("Cafe-Open", WifiDevice.connected.ssid);

        // The device sees a destination unreachable, so the agent checks its connectivity: fine.
        unreachable();
        // The test sleeps 1.5 s and then lets the tasks finish. An active policy that is still set
        // shows that the check passed.
        Thread.sleep(1500);
        AppState.awaitTasks();
        assertNotNull(agent.getPolicyManager().getActivePolicy());

        // Logged off by the gateway, the check meets the portal page.
        portal.loggedIn = false;
        unreachable();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The loop polls up to 50 times, 100 ms apart, which is about 5 s, until the agent drops
        // the active policy.
        for (int i = 0; i < 50 && agent.getPolicyManager().getActivePolicy() != null; i++) {
            Thread.sleep(100);
            AppState.awaitTasks();
        }
        // Afterwards the test expects a notification under id 1232, no active policy, and a
        // CONNECTIVITY ban of Cafe-Open.
        assertNotNull(shadowOf(notifications).getNotification(1232));
        assertNull(agent.getPolicyManager().getActivePolicy());
        boolean banned = false;
        for (BlacklistEntry entry : offload.getBlackList()) {
            banned |= "Cafe-Open".equals(entry.getSsid()) && "CONNECTIVITY".equals(entry.getReason());
        }
        assertTrue(banned);
    }

    @Test
    public void aLoginThatCannotReachTheGatewaysLoginUrlOrIsNotHttpsFails() throws Exception {
        // Port 1 of this machine takes no connection.
        assertFalse(loginAt("https://127.0.0.1:1/login"));

        // The portal's login, offered over plain HTTP, gets no credentials.
        portal = new PortalServer().user("FON_WISPR/VF_ES/alice", "secret");
        // portal.url gives a plain HTTP address. The login returns false, and the portal receives
        // no credentials.
        assertFalse(loginAt(portal.url("/login?res=wispr&action=login")));
        assertTrue(portal.logins.isEmpty());
    }

    private boolean loginAt(String loginUrl) throws Exception {
        // The gateway answers every request with a WISPr Redirect whose LoginURL is the one given,
        // and setRedirectUrl points the authenticator at that gateway.
        HttpServer gateway = answer(200, null, "<WISPAccessGatewayParam><Redirect><AccessProcedure>1.0</AccessProcedure>"
                + "<LoginURL>" + loginUrl + "</LoginURL><MessageType>100</MessageType><ResponseCode>0</ResponseCode>"
                + "</Redirect></WISPAccessGatewayParam>");
        try {
            WisprAuthenticator authenticator = new WisprAuthenticator(app, "FON_WISPR/VF_ES/alice", "secret");
            authenticator.setRedirectUrl("http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
            return authenticator.login();
        } finally {
            // The server is stopped in finally, so it ends even if the login throws.
            gateway.stop(0);
        }
    }

    @Test
    public void checksOfAnUnreachableHostOrOfARedirectLoopFail() throws Exception {
        // Every request is redirected to / on the same server, so following the redirect loops,
        // and the check must return false.
        HttpServer loop = answer(302, "/", "");
        try {
            assertFalse(new ConnectivityChecker(new String[] {"http://127.0.0.1:" + loop.getAddress().getPort() + "/"}).checkConnectivity(1));
        } finally {
            loop.stop(0);
        }
        // An ftp URL to a port that takes no connection must fail as well.
        assertFalse(new ConnectivityChecker(new String[] {"ftp://127.0.0.1:1/"}).checkConnectivity(1));
    }

    /** A server on this machine that answers every request with the status, the Location path on itself and the body given. */
    private static HttpServer answer(int status, String location, String body) throws Exception {
        // Port 0 takes any free port. The Location header is built from the exchange's local port,
        // so a redirect points back at this same server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (location != null) {
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + location);
            }
            // An empty body is sent with length -1, which HttpServer takes to mean no body at all.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A datagram to a closed port of this machine comes back as an ICMP destination unreachable. */
    private static void unreachable() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), 9));
        }
        // The pause gives the device and the agent time to register the unreachable destination
        // before the test goes on.
        Thread.sleep(100);
    }
}

/*
 * Runs the OffloadAgent's SyncML DM synchronisation against a local ANDSF server loaded from
 * sync.txt. setUp resets the app state, fills AgentConfig and the failure notification texts, then
 * starts the server and creates the agent, in that order. Each test sets credentials, calls
 * requestNewPolicies and then checks two sides. On the server side it reads what the last Session
 * recorded: alerts, statuses keyed "Verb uri", results as "format value", cookies and content
 * types. On the client side it reads the agent's tree through Offload.getAndsfParam. Public server
 * flags change only the next reply or the next session, so they are set just before the sync they
 * are meant to affect.
 */
package com.selvavik.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dradavel.wifi.AppState;
import com.dradavel.wifi.TestDevice;
import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.location.SystemLocationProvider;
import com.selvavik.offload.api.Offload;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;
import com.selvavik.syncml.model.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.AndsfServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The one Robolectric application shared by the config, the agent and each Offload object
     * built in value.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AndsfServer server;
    private OffloadAgent agent;

    @Before
    public void setUp() throws Exception {
        // The shared state is reset and AgentConfig initialised before any setString call below
        // writes into it.
        AppState.reset();
        AgentConfig.init(app);
        TestDevice.install(app);
        // The page's notification texts, as MainService stores them.
        for (String failure : new String[] {"connection", "authentication"}) {
            AgentConfig.setString("notification_s14_" + failure + "_failure_title", failure + " failed");
            AgentConfig.setString("notification_s14_" + failure + "_failure_text", "text");
            AgentConfig.setString("notification_s14_" + failure + "_failure_icon", "17301543");
        }
        server = new AndsfServer(Paths.get("src/test/resources/andsf/sync.txt")).startHttp();
        // The agent is created last, once the config keys and the server are in place.
        agent = OffloadAgent.createInstance(app, new SystemLocationProvider(app));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a new Offload for each read, so values come through the public API rather than the
     * agent object.
     */
    private Object value(String uri) {
        return new Offload(app).getAndsfParam(uri);
    }

    /**
     * True while the shadow NotificationManager holds a notification with that id. Below, 1234
     * appears after rejected credentials and 1233 after failed syncs.
     */
    private boolean notificationShown(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id) != null;
    }

    @Test
    public void basicSyncBringsTheServersTreeAndReportsTheDevice() {
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        Date before = new Date();
        // true means the whole session succeeded.
        assertTrue(agent.requestNewPolicies());

        AndsfServer.Session session = server.lastSession();
        assertEquals("alice", session.user);
        assertTrue(session.alerts.contains("1226"));
        assertTrue(session.alerts.contains("1201"));
        // Device info arrives in the client's Replace or Add items; the server stores each item's
        // data under its Source LocURI.
        assertNotNull(session.devInfo.get("./DevInfo/DevId"));
        assertEquals("Example operator", value("./ANDSF/Name"));
        assertEquals(2, value("./ANDSF/Policy/1/RulePriority"));
        // Policy 2 was removed by the server's Delete command. The status key "Delete
        // ./ANDSF/Policy/2" is built from the command the server recorded under that CmdRef.
        assertNull(value("./ANDSF/Policy/2"));
        assertEquals("200", session.statuses.get("Delete ./ANDSF/Policy/2"));
        assertEquals("200", session.statuses.get("Add ./ConnMO/ap1/Addr"));
        // The update time is not earlier than the moment just before the sync.
        assertFalse(new Offload(app).getLastUpdateTime().before(before));
        assertEquals(Offload.Status.WAITING, agent.getStatus());

        // The tree was saved: a new agent finds it.
        OffloadAgent again = OffloadAgent.createInstance(app, new SystemLocationProvider(app));
        assertTrue(again.getAndsfApi().hasNode("./ConnMO/ap1/Addr"));
        assertEquals(2, value("./ANDSF/Policy/1/RulePriority"));
    }

    @Test
    public void serverGetsAreAnsweredWithResults() {
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());

        AndsfServer.Session session = server.lastSession();
        // The server joins each Results item's LocURI to the SourceRef and stores "format data".
        // An interior node is stored with format node and its data, here 1.
        assertEquals("chr Example operator", session.results.get("./ANDSF/Name"));
        assertEquals("node 1", session.results.get("./ANDSF/Policy"));
        assertEquals("b64 HEfz", session.results.get("./ANDSF/Policy/1/ValidityArea/Geo_Location/Circular/1/AnchorLatitude"));
        // The test expects the agent to answer with status 500 when the server asks for a URI it
        // has no node for.
        assertEquals("500", session.statuses.get("Get ./ANDSF/Missing"));
        // The UE location, binary leaves included, as it was before the sync.
        assertEquals("chr 21401", session.results.get("./ANDSF/UE_Location/3GPP_Location/100/PLMN"));
        assertEquals("chr 1234", session.results.get("./ANDSF/UE_Location/3GPP_Location/100/LAC"));
        assertEquals("b64 4321", session.results.get("./ANDSF/UE_Location/3GPP_Location/100/UTRAN_CI"));
        assertTrue(session.results.containsKey("./ANDSF/UE_Location/Geo_Location/Latitude"));
        assertTrue(session.results.containsKey("./ANDSF/UE_Location/WLAN_Location"));

        // A place first known after a sync is reported by the next one.
        agent.getAndsfApi().execute(new Command(Command.CommandType.DELETE, 1, null, new Item("./ANDSF/UE_Location/Geo_Location", Item.Format.NODE, null)));
        assertTrue(agent.requestNewPolicies());
        assertTrue(server.lastSession().results.containsKey("./ANDSF/UE_Location/Geo_Location/Longitude"));
        assertTrue(server.lastSession().results.containsKey("./ANDSF/UE_Location/WLAN_Location"));
    }

    @Test
    public void md5SyncAnswersTheChallenge() {
        // The challenges now carry 16 random bytes, Base64-encoded. The client must hash the
        // decoded bytes themselves, because the server checks md5(inner + ":" followed by the raw
        // nonce).
        server.binaryNonces = true;
        agent.setCredentials(server.url(), "md5", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());

        AndsfServer.Session session = server.lastSession();
        // The first Cred was built with the default nonce. It was recognised, answered with one
        // challenge, and the retry was accepted.
        assertTrue(session.defaultNonceUsed);
        assertEquals(1, session.challenges);
        assertTrue(session.authenticated);
        assertEquals("Example operator", value("./ANDSF/Name"));

        // The next session uses the nonce it was given.
        assertTrue(agent.requestNewPolicies());
        // No challenge in the second session shows the client stored the nonce from the first.
        assertEquals(0, server.lastSession().challenges);
    }

    @Test
    public void aReplyWithoutFinalIsAnsweredUntilTheServerIsDone() {
        // The first authenticated reply holds only statuses and no Final, so the client must send
        // another message to receive the commands.
        server.commandsLater = true;
        agent.setCredentials(server.url(), "md5", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());
        assertEquals("Example operator", value("./ANDSF/Name"));
    }

    @Test
    public void everyCookieIsSentBackAndANewOneTakesTheOldOnesPlace() {
        // Each reply now sets this cookie after ANDSFSESSION.
        server.routeCookie = "ANDSFROUTE=a";
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());

        assertTrue(agent.requestNewPolicies());
        List<String> cookies = server.lastSession().cookies;
        // The last Cookie header of the second session holds that session's id followed by the
        // route cookie, so the first session's id was replaced rather than kept.
        assertEquals("ANDSFSESSION=" + server.lastSession().id + "; ANDSFROUTE=a", cookies.get(cookies.size() - 1));
    }

    @Test
    public void aGetWithoutItemsIsAnswered() {
        // Runs directly on the agent's tree with no server: a GET with an empty item list still
        // gives CODE_OK.
        Status status = new SyncMLProcessor(agent.getAndsfApi()).execute(new Command(Command.CommandType.GET, 1, null, new ArrayList<Item>()));
        assertEquals(Status.CODE_OK, status.getData());
    }

    @Test
    public void wbxmlSyncReadsWbxmlAndXmlAnswers() {
        // With use_wbxml set, the server converts the request from WBXML and answers in WBXML
        // unless answerXml is set.
        AgentConfig.setBoolean("use_wbxml", true);
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());
        assertEquals("application/vnd.syncml.dm+wbxml", server.lastSession().contentTypes.get(0));
        assertEquals("Example operator", value("./ANDSF/Name"));

        server.answerXml = true;
        // Policy is deleted first, so the RulePriority read afterwards can only come from the
        // XML-answered sync.
        agent.getAndsfApi().execute(new Command(Command.CommandType.DELETE, 1, null, new Item("./ANDSF/Policy", Item.Format.NODE, null)));
        assertTrue(agent.requestNewPolicies());
        assertEquals(2, value("./ANDSF/Policy/1/RulePriority"));
    }

    @Test
    public void rejectedCredentialsFailUntilTheNextGoodSync() {
        // The wrong password fails the basic check, so every SyncHdr status is 401 and the sync
        // returns false.
        agent.setCredentials(server.url(), "basic", "alice", "wrong", null);
        assertFalse(agent.requestNewPolicies());
        assertEquals(Offload.Status.AUTHENTICATIONFAILED, agent.getStatus());
        assertTrue(new Offload(app).credentialsFailed());
        assertTrue(notificationShown(1234));

        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());
        // A good sync clears the failure flag and removes notification 1234.
        assertFalse(new Offload(app).credentialsFailed());
        assertFalse(notificationShown(1234));
    }

    @Test
    public void syncedConfigurationTakesEffect() {
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());

        assertEquals("1200", AgentConfig.getString("blacklist_policy_period"));
        assertEquals("300", AgentConfig.getString("blacklist_qoe_loo_period"));
        assertEquals("30", AgentConfig.getString("blacklist_force_reconnection_timeout"));
        // The agent copies these values from the synced tree into AgentConfig.
        assertEquals("90000", AgentConfig.getString("max_time_without_sync"));
        assertArrayEquals(new String[] {"http://127.0.0.1:9/generate_204"}, AgentConfig.getStringArray("connectiviy_check_urls"));
        boolean intervalSent = false;
        // Looks for at least one broadcast with the StatsManager action and a SubmissionInterval
        // of 1800.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            intervalSent |= "com.selvavik.offload.agent.statistics.StatsManager.setSubmissionInterval".equals(intent.getAction())
                    && intent.getIntExtra("SubmissionInterval", 0) == 1800;
        }
        assertTrue(intervalSent);

        // With the tree's Name, the next session is no provisioning; without it, it is again,
        // and the root nodes are provisioned afresh.
        assertTrue(agent.requestNewPolicies());
        assertFalse(server.lastSession().alerts.contains("1226"));
        agent.getAndsfApi().execute(new Command(Command.CommandType.DELETE, 1, null, new Item("./ANDSF/Name", Item.Format.NODE, null)));
        assertTrue(agent.requestNewPolicies());
        assertTrue(server.lastSession().alerts.contains("1226"));
        assertEquals("200", server.lastSession().statuses.get("Add ./ConnMO"));
    }

    @Test
    public void aFirstSyncWithNoSyncPeriodSucceeds() throws Exception {
        // Replaces setUp's server with one loaded from offload.txt.
        server.stop();
        server = new AndsfServer(Paths.get("src/test/resources/andsf/offload.txt")).startHttp();
        AgentConfig.setString("sync_period", "");
        // sync_period is set before the new agent is created, and that agent replaces the one from
        // setUp.
        agent = OffloadAgent.createInstance(app, new SystemLocationProvider(app));
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());
    }

    @Test
    public void tooLargeRequestsDropTheStatistics() {
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());
        // Adds the statistics node through the tree API, so it is present when the failing sync
        // starts.
        Command addStatistics = new Command(Command.CommandType.ADD, 1, null, new Item("./ANDSF/Ext/Selvavik/RuleEventStatistics", Item.Format.NODE, null));

        assertTrue(agent.getAndsfApi().execute(addStatistics).isSuccess());
        // The server answers the next request with HTTP 413 and no body; the sync fails and the
        // statistics node is gone afterwards.
        server.nextHttpStatus = 413;
        assertFalse(agent.requestNewPolicies());
        assertFalse(agent.getAndsfApi().hasNode("./ANDSF/Ext/Selvavik/RuleEventStatistics"));
        assertTrue(notificationShown(1233));
        // A failure after a good sync leaves the agent waiting.
        assertEquals(Offload.Status.WAITING, agent.getStatus());

        assertTrue(agent.getAndsfApi().execute(addStatistics).isSuccess());
        // The next reply holds only a SyncHdr status of 416 and no commands; the statistics node
        // is dropped here too.
        server.nextHeaderStatus = "416";
        assertFalse(agent.requestNewPolicies());
        assertFalse(agent.getAndsfApi().hasNode("./ANDSF/Ext/Selvavik/RuleEventStatistics"));

        // The next session sends its own commands only once.
        assertTrue(agent.requestNewPolicies());
        // The alerts equal exactly ["1201"]: 1226 is absent and nothing is repeated.
        assertEquals(Arrays.asList("1201"), server.lastSession().alerts);
    }

    @Test
    public void anUnreachableServerFailsTheSync() {
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        // The server is stopped after the credentials are stored, so the sync itself cannot
        // connect.
        server.stop();
        assertFalse(agent.requestNewPolicies());
        assertEquals(Offload.Status.SYNCHRONIZATIONFAILED, agent.getStatus());
        assertTrue(notificationShown(1233));
        // No sync ever succeeded, so the update time stays null.
        assertNull(new Offload(app).getLastUpdateTime());
    }
}

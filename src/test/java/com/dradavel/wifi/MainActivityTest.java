package com.dradavel.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.MainService;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.datausage.DataUsageService;
import com.selvavik.offload.agent.statistics.StatsManager;
import com.selvavik.offload.api.Offload;
import com.selvavik.sync.SyncMLClient;

import es.dradavel.onowifi.R;

import standin.AndsfServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that stopServer can end the server that openApp started.
     */
    private AndsfServer andsf;
    private AppHost host;

    @Before
    public void openApp() {
        // Each test gets its own server over the same policy file.
        andsf = AppHost.startAndsf("src/test/resources/andsf/policy.txt");
        host = new AppHost();
    }

    @After
    public void stopServer() {
        andsf.stop();
    }

    /**
     * Waiting for the agent's tasks and then pumping is what lets the asserts read the page's
     * answer. The id is the one echoed back in the callback, as in callback_rpc_call('7',…).
     */
    private void signIn(String id, String user, String pass) {
        host.callBridge(() -> host.activity.jsInterface.configureWiFi(id, user, pass), 30000);
        AppState.awaitTasks();
        host.pump();
    }

    @Test
    public void opensThePageWithTheBridgeAndInitsIt() throws Exception {
        // The page is loaded from the app's assets, and the next check confirms that it holds the
        // configureWiFi call the tests make by hand.
        assertEquals("file:///android_asset/webassets/index.html", host.pageUrl);
        try (InputStream page = host.activity.getAssets().open("webassets/index.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Android.configureWiFi("));
        }
        assertTrue(host.webView.getSettings().getJavaScriptEnabled());
        assertTrue(host.webView.getSettings().getDomStorageEnabled());
        // Script and DOM storage are on, but a file page gets no universal access to other URLs.
        assertFalse(host.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // The object the page reaches as Android is the activity's own jsInterface, the same one
        // signIn calls.
        assertSame(host.activity.jsInterface, shadowOf(host.webView).getJavascriptInterface("Android"));
        // After the first load, the last URL given to the web view is the init call.
        assertEquals("javascript:AndroidHelper.init()", host.lastLoadedUrl());

        // A later page load does not init the page again.
        shadowOf(host.webView).getWebViewClient().onPageFinished(host.webView, host.pageUrl);
        host.pump();
        assertEquals("javascript:AndroidHelper.init()", host.lastLoadedUrl());
    }

    @Test
    public void signingInStartsTheAgentAndStoresTheCredentials() {
        signIn("7", "alice", "secret");

        // The answer carries the request id '7', the status 'ok' and an empty result object.
        assertEquals("javascript:rpc_proxy_manager.callback_rpc_call('7','ok',{})", host.lastLoadedUrl());
        assertTrue(host.isStarted(MainService.class));
        assertTrue(host.isStarted(DataUsageService.class));
        assertTrue(host.isStarted(StatsManager.class));
        OffloadAgent agent = OffloadAgent.getInstance();
        assertNotNull(agent);
        assertTrue(agent.isEnabled());

        Offload offload = new Offload(host.app);
        assertEquals("https://andsf.example/andsf", offload.getServerURL());
        assertEquals("alice", offload.getUsername());
        assertEquals("secret", offload.getPassword());
        assertEquals("basic", offload.getAuthMethod());
        assertEquals("alice", offload.getPeapCredentials().first);
        assertEquals("secret", offload.getPeapCredentials().second);
        assertEquals("FON_WISPR/VF_ES", offload.getCaptivePortalRealm());
        assertTrue(offload.hasCaptivePortalCredentials());
        assertEquals(host.app.getString(R.string.notification_offload_wifi_title), AgentConfig.getString("notification_title"));
        assertEquals(MainActivity.class.getName(), AgentConfig.getString("notification_activity"));

        // The same credentials again leave the sync client as it is; others replace it.
        SyncMLClient client = agent.getSyncClient();
        // The same pair keeps the very same client instance, while a different pair builds a new
        // one and replaces the stored user and PEAP password.
        signIn("8", "alice", "secret");
        assertSame(client, agent.getSyncClient());
        signIn("9", "bob", "other");
        assertNotSame(client, agent.getSyncClient());
        assertEquals("bob", offload.getUsername());
        assertEquals("other", offload.getPeapCredentials().second);
        assertEquals("javascript:rpc_proxy_manager.callback_rpc_call('9','ok',{})", host.lastLoadedUrl());
    }

    @Test
    public void rejectedCredentialsAreRemovedOnResumeAndPageLoad() {
        signIn("1", "alice", "secret");
        String answer = host.lastLoadedUrl();

        // A resume after an accepted sign-in leaves the page's last call unchanged.
        host.controller.pause().resume();
        host.pump();
        assertEquals(answer, host.lastLoadedUrl());

        // The server refuses these.
        signIn("2", "mallory", "guess");
        assertEquals(Offload.Status.AUTHENTICATIONFAILED, new Offload(host.app).getStatus());
        host.controller.pause().resume();
        host.pump();
        // The resume sees the failed status: it tells the page to remove its user and clears the
        // stored username and PEAP user to empty strings.
        assertEquals("javascript:OnoMobileApp.user.removeUser(false)", host.lastLoadedUrl());
        Offload offload = new Offload(host.app);
        assertEquals("", offload.getUsername());
        assertEquals("", offload.getPeapCredentials().first);

        // A page load after the refusal sends removeUser again.
        shadowOf(host.webView).getWebViewClient().onPageFinished(host.webView, host.pageUrl);
        host.pump();
        assertEquals("javascript:OnoMobileApp.user.removeUser(false)", host.lastLoadedUrl());
    }

    @Test
    public void openWebLinksOpenInTheBrowserAndOthersInThePage() {
        WebViewClient client = shadowOf(host.webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(host.webView, "file:///android_asset/webassets/index.html#@@open_web/https://example.org/help"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/help"), intent.getData());

        // Any other URL returns false and starts nothing, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(host.webView, "file:///android_asset/webassets/other.html"));
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());
    }
}

/*
 * Tests that the boot and package-replaced broadcasts start the agent's three services with the
 * activate extra, only when start at boot is on, credentials are present and the SIM is usable. A
 * SIM not yet ready schedules a retry alarm instead; firing it once the SIM is ready starts the
 * services and leaves no further alarm. Each test starts from reset app state with stored
 * credentials and a ready SIM with a subscriber ID.
 */
package com.selvavik.offload.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.dradavel.wifi.AppState;
import com.selvavik.offload.agent.datausage.DataUsageService;
import com.selvavik.offload.agent.statistics.StatsManager;
import com.selvavik.offload.api.Offload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The system's broadcasts after a boot or an upgrade start the agent's services. */
@RunWith(RobolectricTestRunner.class)
public class StartAtBootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * assertEquals compares lists in order, so the services must start in exactly this order.
     */
    private final List<String> allServices = Arrays.asList(MainService.class.getName(),
            DataUsageService.class.getName(), StatsManager.class.getName());

    @Before
    public void setUp() {
        // Clears app state left by earlier tests before the configuration is set up again.
        AppState.reset();
        AgentConfig.init(app);
        AgentConfig.setString("serverurl", "https://andsf.example/andsf");
        AgentConfig.setString("username", "alice");
        AgentConfig.setString("password", "secret");
        // A ready SIM with a subscriber ID is the usable default that the tests then vary.
        sim().setSubscriberId("214010123456789");
        sim().setSimState(TelephonyManager.SIM_STATE_READY);
    }

    private ShadowTelephonyManager sim() {
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The services the app started since last asked, each set to activate the agent. */
    private List<String> started() {
        // Runs the queued main-thread work, where the broadcast receivers run, before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        Intent service;
        // Drains the queue of started services, so each call sees only the ones started since the
        // last call.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            assertEquals("true", service.getStringExtra("extra_activate"));
            started.add(service.getComponent().getClassName());
        }
        return started;
    }

    private List<String> startedOnBoot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return started();
    }

    @Test
    public void bootStartsTheServicesOnceTheSimIsReady() {
        sim().setSimState(TelephonyManager.SIM_STATE_NOT_READY);
        assertTrue(startedOnBoot().isEmpty());
        ShadowAlarmManager.ScheduledAlarm retry = alarms().peekNextScheduledAlarm();
        // The retry is due one second after the moment the broadcast was handled; the clock does
        // not move in between, so the sum is exact.
        assertEquals(SystemClock.elapsedRealtime() + 1000, retry.triggerAtTime);

        sim().setSimState(TelephonyManager.SIM_STATE_READY);
        alarms().fireAlarm(retry);
        assertEquals(allServices, started());
        // A successful start leaves no retry pending.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /**
     * The system hands PACKAGE_REPLACED to the receivers whose manifest filters match its package
     * URI; Robolectric's sendBroadcast matches a manifest receiver on its actions only.
     */
    @Test
    public void anUpgradeOfThisPackageRestartsTheServices() throws Exception {
        // Another package's upgrade comes first and must start nothing; only this package's
        // upgrade starts the services.
        for (String replaced : new String[] {"com.example.other", app.getPackageName()}) {
            Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + replaced));
            // Each receiver is built by reflection, so its class needs a public no-argument
            // constructor.
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
            }
            assertEquals(replaced.equals(app.getPackageName()) ? allServices : new ArrayList<String>(), started());
        }
    }

    @Test
    public void bootStartsNothingWhenStartAtBootIsOffOrCredentialsAreMissing() {
        Offload offload = new Offload(app);
        offload.setOnBoot(false);
        assertTrue(startedOnBoot().isEmpty());
        offload.setOnBoot(true);
        // An empty password counts as missing credentials.
        AgentConfig.setString("password", "");
        assertTrue(startedOnBoot().isEmpty());
        // Unlike a SIM that is not ready, these cases schedule no retry.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void aSimIsUsableWhenReadyWithASubscriberOrAbsent() {
        // Ready with a subscriber is usable; a null subscriber makes a ready SIM unusable, an
        // absent SIM is usable even without one, and PIN_REQUIRED is not.
        assertTrue(SimUtils.isSimUsable(app));
        sim().setSubscriberId(null);
        assertFalse(SimUtils.isSimUsable(app));
        sim().setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertTrue(SimUtils.isSimUsable(app));
        sim().setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertFalse(SimUtils.isSimUsable(app));
    }
}

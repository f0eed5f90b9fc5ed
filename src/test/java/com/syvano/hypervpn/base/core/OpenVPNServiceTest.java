/*
 * Runs OpenVPNService end to end under Robolectric, with a parsed profile, a shadowed
 * VpnService.Builder and the timer service bound through a binder proxy. setUp resets the logger,
 * the tunnel record and the timer state. It sets the free time to 600000 ms and registers a
 * listener that records every state name. connect or start then builds the service, binds a client
 * through the same proxy and waits for CONNECTED. waitFor returns the states seen and clears them,
 * so each later wait sees only new ones. tearDown disconnects a running client and waits for the
 * service to stop itself.
 */
package com.syvano.hypervpn.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.syvano.hypervpn.mobile.activities.MainActivity;
import com.syvano.hypervpn.mobile.activities.PremiumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.consent.VpnTimerHandler;
import com.syvano.purchases.TestApp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class, application = TestApp.class)
public class OpenVPNServiceTest {
    private static final List<String> CONFIG = Arrays.asList("client", "dev tun", "proto udp", "remote 127.0.0.2 1194",
            "ifconfig 10.8.0.6 255.255.255.0", "topology subnet", "redirect-gateway def1", "dhcp-option DNS 10.8.0.1",
            "<ca>", "-----BEGIN CERTIFICATE-----", "MIIB", "-----END CERTIFICATE-----", "</ca>");

    /**
     * Synchronized so that the listener's additions and the test thread's reads and clears do not
     * interfere.
     */
    private final List<String> states = Collections.synchronizedList(new ArrayList<>());
    private final VpnLogger.VpnStateListener recorder = (state, msg, resId, level, intent) -> states.add(state);
    private Application app;
    private OpenVPNService service;
    private IOpenVPNService client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VpnLogger.clearState(app);
        ShadowVpnBuilder.tunnel.clear();
        OpenVPNTimerService.reset();
        VpnLogger.addListener(recorder);
        VpnTimerHandler.INSTANCE.initPreferences(app);
        // 600000 ms is ten minutes, longer than any test runs, so only the tests that lower it to
        // 1500 ms see the limit end a connection.
        VpnTimerHandler.INSTANCE.saveAllowedFreeTime(600000L);
        OpenVPNTimerService timer = Robolectric.setupService(OpenVPNTimerService.class);
        // Binding to the timer intent returns the timer's binder wrapped by inOtherProcess, so the
        // service's timer calls go through transact.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OpenVPNTimerService.class),
                new ComponentName(app, OpenVPNTimerService.class), OpenVPNTimerServiceTest.inOtherProcess(timer.onBind(null)));
    }

    @After
    public void tearDown() throws Exception {
        // Tests that already stopped the service skip the disconnect.
        if (client != null && client.isRunning()) {
            client.disconnectVpn(false, false);
            waitUntil(() -> shadowOf(service).isStoppedBySelf());
        }
        VpnLogger.removeListener(recorder);
    }

    private static VpnProfile profile() {
        ConfigParser parser = new ConfigParser();
        parser.parseLines(CONFIG);
        return parser.buildProfile();
    }

    private List<String> connect(boolean premium) throws Exception {
        VpnProfile profile = profile();
        // The extras carry the profile, the location name that appears as Connected to Test in the
        // notification, and the premium flag.
        return start(profile.getStartServiceIntent(app)
                .putExtra("com.syvano.hypervpn.PROFILE_EXTRA", profile)
                .putExtra("com.syvano.hypervpn.LOCATION_EXTRA", "Test")
                .putExtra("com.syvano.hypervpn.SUBSCRIPTION_EXTRA", premium));
    }

    private List<String> start(Intent intent) throws Exception {
        ServiceController<OpenVPNService> controller = Robolectric.buildService(OpenVPNService.class, intent);
        service = controller.create().startCommand(0, 1).get();
        // The client is bound through the same proxy, so its calls are marshalled like the
        // timer's.
        client = IOpenVPNService.Stub.asInterface(OpenVPNTimerServiceTest.inOtherProcess(service.onBind(intent)));
        return waitFor("CONNECTED");
    }

    private List<String> waitFor(String state) throws InterruptedException {
        // The failure message lists the states seen, which shows where the connection stopped.
        assertTrue(state + " not in " + states, waitUntil(() -> states.contains(state)));
        List<String> seen = new ArrayList<>(states);
        states.clear();
        return seen;
    }

    private boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000L;
        // Stops at the 30 second wall-clock limit or once the condition holds. The final idle runs
        // work posted during the last sleep, and the condition is read again so a late success
        // still counts.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private void passTime(int seconds) throws InterruptedException {
        // Each second is two 500 ms steps of looper time with 100 ms real sleeps between them.
        // passTime(3) thus moves the looper 3000 ms, twice the 1500 ms free time set in two tests.
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void connectReportsEachStateBuildsTheTunnelAndShowsTheNotification() throws Exception {
        List<Long> shown = Collections.synchronizedList(new ArrayList<>());
        TimerCallback screen = new TimerCallback() {
            @Override
            public void onTimerTick(long elapsed, long remaining) {
                shown.add(remaining);
            }
        };
        OpenVPNTimerService.addCallback(screen);
        List<String> seen = connect(false);
        passTime(2);
        OpenVPNTimerService.removeCallback(screen);

        // Compared from CONNECTING onward only, since other states may come before it in the list.
        assertEquals(Arrays.asList("CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "CONNECTED"),
                seen.subList(seen.indexOf("CONNECTING"), seen.size()));
        assertTrue(client.isRunning());
        assertEquals(ConnectionStatus.LEVEL_CONNECTED.ordinal(), client.getStatusCode());
        assertTrue(ShadowVpnBuilder.tunnel.containsAll(Arrays.asList("address 10.8.0.6/24", "dns 10.8.0.1", "route 0.0.0.0/1")));
        assertTrue(sent("mainActivity_SERVICE_STARTED"));
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertTrue(String.valueOf(ongoing.extras.get(Notification.EXTRA_TITLE)).startsWith("Connected to Test"));
        assertFalse(shown.isEmpty());
        // The last remaining time given to the callback must equal the timer service's stored
        // value.
        assertEquals(OpenVPNTimerService.getRemainingTime(), (long) shown.get(shown.size() - 1));
    }

    @Test
    public void disconnectFromTheClientStopsTheServiceAndReportsDisconnected() throws Exception {
        connect(false);
        client.disconnectVpn(false, false);
        waitFor("EXITING");

        assertTrue(waitUntil(() -> shadowOf(service).isStoppedBySelf()));
        assertTrue(sent("mainActivity_SERVICE_STOPPED"));
        assertFalse(client.isRunning());
    }

    @Test
    public void notificationDisconnectActionOpensTheMainScreenToDisconnect() throws Exception {
        connect(false);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        Intent action = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();

        assertEquals(MainActivity.class.getName(), action.getComponent().getClassName());
        assertEquals("com.syvano.hypervpn.DISCONNECT_VPN", action.getAction());
    }

    @Test
    public void freeTimeRunningOutEndsTheConnectionAndPointsAtPremium() throws Exception {
        VpnTimerHandler.INSTANCE.saveAllowedFreeTime(1500L);
        connect(false);
        passTime(3);

        assertTrue(waitUntil(() -> shadowOf(service).isStoppedBySelf()));
        // Notification id 3 is read once the free time has ended. Its content intent must open
        // PremiumActivity with action notif_ended.
        Notification ended = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        Intent target = shadowOf(ended.contentIntent).getSavedIntent();
        assertEquals(PremiumActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("notif_ended", target.getAction());
    }

    @Test
    public void premiumChangeLiftsAndRestoresTheLimit() throws Exception {
        VpnTimerHandler.INSTANCE.saveAllowedFreeTime(1500L);
        connect(false);
        // With the extra true, the connection outlives 3 seconds, past the 1500 ms limit. The
        // second broadcast carries no extra, and within another 3 seconds the service stops
        // itself.
        app.sendBroadcast(new Intent("com.syvano.hypervpn.SUBSCRIPTION_ACTION").setPackage(app.getPackageName())
                .putExtra("com.syvano.hypervpn.SUBSCRIPTION_EXTRA", true));
        passTime(3);
        assertTrue(client.isRunning());

        app.sendBroadcast(new Intent("com.syvano.hypervpn.SUBSCRIPTION_ACTION").setPackage(app.getPackageName()));
        passTime(3);
        assertTrue(waitUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void networkLossPausesAndItsReturnResumes() throws Exception {
        connect(false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The active network becomes a disconnected Wi-Fi one and the connectivity broadcast is
        // sent. NONETWORK must follow, and CONNECTED returns once the saved online network is
        // restored.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("NONETWORK");

        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("CONNECTED");
        assertTrue(client.isRunning());
    }

    @Test
    public void aSystemRestartReconnectsWithTheLastProfileUntilTheConnectionEnds() throws Exception {
        VpnProfile profile = profile();
        ProfileStore.saveLastProfile(app, profile);
        // A null intent stands for the system restarting the service. The saved last profile must
        // still be stored after connecting, and the wait below needs it removed after the
        // disconnect.
        start(null);
        assertEquals(profile.getId(), ProfileStore.loadLastProfile(app).getId());

        client.disconnectVpn(false, false);
        waitFor("EXITING");
        assertTrue(waitUntil(() -> ProfileStore.loadLastProfile(app) == null));
    }
}

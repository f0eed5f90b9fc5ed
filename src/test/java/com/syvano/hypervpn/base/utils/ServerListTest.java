/*
 * Exercises BestPingFinder and ServerRepository against a server API that VpnServersStandIn starts
 * before each test and stops after it. The search helper runs a BestPingFinder thread to its end,
 * then idles the main looper so that listener calls posted there reach the Search recorder. The
 * tests then read ServerRepository.ServerStore, which holds the fetched servers, their pings and
 * filtered views of them. Each server's encrypted data is decrypted and parsed into a VpnProfile,
 * and the ServerSelector's choice is checked with the API both up and down.
 */
package com.syvano.hypervpn.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.syvano.core.LaunchTest;
import com.syvano.hypervpn.base.core.VpnProfile;
import com.syvano.hypervpn.base.data.RemoteServerData;
import com.syvano.hypervpn.base.utils.BestPingFinder.ConnectionState;
import com.syvano.hypervpn.base.utils.BestPingFinder.ServerSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.consent.StateListener;
import standin.VpnServersStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private Context context;
    private VpnServersStandIn api;

    @Before
    public void startApi() throws Exception {
        context = RuntimeEnvironment.getApplication();
        api = VpnServersStandIn.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void serverListIsFetchedDecryptedAndParsedIntoProfiles() throws Exception {
        assertNotNull(search().selector);

        List<RemoteServerData> all = ServerRepository.ServerStore.getFilteredServers(false);
        // Six servers come back, led by the "Best Location" entry. getFilteredServers(true)
        // further down keeps only the four free ones.
        assertEquals(6, all.size());
        assertEquals("Best Location", all.get(0).getServerName());
        for (RemoteServerData server : all) {
            List<String> lines = EncryptedTextReader.Companion.decryptLines(context, server.getServerData());
            // A one-slot array lets the callback lambda hand back the parsed profile, because a
            // lambda can only capture effectively final locals.
            VpnProfile[] parsed = new VpnProfile[1];
            ServerRepository task = new ServerRepository(lines, profile -> parsed[0] = profile);
            task.execute();
            // get waits up to 10 seconds for the background parse. Idling the main looper
            // afterwards runs anything the task posted to the main thread before parsed[0] is
            // read.
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(server.getIp(), parsed[0].servers.get(0).host);
        }

        List<RemoteServerData> usable = ServerRepository.ServerStore.getFilteredServers(true);
        assertEquals(4, usable.size());
        for (RemoteServerData server : usable) assertTrue(server.isFree());
        assertTrue(all.stream().anyMatch(server -> !server.isFree()));
    }

    @Test
    public void aSecondFetchKeepsOneEntryPerUsServer() throws Exception {
        search();
        search();
        // Two full fetches in a row must not double the US entries: two stay, not four.
        assertEquals(2, ServerRepository.ServerStore.getUsServers().size());
    }

    @Test
    public void networkDownWaitsAndApiDownEndsInErrorUntilRetried() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network and the API stopped, the finder first reports
        // WAITING_FOR_CONNECTION. Once the network returns it reaches the API, which is down, and
        // it ends in ERROR with no selector.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        api.stop();

        Search offline = new Search();
        BestPingFinder finder = new BestPingFinder(context, true, true, offline);
        finder.start();
        // LaunchTest.waitFor polls until the finder's thread has set the state.
        LaunchTest.waitFor(() -> offline.state == ConnectionState.WAITING_FOR_CONNECTION);
        assertEquals(ConnectionState.WAITING_FOR_CONNECTION, offline.state);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        finder.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionState.ERROR, offline.state);
        assertNull(offline.selector);

        // A new API and a fresh search then succeed, so an earlier ERROR does not block later
        // searches.
        api = VpnServersStandIn.start();
        Search retry = search();
        assertEquals(ConnectionState.FINISHED, retry.state);
        assertNotNull(retry.selector);
    }

    @Test
    public void eachServerIsPingedOnceWithFailuresMarked() throws Exception {
        search();

        Map<String, Float> pings = new HashMap<>();
        for (RemoteServerData server : ServerRepository.ServerStore.getServers()) {
            pings.put(server.getServerName(), server.getPing());
        }
        assertTrue(pings.get("Germany") >= 0);
        assertTrue(pings.get("Netherlands") >= 0);
        assertTrue(pings.get("USA - New York") >= 0);
        // same server code as New York: not pinged again (its own address would have failed)
        assertEquals(pings.get("USA - New York"), pings.get("USA - New York Streaming"));
        // A server whose ping failed is stored with -1.
        assertEquals(-1f, pings.get("Japan"), 0f);

        TextView label = new TextView(context);
        ConnectionState.FETCHING_PING.applyTo(label);
        // Once the search is over, the ping stage reports 100% in its label text.
        assertEquals("Measuring ping… 100%", label.getText().toString());
    }

    @Test
    public void balancerChoosesAmongUsableServersAndTheFirstUsableStandsInWhenItFails() throws Exception {
        search();
        Map<String, RemoteServerData> byName = new HashMap<>();
        for (RemoteServerData server : ServerRepository.ServerStore.getServers()) {
            byName.put(server.getServerName(), server);
        }
        // the premium server comes first and is the least busy, but this user is free
        ServerSelector selector = new BestPingFinder(context, true, true, null).new ServerSelector(
                Arrays.asList(byName.get("USA - New York"), byName.get("Germany"), byName.get("Netherlands")), true);

        // With free-only set, the premium New York entry is passed over and Netherlands is chosen.
        // Once the API is stopped, the selector falls back to the first usable entry, Germany.
        assertSame(byName.get("Netherlands"), selector.select());

        api.stop();
        assertSame(byName.get("Germany"), selector.select());
    }

    private Search search() throws InterruptedException {
        Search search = new Search();
        BestPingFinder finder = new BestPingFinder(context, true, true, search);
        finder.start();
        // join waits up to 20 seconds, and the isAlive check turns a hung finder into a failure
        // instead of a silent pass.
        finder.join(20000);
        assertFalse(finder.isAlive());
        // Listener calls posted to the main looper run only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    /**
     * Records the finder's last selector and state. Both fields are volatile, so writes made on
     * the finder's thread are seen by the test thread.
     */
    private static class Search implements StateListener<ServerSelector> {
        volatile ServerSelector selector;
        volatile ConnectionState state;

        @Override
        public void onValue(ServerSelector value) {
            selector = value;
        }

        @Override
        public void onStateChanged(ConnectionState state) {
            this.state = state;
        }
    }
}

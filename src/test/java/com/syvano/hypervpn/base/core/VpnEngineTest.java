/*
 * Checks two parts of the VPN core under Robolectric. RouteSet subtracts an excluded network from
 * an included one. ConfigParser reads config lines into a VpnProfile, and writeConfig saves that
 * profile to the app's config file. The second test reads that file back from disk, so it needs
 * the application context that Robolectric supplies.
 */
package com.syvano.hypervpn.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnEngineTest {

    @Test
    public void excludedRoutesAreCarvedOutOfTheIncludedOnes() {
        RouteSet routes = new RouteSet();
        routes.add(new CidrAddress("0.0.0.0", 0), true);
        routes.add(new CidrAddress("192.168.1.0", 24), false);

        List<String> blocks = new ArrayList<>();
        for (RouteSet.RouteEntry entry : routes.getEntries()) blocks.add(entry.toString());

        assertEquals(24, blocks.size());
        assertTrue(blocks.containsAll(Arrays.asList("0.0.0.0/1", "192.168.0.0/24", "192.168.128.0/17")));
        assertFalse(blocks.contains("192.168.1.0/24"));
    }

    @Test
    public void configIsReadIntoTheProfileAndWrittenBackWithItsFilesInline() throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseLines(Arrays.asList("# test server", "proto udp", "remote 127.0.0.3 443 tcp", "remote 127.0.0.4",
                "auth-user-pass \"my file.txt\"", "management 127.0.0.1 7505", "key client.key",
                "<ca>", "CERT", "</ca>"));
        VpnProfile profile = parser.buildProfile();

        // The first remote line names port 443 and tcp itself. The second names only its host, so
        // it takes proto udp from the file's own line and the port 1194.
        assertEquals("tcp", profile.servers.get(0).proto);
        assertEquals("443", profile.servers.get(0).port);
        assertEquals("udp", profile.servers.get(1).proto);
        assertEquals("1194", profile.servers.get(1).port);
        assertTrue(VpnProfile.isEmbedded(profile.caFilename));
        assertEquals("client.key", profile.clientKeyFilename);

        Application app = RuntimeEnvironment.getApplication();
        profile.writeConfig(app);
        List<String> written = Files.readAllLines(VpnProfile.configFile(app).toPath(), StandardCharsets.UTF_8);
        // writeConfig spells out the second remote's port and proto in full, quotes the key file
        // name and writes the ca block inline.
        assertTrue(written.containsAll(Arrays.asList("auth-user-pass \"my file.txt\"", "remote 127.0.0.4 1194 udp",
                "<ca>", "CERT", "</ca>", "key \"client.key\"")));
        // The management line is read but never written back.
        assertFalse(written.toString().contains("management"));
    }
}

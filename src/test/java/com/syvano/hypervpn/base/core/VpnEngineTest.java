package com.syvano.hypervpn.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}

package com.syvano.hypervpn.base.core;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The routes of one address family, each included in or excluded from the tunnel. VpnService
 * takes only included routes, so getEntries carves the excluded ones out of the included ones.
 */
public class RouteSet {
    private final List<RouteEntry> routes = new ArrayList<>();

    public static class RouteEntry {
        private final BigInteger network;
        private final boolean ipv6;
        private final boolean included;
        public int prefixLength;

        public RouteEntry(CidrAddress address, boolean included) {
            this(BigInteger.valueOf(CidrAddress.ipToLong(address.address)), address.prefixLength, false, included);
        }

        RouteEntry(Inet6Address address, int prefixLength, boolean included) {
            this(new BigInteger(1, address.getAddress()), prefixLength, true, included);
        }

        private RouteEntry(BigInteger address, int prefixLength, boolean ipv6, boolean included) {
            this.ipv6 = ipv6;
            this.included = included;
            this.prefixLength = prefixLength;
            this.network = address.shiftRight(bits() - prefixLength).shiftLeft(bits() - prefixLength);
        }

        private int bits() {
            return ipv6 ? 128 : 32;
        }

        /**
         * Whether this block covers the other one, e.g. 10.8.0.0/24 covers 10.8.0.1/32 but not
         * 10.0.0.0/8.
         */
        public boolean overlaps(RouteEntry other) {
            if (ipv6 != other.ipv6 || prefixLength > other.prefixLength) return false;
            int shift = bits() - prefixLength;
            return network.shiftRight(shift).equals(other.network.shiftRight(shift));
        }

        /**
         * The two halves of this block, one bit longer.
         */
        private RouteEntry[] split() {
            BigInteger upper = network.setBit(bits() - prefixLength - 1);
            return new RouteEntry[]{new RouteEntry(network, prefixLength + 1, ipv6, included),
                    new RouteEntry(upper, prefixLength + 1, ipv6, included)};
        }

        public String getIpv4Address() {
            long ip = network.longValue();
            return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
        }

        public String getIpv6Address() {
            byte[] raw = network.toByteArray();
            byte[] bytes = new byte[16];
            int length = Math.min(raw.length, 16);
            System.arraycopy(raw, raw.length - length, bytes, 16 - length, length);
            try {
                return InetAddress.getByAddress(bytes).getHostAddress();
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            return (ipv6 ? getIpv6Address() : getIpv4Address()) + "/" + prefixLength;
        }
    }

    public void add(CidrAddress address, boolean include) {
        routes.add(new RouteEntry(address, include));
    }

    /**
     * A route as builders before KitKat take it: its host bits cleared first.
     */
    public void addLegacy(CidrAddress address, boolean include) {
        CidrAddress network = new CidrAddress(address.address, address.prefixLength);
        network.normalize();
        add(network, include);
    }

    public void addIpv6(Inet6Address address, int prefixLength, boolean include) {
        routes.add(new RouteEntry(address, prefixLength, include));
    }

    public void clear() {
        routes.clear();
    }

    /**
     * The routes added as included (or as excluded), as "address/prefix" strings.
     */
    public Collection<String> getRoutes(boolean included) {
        List<String> result = new ArrayList<>();
        for (RouteEntry route : routes) {
            if (route.included == included) result.add(route.toString());
        }
        return result;
    }

    /**
     * The included routes less every excluded one, as a new list of blocks the caller may
     * extend: an included block that holds an excluded one is split in halves until no half
     * overlaps it. E.g. 10.0.0.0/8 less 10.0.0.0/9 gives 10.128.0.0/9.
     */
    public Collection<RouteEntry> getEntries() {
        List<RouteEntry> excluded = new ArrayList<>();
        List<RouteEntry> pending = new ArrayList<>();
        for (RouteEntry route : routes) {
            (route.included ? pending : excluded).add(route);
        }

        List<RouteEntry> result = new ArrayList<>();
        while (!pending.isEmpty()) {
            RouteEntry block = pending.remove(pending.size() - 1);
            boolean keep = true;
            for (RouteEntry hole : excluded) {
                if (hole.overlaps(block)) {
                    keep = false;
                } else if (block.overlaps(hole)) {
                    keep = false;
                    for (RouteEntry half : block.split()) pending.add(half);
                }
                if (!keep) break;
            }
            if (keep) result.add(block);
        }
        return result;
    }
}

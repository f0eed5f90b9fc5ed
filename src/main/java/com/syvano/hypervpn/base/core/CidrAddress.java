package com.syvano.hypervpn.base.core;

import java.util.Locale;

/**
 * An IPv4 address with a prefix length, e.g. 10.8.0.0/24.
 */
public class CidrAddress {
    public String address;
    public int prefixLength;

    public CidrAddress(String ip, int len) {
        address = ip;
        prefixLength = len;
    }

    /**
     * A netmask that is not a run of leading ones (in p2p and net30 setups the peer address
     * arrives in its place) gives a host address, prefix 32.
     */
    public CidrAddress(String ip, String netmask) {
        address = ip;
        long mask = ipToLong(netmask);
        int ones = Long.bitCount(mask);
        long contiguous = (0xffffffffL << (32 - ones)) & 0xffffffffL;
        prefixLength = mask == contiguous ? ones : 32;
    }

    /**
     * This address as an unsigned 32-bit number, the form a p2p or net30 peer that arrives as a
     * netmask is compared in.
     */
    public long getAddressAsLong() {
        return ipToLong(address);
    }

    public static long ipToLong(String ip) {
        String[] parts = ip.split("\\.");
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (i < parts.length ? Long.parseLong(parts[i].trim()) & 0xff : 0);
        }
        return value;
    }

    /**
     * Clears the host bits, e.g. 10.8.0.6/24 becomes 10.8.0.0/24.
     *
     * @return true if any host bit was set
     */
    public boolean normalize() {
        long ip = ipToLong(address);
        long network = ip & ((0xffffffffL << (32 - prefixLength)) & 0xffffffffL);
        if (network == ip) return false;
        address = String.format(Locale.US, "%d.%d.%d.%d",
                (network >> 24) & 0xff, (network >> 16) & 0xff, (network >> 8) & 0xff, network & 0xff);
        return true;
    }

    @Override
    public String toString() {
        return address + "/" + prefixLength;
    }
}

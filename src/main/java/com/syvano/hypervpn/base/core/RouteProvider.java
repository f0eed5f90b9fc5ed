/*
 * Collects "address/prefix" strings for every network the ConnectivityManager reports, except VPN
 * networks, keeping only one address family and skipping link-local addresses. Without a
 * ConnectivityManager it returns an empty list.
 */
package com.syvano.hypervpn.base.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's own networks, outside any VPN: each interface address with its prefix length, as
 * "address/prefix".
 */
public class RouteProvider {

    public static Iterable<String> getRoutes(Context context, boolean ipv6) {
        List<String> routes = new ArrayList<>();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) return routes;

        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            LinkProperties link = connectivity.getLinkProperties(network);
            // A network with no LinkProperties is skipped. Missing capabilities do not exclude a
            // network; only one that reports TRANSPORT_VPN is left out.
            if (link == null || capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            for (LinkAddress linkAddress : link.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                // With ipv6 true only Inet6Address entries pass, and with false only IPv4 ones;
                // link-local addresses such as fe80:: are always dropped.
                if (address instanceof Inet6Address != ipv6 || address.isLinkLocalAddress()) continue;
                routes.add(address.getHostAddress() + "/" + linkAddress.getPrefixLength());
            }
        }
        return routes;
    }
}

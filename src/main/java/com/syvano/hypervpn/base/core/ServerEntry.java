package com.syvano.hypervpn.base.core;

import java.io.Serializable;

/**
 * One "remote" of a profile: the server's host, port and protocol, and how it is reached.
 */
public class ServerEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ServerType {
        DIRECT,
        ORBOT
    }

    public String host;
    public String port = "1194";
    public String proto = "udp";
    public ServerType type = ServerType.DIRECT;
}

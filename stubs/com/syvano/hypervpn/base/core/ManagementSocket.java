/* Stand-in for the openvpn executable's management interface (the executable and its server can't run here): once the
   ProcessRunner stand-in attaches, it reports the states a connection goes through, hands the service the tunnel settings
   of the profile's written config (ifconfig, route, redirect-gateway, dhcp-option, tun-mtu) so that the service builds
   the tunnel, starts the service's timer as the management code does on connect, and reports each pause, resume and the
   disconnect. It contacts no server. */
package com.syvano.hypervpn.base.core;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.syvano.hypervpn.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ManagementSocket implements Runnable, OpenVPNManagement {
    private static ManagementSocket listening;

    private final VpnProfile profile;
    private final OpenVPNService service;
    private final BlockingQueue<Runnable> commands = new LinkedBlockingQueue<>();
    private volatile ProcessRunner process;
    private volatile boolean exited;
    private PausedStateCallback pausedStateCallback;
    private ParcelFileDescriptor tun;
    private String localAddress;

    public ManagementSocket(VpnProfile profile, OpenVPNService service) {
        this.profile = profile;
        this.service = service;
    }

    /**
     * Listens for the next openvpn process.
     */
    public boolean connect(Context context) {
        // This always succeeds and opens no socket, while the management code binds a local socket
        // and returns false when it cannot. Here the next ProcessRunner to start takes this
        // instance over through attach.
        synchronized (ManagementSocket.class) {
            listening = this;
        }
        return true;
    }

    /**
     * A started process connects to the interface that listens.
     */
    static ManagementSocket attach(ProcessRunner runner) {
        ManagementSocket socket;
        synchronized (ManagementSocket.class) {
            socket = listening;
            listening = null;
        }
        if (socket != null) {
            socket.process = runner;
            socket.commands.offer(socket::connectTunnel);
        }
        return socket;
    }

    void processExited() {
        exited = true;
        commands.offer(() -> { });
    }

    @Override
    public void run() {
        try {
            Runnable first = commands.poll(10, TimeUnit.SECONDS);
            if (first == null) {
                VpnLogger.logError("No openvpn process connected to the management interface");
                return;
            }
            first.run();
            while (!exited) commands.take().run();
        } catch (InterruptedException ignored) {
        } catch (RuntimeException e) {
            VpnLogger.logException(e);
        } finally {
            closeTun();
            VpnLogger.logState("EXITING", "", R.string.state_exiting, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    private void connectTunnel() {
        ServerEntry server = profile.servers.isEmpty() ? null : profile.servers.get(0);
        VpnLogger.logState("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        if (server == null) {
            VpnLogger.logError("The profile names no server");
            return;
        }
        VpnLogger.logState("WAIT", "", R.string.state_wait, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        VpnLogger.logState("AUTH", "", R.string.state_auth, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        VpnLogger.logState("GET_CONFIG", "", R.string.state_get_config, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);

        String local = null;
        try {
            local = applyTunnelSettings();
        } catch (IOException | RuntimeException e) {
            VpnLogger.logFailure("Could not read the written config", e);
        }
        if (local == null) return;
        VpnLogger.logState("ASSIGN_IP", "", R.string.state_assign_ip, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);

        if (!"NOACTION".equals(service.getTunOpenMode())) {
            ParcelFileDescriptor opened = service.buildTunnel();
            if (opened == null) {
                VpnLogger.logError("Cannot open the tun device");
                return;
            }
            closeTun();
            tun = opened;
        }
        service.startTimer();
        localAddress = local;
        reportConnected(server);
    }

    private void reportConnected(ServerEntry server) {
        VpnLogger.logState("CONNECTED", "SUCCESS," + localAddress + "," + server.host + "," + server.port,
                R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
    }

    /**
     * Hands the service the settings of the written config, as a server pushes them.
     *
     * @return the local address, or null when the config gives none
     */
    private String applyTunnelSettings() throws IOException {
        List<String[]> lines = new ArrayList<>();
        // The settings come only from the written config, not from what a server pushes, so any
        // option a server would add never reaches the service.
        try (BufferedReader in = new BufferedReader(new FileReader(VpnProfile.configFile(service)))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.startsWith("<")) lines.add(line.trim().split("\\s+"));
            }
        }
        String local = null;
        String peer = null;
        String topology = "net30";
        int mtu = 1500;
        for (String[] words : lines) {
            if (words[0].equals("ifconfig") && words.length > 2) {
                local = words[1];
                peer = words[2];
            } else if (words[0].equals("topology") && words.length > 1) {
                topology = words[1];
            } else if (words[0].equals("tun-mtu") && words.length > 1) {
                mtu = Integer.parseInt(words[1]);
            }
        }
        if (local == null) {
            VpnLogger.logError("The config gives no ifconfig address");
            return null;
        }
        service.setLocalAddress(local, peer, mtu, topology);
        for (String[] words : lines) {
            if (words[0].equals("route") && words.length > 1) {
                String mask = words.length > 2 ? words[2] : "255.255.255.255";
                service.openTunDevice(words[1], mask, words.length > 3 ? words[3] : peer, "tun0");
            } else if (words[0].equals("redirect-gateway")) {
                // Any redirect-gateway line gives the two half-range routes of openvpn's def1
                // flag, whatever flags follow it on the line.
                service.openTunDevice("0.0.0.0", "128.0.0.0", peer, "tun0");
                service.openTunDevice("128.0.0.0", "128.0.0.0", peer, "tun0");
            } else if (words[0].equals("dhcp-option") && words.length > 2 && words[1].equals("DNS")) {
                service.addDnsServer(words[2]);
            } else if (words[0].equals("dhcp-option") && words.length > 2 && words[1].equals("DOMAIN")) {
                service.setDomain(words[2]);
            }
        }
        service.setMtu(mtu);
        return local;
    }

    private void closeTun() {
        if (tun == null) return;
        try {
            tun.close();
        } catch (IOException | RuntimeException ignored) {
        }
        tun = null;
    }

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        ProcessRunner runner = process;
        if (runner == null) return false;
        runner.requestStop();
        return true;
    }

    @Override
    public void pause(PauseReason reason) {
        // A pause only reports its state and leaves the tunnel and timer as they are. The
        // management code signals openvpn, which drops the connection until it resumes.
        commands.offer(() -> {
            if (localAddress == null) return;
            int text = reason == PauseReason.noNetwork ? R.string.state_nonetwork
                    : reason == PauseReason.userPause ? R.string.state_userpause : R.string.state_screenoff;
            VpnLogger.logState(reason == PauseReason.noNetwork ? "NONETWORK" : reason == PauseReason.userPause ? "USERPAUSE" : "SCREENOFF",
                    "", text, ConnectionStatus.LEVEL_NOTCONNECTED);
        });
    }

    /**
     * The tunnel stays open over a pause, so only the handshake is reported again.
     */
    @Override
    public void resume() {
        commands.offer(() -> {
            if (localAddress == null || pausedStateCallback != null && pausedStateCallback.isPaused()) return;
            VpnLogger.logState("RECONNECTING", "", R.string.state_reconnecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            VpnLogger.logState("AUTH", "", R.string.state_auth, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            reportConnected(profile.servers.get(0));
        });
    }

    /**
     * A lost network and the user's pause stop the connection; the screen going off does not.
     */
    @Override
    public boolean shouldPause(boolean screenOff) {
        return !screenOff;
    }

    @Override
    public void sendCommand(String command) {
        // Commands are only logged and have no effect. The management code writes them to
        // openvpn's socket, where they act on the running connection.
        VpnLogger.logDetail("Management command: " + command.trim());
    }

    @Override
    public void setPausedStateCallback(PausedStateCallback callback) {
        pausedStateCallback = callback;
    }
}

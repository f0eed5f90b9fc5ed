/* Stand-in for the openvpn executable (it can't run here): the "process" connects to the ManagementSocket stand-in that
   listens, then runs until it is asked to stop or its thread is interrupted, and tells the management interface that it
   exited. */
package com.syvano.hypervpn.base.core;

import java.util.concurrent.CountDownLatch;

public class ProcessRunner implements Runnable {
    private final OpenVPNService service;
    private final String[] abis;
    private final String nativeLibDir;
    private final CountDownLatch stopped = new CountDownLatch(1);

    public ProcessRunner(OpenVPNService service, String[] abis, String nativeLibDir) {
        this.service = service;
        this.abis = abis;
        this.nativeLibDir = nativeLibDir;
    }

    @Override
    public void run() {
        VpnLogger.logDetail("Starting openvpn (" + (abis.length > 0 ? abis[0] : "no ABI") + ") from " + nativeLibDir
                + " for " + service.getPackageName());
        ManagementSocket management = ManagementSocket.attach(this);
        if (management == null) {
            VpnLogger.logError("No management interface listens; openvpn exits");
            return;
        }
        try {
            stopped.await();
        } catch (InterruptedException ignored) {
        }
        VpnLogger.logDetail("openvpn exited");
        management.processExited();
    }

    public void requestStop() {
        stopped.countDown();
    }
}

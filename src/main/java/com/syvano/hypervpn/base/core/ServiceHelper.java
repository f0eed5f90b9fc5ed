package com.syvano.hypervpn.base.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Actions the binder's clients hand to the VPN service.
 */
public class ServiceHelper {
    private final OpenVPNService service;

    public ServiceHelper(OpenVPNService service) {
        this.service = service;
    }

    /**
     * Delivers the action (e.g. pause or resume) to the service's onStartCommand.
     */
    public void sendAction(String action) {
        service.startService(new Intent(service, OpenVPNService.class).setAction(action));
    }

    /**
     * Only this app, or an app signed with its key, may use the service.
     */
    public boolean checkPackage(Context context, String packageName) {
        String own = context.getPackageName();
        return own.equals(packageName)
                || context.getPackageManager().checkSignatures(own, packageName) == PackageManager.SIGNATURE_MATCH;
    }
}

/*
 * Logs every VPN profile update and passes non-null ones, with the owning activity, to
 * MainActivity.handleVpnState; null updates are logged but dropped.
 */
package com.syvano.hypervpn.mobile.activities

import android.util.Log
import com.syvano.hypervpn.base.core.VpnProfile
import app.consent.StateListener

class ConnectionListener(private val activity: MainActivity) : StateListener<VpnProfile?> {
    override fun onValue(vpnState: VpnProfile?) {
        Log.i(activity.className, "VPN Connection, target 2, stage 4")
        if (vpnState != null) {
            MainActivity.handleVpnState(activity, vpnState)
        }
    }
}

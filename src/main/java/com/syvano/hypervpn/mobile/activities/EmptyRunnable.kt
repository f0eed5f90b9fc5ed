/*
 * Runnable whose run does nothing, usable wherever a no-op callback is required.
 */
package com.syvano.hypervpn.mobile.activities

class EmptyRunnable : Runnable {
    override fun run() {}
}

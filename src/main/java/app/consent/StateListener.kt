/*
 * Receives values of type T and, optionally, connection-state updates, which are ignored by
 * default.
 */
package app.consent

import com.syvano.hypervpn.base.utils.BestPingFinder

interface StateListener<T> {

    fun onValue(value: T)

    fun onStateChanged(state: BestPingFinder.ConnectionState) {}
}

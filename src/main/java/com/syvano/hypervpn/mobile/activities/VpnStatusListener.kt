/*
 * Implements TimerCallback with an empty body, so it inherits all of TimerCallback's members
 * unchanged.
 */
package com.syvano.hypervpn.mobile.activities

import com.syvano.hypervpn.base.core.TimerCallback

class VpnStatusListener : TimerCallback {
}

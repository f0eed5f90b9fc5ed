package com.syvano.hypervpn.base.core;

import android.content.Context;
import android.os.Build;

/**
 * The ABIs the openvpn executable may be built for on this device, the preferred one first.
 */
public class AbiResolver {

    public static String[] resolveAbis(Context context) {
        return Build.SUPPORTED_ABIS.clone();
    }
}

/*
 * Reports whether each of two fixed other apps is installed, by package name through PackageUtils,
 * checking afresh on every call with no result cached.
 */
package com.syvano.hypervpn.mobile.ui.earnfreetime

import android.content.Context
import base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import util.PackageUtils

@HiltViewModel
class EarnFreeTimeViewModel @Inject constructor() : BaseViewModel() {
    fun isDnsChangerInstalled(context: Context): Boolean =
        PackageUtils.isPackageInstalled(context, "com.example.dnschanger")
    fun isGamingVpnInstalled(context: Context): Boolean =
        PackageUtils.isPackageInstalled(context, "mobi.bgn.gamingvpn")
}

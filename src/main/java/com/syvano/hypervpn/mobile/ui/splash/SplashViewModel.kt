/*
 * Gives the splash screen a readiness flag taken from the repository.
 */
package com.syvano.hypervpn.mobile.ui.splash

import base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SplashViewModel @Inject constructor() : BaseViewModel() {

    /**
     * The flag is recomputed on every read and is true only when the repository is both
     * initialized and loaded.
     */
    val isReady: Boolean
        get() = repository().isInitialized() && repository().isLoaded()
}

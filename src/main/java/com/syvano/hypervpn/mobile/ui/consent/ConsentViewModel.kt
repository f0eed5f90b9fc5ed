/*
 * Writes the user's analytics and ads consent choices straight into user preferences, one setter
 * per choice, with no state held here.
 */
package com.syvano.hypervpn.mobile.ui.consent

import base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class ConsentViewModel @Inject constructor() : BaseViewModel() {
    
    fun setAnalyticsConsent(value: Boolean) {
        userPreferences().setAnalyticsConsent(value)
    }
    
    fun setAdsConsent(value: Boolean) {
        userPreferences().setAdsConsent(value)
    }
}

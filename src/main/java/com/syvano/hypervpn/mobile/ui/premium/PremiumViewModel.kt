/*
 * Declares a Hilt-injected view model that adds nothing to BaseViewModel.
 */
package com.syvano.hypervpn.mobile.ui.premium

import base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class PremiumViewModel @Inject constructor() : BaseViewModel()

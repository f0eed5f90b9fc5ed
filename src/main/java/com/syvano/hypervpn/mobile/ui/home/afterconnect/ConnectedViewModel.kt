/*
 * Builds the item list for the screen shown after connecting. It starts with fixed cards chosen by
 * premium, reward and hidden-card flags, then adds a cross-promotion summary and one item per
 * promoted app not yet installed. Each promoted app first gets a random percentage share from
 * assignPercentages. The work runs on the IO dispatcher, and the finished list is handed to the
 * callback on the main dispatcher.
 */
package com.syvano.hypervpn.mobile.ui.home.afterconnect

import adapter.AdapterItem
import adapter.CrossPromSummary
import android.content.Context
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.syvano.hypervpn.mobile.data.model.CrossPromData
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import state.AppState
import util.CrossPromLoader
import util.PackageUtils
import java.util.Random
import javax.inject.Inject
import kotlin.math.abs

@HiltViewModel
class ConnectedViewModel @Inject constructor() : BaseViewModel() {

    fun prepareAdapterData(context: Context, callback: (List<AdapterItem>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val apps = ArrayList<AdapterItem>()
            apps.add(AdapterItem(1, Any()))
            apps.add(AdapterItem(2, Any()))
            // Item 5 needs both a non-premium user and a native card that is not hidden.
            val eligibleForAppLovin = !AppState.isPremium() && !appPreferences().isNativeCardHidden()
            if (eligibleForAppLovin) { 
                apps.add(AdapterItem(5, Any()))
            } 
            if (!appPreferences().isBannerCardHidden())
            apps.add(AdapterItem(6, Any())) 
            if (!AppState.isRewardActive())
            apps.add(AdapterItem(8, Any()))
            if (!AppState.isPremium())
            apps.add(AdapterItem(7, Any()))
            val apps2 = CrossPromLoader.loadCrossPromApps(context)
            apps2.assignPercentages()
            val installedApps = apps2.filter { app -> PackageUtils.isPackageInstalled(context, app.packageName) }
            // This is the sum of installed apps' shares as a fraction: installed apps at 30 and 20
            // give 0.5, and with none installed it is 0.
            val otherAppsPercentage = installedApps.sumOf { it.percentage } / 100f
            val otherAppsCount = apps2.size - installedApps.size
            val data = CrossPromSummary(otherAppsCount, otherAppsPercentage, 0f)
            apps.add(AdapterItem(3, data))
            apps.addAll(apps2.filter { !PackageUtils.isPackageInstalled(context, it.packageName) }
                .map { AdapterItem(4, it) })
            viewModelScope.launch(Dispatchers.Main) {
                callback.invoke(apps)
            }
        }
    }

    // Splits 100 percent between the apps: each gets the equal share shifted by a random
    // amount, and the last one gets whatever remains.
    private fun List<CrossPromData>.assignPercentages() {
        val totalPercentage = 100
        val random = Random()
        var tempTotal = totalPercentage
        val randomRange = pickRandomWeight(random)
        // An empty list has no shares, and the equal share below divides by size.
        if (isEmpty()) return
        val equalPercentage = totalPercentage / size
        forEachIndexed { index, app ->
            val percentage = if (index == size - 1) {
                tempTotal
            } else {
                // With 4 apps the equal share is 25, and with a randomRange of 6 each share falls
                // between 22 and 27. The last app takes what is left, so all shares add up to 100.
                val share = equalPercentage - randomRange / 2 + abs(random.nextInt()) % randomRange
                tempTotal -= share
                share
            }
            app.percentage = ((percentage / 100F) * 100).toInt()
        }
    }

    private tailrec fun pickRandomWeight(random: Random, failedCount: Int = 0): Int {
        // An odd door is retried with the failure count raised. An even one is returned unless
        // three or more odd draws came first, in which case 8 is used instead.
        val door = abs(random.nextInt()) % 6 + 4
        if (door % 2 != 0) return pickRandomWeight(random, failedCount + 1)
        return if (failedCount < 3) door else 8
    }
}

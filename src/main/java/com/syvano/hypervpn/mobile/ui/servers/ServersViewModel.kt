/*
 * Builds, on an IO thread, the ordered list of rows for the server screen and hands it back on the
 * main thread. It reads plain and category servers from the repository and keeps only entries with
 * a known ping. It then appends rows in a fixed order: best location, a quick access header, one
 * or two locations, category rows, a row built from the number 4 alone, the full server list and,
 * for non-premium users, a subscription row.
 */
package com.syvano.hypervpn.mobile.ui.servers

import android.content.Context
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import billing.SubscriptionManager
import com.syvano.purchases.AnalyticsTracker as SubscriptionState
import com.syvano.hypervpn.R
import com.syvano.hypervpn.mobile.data.model.RemoteServer
import com.syvano.hypervpn.mobile.data.model.ServerItemData
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class ServersViewModel @Inject constructor() : BaseViewModel() {
    /**
     * Nothing is returned; callers get the list only through callback, which runs on the main
     * thread after every row has been added.
     */
    fun generateServerList(
        context: Context,
        callback: (List<ServerItemData>) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // The order of the add calls below is the order of the rows, so reordering them
            // changes the screen.
            val items = mutableListOf<ServerItemData>()

            items.add(
                ServerItemData(
                    1,
                    false,
                    null,
                    null,
                    RemoteServer.bestLocation(context)
                )
            )

            items.add(
                ServerItemData(
                    2,
                    false,
                    context.getString(
                        R.string.quick_access
                    )
                )
            )

            // First available location other than the best location goes under quick access
            var quickAccessLocationName = ""
            for (location in serverRepository().servers) {
                // A ping of -1f marks an unmeasured server, and the best-location entry is matched
                // by its localized name so it is not repeated beside the best-location row added
                // first.
                if (
                    location.ping == -1f ||
                    location.name == context.getString(
                        R.string.best_location
                    ) ||
                    !location.isAvailable
                ) continue

                val server = location.copy()
                // Re-set the name through its setter.
                server.name = server.name
                items.add(
                    ServerItemData(
                        1,
                        false,
                        null,
                        null,
                        server,
                        server.isAvailable
                    )
                )
                // The name is kept so the later single-location pick skips this server; the !!
                // throws if the copy has a null name.
                quickAccessLocationName = server.name!!
                break
            }

            // Streaming uses the first category server, and only when at least one exists and its
            // ping is 0 or more.
            if (serverRepository().categoryServerCount() >= 1) {
                val server = serverRepository().categoryServers()[0]
                if (server.ping >= 0) {
                    // The name is set on the object returned by categoryServers() itself, without
                    // copying it first.
                    server.name = context.getString(R.string.streaming)
                    items.add(
                        ServerItemData(
                            3,
                            true,
                            context.getString(
                                R.string.streaming
                            ),
                            context.getString(R.string.location_streaming_text),
                            server,
                            false
                        )
                    )
                }
            }

            // Social category server, shown only if its ping is known
            if (serverRepository().categoryServerCount() >= 2) {
                val server = serverRepository().categoryServers()[1]
                if (server.ping >= 0) {
                    server.name = context.getString(R.string.social_network_and_chat)
                    items.add(
                        ServerItemData(
                            3,
                            true,
                            context.getString(
                                R.string.social_network_and_chat
                            ),
                            context.getString(R.string.location_social_text),
                            server,
                            false
                        )
                    )
                }
            }

            // The gaming row is always added, with no server attached and an extra trailing true
            // argument.
            items.add(
                ServerItemData(
                    6,
                    true,
                    context.getString(
                        R.string.gaming
                    ),
                    context.getString(R.string.location_playing_text),
                    null,
                    false,
                    true
                )
            )

            // This uses the same filter as the quick access loop, so if that loop found nothing,
            // this list is empty too.
            val availableLocations = serverRepository().servers
                .filter {
                    it.ping != -1f && it.name != context.getString(
                        R.string.best_location
                    ) && it.isAvailable
                }

            // Adds only the first location whose name differs from the quick access one; for
            // example, with A, B and C available and A already shown, only B is added.
            for (server in availableLocations) {
                if (server.name != quickAccessLocationName) {
                    val server = server.copy()
                    server.name = server.name
                    items.add(
                        ServerItemData(
                            1,
                            false,
                            null,
                            null,
                            server,
                            server.isAvailable
                        )
                    )
                    break
                }
            }

            items.add(
                ServerItemData(
                    4
                )
            )

            items.add(
                ServerItemData(
                    2,
                    false,
                    context.getString(R.string.all_servers)
                )
            )

            // Unlike the filters above, this one keeps unavailable servers in the full list and
            // passes their availability as the row's last argument instead.
            items.addAll(
                serverRepository().servers
                    .filter {
                        it.ping != -1f && it.name != context.getString(
                            R.string.best_location
                        )
                    }
                    .map { server ->
                        server.copy().also { server ->
                            server.name = server.name
                        }
                    }
                    .map {
                        ServerItemData(
                            1,
                            false,
                            null,
                            null,
                            it,
                            it.isAvailable
                        )
                    }
            )

            val proStatus = SubscriptionManager

            // Premium users get no type 5 row. Otherwise, free access yields "Standard", any state
            // other than ACCOUNT_HOLD or PAUSED yields an empty label, and those two states yield
            // "Premium".
            if (proStatus.isPremium().not()) {
                if (userRepository().hasFreeAccess()) {
                    items.add(ServerItemData(5, false, "Standard"))
                } else if (proStatus.subscriptionState() != SubscriptionState.ACCOUNT_HOLD && proStatus.subscriptionState() != SubscriptionState.PAUSED) {
                    items.add(ServerItemData(5, false, ""))
                } else {
                    items.add(ServerItemData(5, false, "Premium"))
                }
            }

            // Results go back to the main thread through viewModelScope, so the callback is
            // skipped if the view model is cleared first.
            viewModelScope.launch(Dispatchers.Main) {
                callback(items)
            }
        }
    }

}

/*
 * Runs on a background thread to load the remote server list, measure pings and pick the
 * lowest-ping server, reporting progress as ConnectionState updates posted to the main thread. run
 * calls search, which counts itself in the shared runningTasks counter; if another search is
 * already running, it only queues its listener in ServerRepository.ServerStore and ends. The
 * search that proceeds holds a class-wide lock while it waits for the network, fetches servers
 * with up to three tries, measures pings and puts a best-location entry at index 0. It then hands
 * a ServerSelector over a ping-sorted copy to its own listener and every queued listener.
 */
package com.syvano.hypervpn.base.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import api.BalancerApi
import api.BalancerResponse
import api.ServerPing
import api.VpnApi
import com.syvano.analytics.CrashReporter
import com.syvano.core.debugpanel.DebugFlags
import com.syvano.hypervpn.R
import com.syvano.hypervpn.base.data.RemoteServerData
import com.syvano.hypervpn.mobile.fragments.connectedview.PercentFormats
import com.syvano.purchases.PurchasesManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import converter.Converters
import app.consent.NetworkUtils
import app.consent.PingFinder
import app.consent.StateListener
import network.ApiConfig
import retrofit2.Response
import retrofit2.Retrofit
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.locks.ReentrantLock

/**
 * Must be launched with start, not run, so that it is registered in activeThreads and can be
 * interrupted by cancelAll. restrictToFree only affects which server counts as best in search;
 * autoSelect is handed on to each ServerSelector.
 */
class BestPingFinder(
    private val context: Context,
    private val autoSelect: Boolean,
    private val restrictToFree: Boolean,
    private val listener: StateListener<ServerSelector>?
) : Thread() {

    private val tag = "BestPingFinder"
    /**
     * Every listener callback goes through this handler, so listeners always run on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Wrapper around a list of remote servers that selects the best one, possibly
     * via an external balancer API.
     */
    inner class ServerSelector(
        private val orderedProfiles: List<RemoteServerData>,
        autoSelect: Boolean
    ) {
        /** Attempts to choose a server using the balancer API, falling back to the first usable server. */
        fun select(): RemoteServerData? {
            // A new lenient Gson and a new Retrofit client are built on every select call.
            val gson: Gson = GsonBuilder().setLenient().create()
            val api = Retrofit.Builder()
                .callFactory(ApiConfig.okHttpClient())
                .baseUrl("https://balancer.example:8443")
                .addConverterFactory(Converters.gson(gson))
                .build()
                .create(BalancerApi::class.java)

            // Keep only servers that are free or usable with an active premium
            val filtered = orderedProfiles.filter { it.isFree || PurchasesManager.isPremiumActive() }
            // One ServerPing per usable server, in list order, carrying the ping already stored on
            // that server.
            val pings = ArrayList<ServerPing>(filtered.size)
            for (s in filtered) {
                pings.add(ServerPing(s.ip, s.getPing()))
            }

            try {
                // execute is synchronous, so select blocks its calling thread until the balancer
                // answers or fails.
                val resp: Response<BalancerResponse?> = api.postPings(pings).execute()
                if (resp.isSuccessful) {
                    val ip = resp.body()?.ip
                    if (ip != null) {
                        // The balancer's answer is only used if its IP matches a usable server. A
                        // null body, a null IP or an unknown IP falls through to the fallback
                        // without logging.
                        val matches = filtered.filter { it.ip == ip }
                        if (matches.isNotEmpty()) {
                            Log.w(tag, "The new connection mechanism has been activated.")
                            return matches[0]
                        }
                    }
                } else {
                    Log.w(tag, "Since no response could be received from the endpoint using the new connection mechanism, the old mechanism was activated.")
                    // Only a non-2xx response is reported, with its error body in the message.
                    CrashReporter.recordException(
                        RuntimeException("Since no response could be received from the endpoint using the new connection mechanism, the old mechanism was activated. Server response: " + resp.errorBody()?.string())
                    )
                }
            } catch (e: Exception) {
                // Network and parsing exceptions are only logged, and the fallback below runs.
                Log.w(tag, "An error occurred. ", e)
            }

            // Fall back to the first server that is free or usable with an active premium
            for (s in orderedProfiles) {
                // When the list is sorted by ping, as in search, this returns the fastest usable
                // server. It returns null when no server is free and premium is inactive.
                if (s.isFree || PurchasesManager.isPremiumActive()) return s
            }
            return null
        }
    }

    /**
     * Each state maps to a string resource. States mapped to R.string.none leave the text view
     * unchanged.
     */
    enum class ConnectionState(private val labelRes: Int) {
        UNKNOWN(R.string.none),
        STARTED(R.string.none),
        WAITING_FOR_CONNECTION(R.string.waiting_for_connection),
        EXECUTING(R.string.downloading),
        FETCHING_PING(R.string.fetching_ping),
        ERROR(R.string.error),
        FINISHED(R.string.none);

        /**
         * progress is stored on the enum constant itself, so every reference to FETCHING_PING sees
         * the last value set by withProgress.
         */
        private var progress: Float = 0f

        fun withProgress(progress: Float): ConnectionState {
            this.progress = progress
            return this
        }

        fun applyTo(textView: TextView?) {
            if (this == FETCHING_PING) {
                // labelRes is used here as a format string that gets the progress formatted by
                // PercentFormats.
                textView?.text = textView?.context?.getString(labelRes, PercentFormats.getPercentFormat().format(progress))
            } else if (labelRes != R.string.none) {
                textView?.setText(labelRes)
            }
        }
    }

    companion object {
        /**
         * Built lazily inside the locked part of search and then reused by every instance.
         */
        private var vpnApi: VpnApi? = null
        /**
         * Serializes the body of search across all instances. It is reentrant, so the recursive
         * retry in search can take it again.
         */
        private val lock = ReentrantLock()
        /**
         * Holds every started finder so cancelAll can interrupt it. Removal happens on each exit
         * path of search and in run.
         */
        private val activeThreads: MutableSet<BestPingFinder> =
            Collections.synchronizedSet(HashSet<BestPingFinder>())
        /**
         * Shared by all instances, and the last update wins. currentState and every notification
         * read it.
         */
        private var state: ConnectionState = ConnectionState.UNKNOWN

        fun currentState(): ConnectionState = state

        fun cancelAll() {
            // Iterating a synchronizedSet needs its monitor held by hand, which is why the loop is
            // inside synchronized.
            synchronized(activeThreads) {
                for (t in activeThreads) {
                    t.interrupt()
                }
            }
            try {
                activeThreads.clear()
            } catch (e: Exception) {
                // ignored
            }
        }
    }

    /**
     * The posted runnable reads Companion.state when it runs, not newState. Several quick updates
     * can therefore all deliver the latest state.
     */
    fun updateState(newState: ConnectionState) {
        Companion.state = newState
        notifyState()
    }

    private fun notifyState() {
        mainHandler.post { notifyStateOnMainThread() }
    }

    private fun notifyStateOnMainThread() {
        listener?.onStateChanged(Companion.state)
        val store = ServerRepository.ServerStore
        // Listeners queued by finders that deferred to this one also receive the state changes.
        if (store.listeners.isNotEmpty()) {
            synchronized(store.listeners) {
                store.listeners.forEach { it.onStateChanged(Companion.state) }
            }
        }
    }

    /**
     * Used when a search defers to one already running, so the queued listener gets the current
     * state at once.
     */
    private fun notifyListener(listener: StateListener<ServerSelector>?) {
        mainHandler.post { notifyListenerOnMainThread(listener) }
    }

    private fun notifyListenerOnMainThread(listener: StateListener<ServerSelector>?) {
        listener?.onStateChanged(Companion.state)
    }

    private fun incrementActive(): Int {
        // Returns the new count, so 1 means this is the only search running.
        return ServerRepository.ServerStore.runningTasks.incrementAndGet()
    }

    private fun releaseSlot(): Int {
        return ServerRepository.ServerStore.runningTasks.decrementAndGet()
    }

    /**
     * attempts 0, 1 and 2 allow three requests. An exception, a null response or a non-success
     * response each retry by recursion. The method returns false after the third failure, on
     * interruption, or on a null body.
     */
    private fun fetchServers(api: VpnApi, attempts: Int): Boolean {
        if (attempts < 3) {
            if (isInterrupted) return false
            val response = try {
                val enableDebug = DebugFlags.isEnabled("use_debug_endpoint")
                // The debug flag picks the alternative server endpoint.
                val call = if (enableDebug) api.debugServers() else api.servers()
                call.execute()
            } catch (e: Exception) {
                return fetchServers(api, attempts + 1)
            }

            if (response == null) return fetchServers(api, attempts + 1)
            if (response.isSuccessful) {
                val store = ServerRepository.ServerStore
                // Both lists are cleared before the body is checked, so a success with a null body
                // leaves them empty.
                store.servers.clear()
                store.usServers.clear()
                val body = response.body() ?: return false

                synchronized(store.servers) {
                    val total = body.size
                    for (i in 0 until total) {
                        // Records each server's index in the response.
                        val rsd = body[i].withOriginalPosition(i)
                        store.servers.add(rsd)
                        // The same object also goes into usServers when its name contains "USA".
                        if (body[i].serverName.contains("USA")) {
                            store.usServers.add(rsd)
                        }
                    }
                }
                return true
            }
            return fetchServers(api, attempts + 1)
        }
        return false
    }

    private fun search(attempt: Int, recursed: Boolean) {
        // recursed is true only for retries, which already hold the slot taken on the first call.
        // Their value of 0 skips the defer check below.
        val active = if (!recursed) incrementActive() else 0
        // attempt 10 is the retry limit reached through the recursion at the end of search.
        if (attempt >= 10 || isInterrupted) {
            activeThreads.remove(this)
            releaseSlot()
            return
        }

        // Example: a second finder starts while the first is working, so the counter reads 2. The
        // second finder queues its listener, sends it the current state and releases its slot. The
        // first finder serves that listener when it finishes.
        if (!recursed && active > 1) {
            if (listener != null) {
                val store = ServerRepository.ServerStore
                synchronized(store.listeners) {
                    store.listeners.add(listener)
                }
                notifyListener(listener)
            }
            activeThreads.remove(this)
            releaseSlot()
            return
        }

        // The lock is held across the retry recursion. Each level unlocks in its own finally.
        lock.lock()
        try {
            if (isInterrupted) {
                activeThreads.remove(this)
                releaseSlot()
                return
            }

            updateState(ConnectionState.STARTED)

            // wait for connection
            if (isInterrupted) {
                activeThreads.remove(this)
                releaseSlot()
                return
            }
            if (!NetworkUtils.isConnected(context)) {
                if (isInterrupted) {
                    activeThreads.remove(this)
                    releaseSlot()
                    return
                }
                updateState(ConnectionState.WAITING_FOR_CONNECTION)
                // Polls once a second. Only an interrupt during sleep ends the wait, and other
                // exceptions are logged and polling continues.
                while (!NetworkUtils.isConnected(context)) {
                    try {
                        sleep(1000)
                    } catch (e: Exception) {
                        Log.e(tag, "Error while fetching server information.", e)
                        if (e is InterruptedException) {
                            activeThreads.remove(this)
                            releaseSlot()
                            return
                        }
                    }
                }
            }

            if (isInterrupted) {
                activeThreads.remove(this)
                releaseSlot()
                return
            }

            updateState(ConnectionState.EXECUTING)

            val isPremiumActive = PurchasesManager.isPremiumActive()
            if (isInterrupted) {
                activeThreads.remove(this)
                releaseSlot()
                return
            }

            // Creation happens under the lock, so only one VpnApi is built.
            if (vpnApi == null) {
                vpnApi = Retrofit.Builder()
                    .callFactory(ApiConfig.okHttpClient())
                    .baseUrl("https://api.example/vpn/")
                    .addConverterFactory(Converters.plain())
                    .build()
                    .create(VpnApi::class.java)
            }

            var fetched = false
            vpnApi?.let { api ->
                fetched = fetchServers(api, 0)
                if (!fetched) {
                    updateState(ConnectionState.ERROR)
                    activeThreads.remove(this)
                    releaseSlot()
                    return
                }
            }
            if (!fetched) {
                updateState(ConnectionState.ERROR)
                activeThreads.remove(this)
                releaseSlot()
            }

            // ping measurement
            if (isInterrupted) {
                activeThreads.remove(this)
                releaseSlot()
                return
            }

            updateState(ConnectionState.FETCHING_PING.withProgress(0f))
            val store = ServerRepository.ServerStore
            // The measured list replaces the store's server list.
            val ping = PingFinder.measurePings(context, false, this@BestPingFinder)
            store.servers = ping

            if (isInterrupted) {
                activeThreads.remove(this)
                releaseSlot()
                return
            }
            if (isInterrupted) {
                activeThreads.remove(this)
                releaseSlot()
                return
            }

            // select the best server
            var bestIdx = -1
            // Any non-negative ping beats MAX_VALUE, and negative pings are skipped. Strict <
            // keeps the earlier server on a tie.
            var best = Float.MAX_VALUE
            val isCached = store.cachedServers.isNotEmpty()

            if (store.servers.size > 0) {
                for (s in store.servers.indices) {
                    val p = store.servers[s].getPing()
                    if (p >= 0 && p < best) {
                        if (restrictToFree) {
                            // With restrictToFree, a paid server counts only when premium is
                            // active or cachedServers is not empty. Example: pings [30 paid, 50
                            // free] with neither condition gives bestIdx 1.
                            if (isPremiumActive || isCached || store.servers[s].isFree) {
                                best = p
                                bestIdx = s
                            }
                        } else {
                            best = p
                            bestIdx = s
                        }
                    }
                }
            }

            if (isInterrupted) {
                activeThreads.remove(this)
                releaseSlot()
                return
            }

            if (store.servers.size > 0 && bestIdx >= 0) {
                val bestServer = store.servers[bestIdx]
                val fastestLabel = context.getString(R.string.best_location)

                // Listeners receive this copy, not store.servers. It drops the best-location entry
                // and negative pings and is sorted by ascending ping, which the fallback in select
                // relies on.
                val cpy = ArrayList<RemoteServerData>(store.servers)
                cpy.removeAll { it.serverName == fastestLabel || it.getPing() < 0 }
                if (cpy.size > 1) {
                    cpy.sortBy { it.getPing() }
                }

                // The best-location entry copies the best server's data and IP. It is inserted
                // only if index 0 does not already hold it, and bestIdx is the index from before
                // the insertion.
                if (store.servers[0].serverName != context.getString(R.string.best_location)) {
                    store.servers.add(
                        0,
                        RemoteServerData(
                            bestIdx,
                            null,
                            context.getString(R.string.best_location),
                            bestServer.serverData,
                            true,
                            bestServer.ip,
                            bestServer.serverCodeToUse
                        )
                    )
                }

                // Renumbers after the insertion so positions follow list order. Example: the
                // server that was at 0 becomes 1.
                var i = 0
                synchronized(store.servers) {
                    for (sd in store.servers) {
                        sd.setOriginalPosition(i++)
                    }
                }

                if (isInterrupted) {
                    activeThreads.remove(this)
                    releaseSlot()
                    return
                }

                // Each listener gets its own ServerSelector over the same copy.
                listener?.onValue(ServerSelector(cpy, autoSelect))

                if (store.listeners.isNotEmpty()) {
                    synchronized(store.listeners) {
                        for (l in store.listeners) {
                            l.onValue(ServerSelector(cpy, autoSelect))
                        }
                        // Queued listeners are cleared after delivery, so each is served once.
                        ServerRepository.ServerStore.listeners.clear()
                    }
                }

                // The slot is released before FINISHED is announced.
                releaseSlot()
                updateState(ConnectionState.FINISHED)
                activeThreads.remove(this@BestPingFinder)
                return
            } else {
                if (isInterrupted) {
                    activeThreads.remove(this)
                    releaseSlot()
                    return
                }
                // No eligible server was found, so the whole flow reruns with attempt + 1 while
                // this thread still holds the lock.
                search(attempt + 1, true)
            }
        } finally {
            lock.unlock()
        }
    }

    override fun run() {
        // Exceptions escaping search are logged here, and the thread leaves activeThreads and
        // gives back its slot.
        try {
            search(0, false)
        } catch (e: Exception) {
            Log.e(tag, "Error while fetching server information.", e)
            activeThreads.remove(this)
            releaseSlot()
        }
    }

    override fun start() {
        // Registration comes before super.start, so cancelAll can reach the thread as soon as it
        // runs.
        activeThreads.add(this)
        super.start()
    }
}

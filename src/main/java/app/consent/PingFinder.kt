/*
 * Measures a ping for each server in the repository's filtered list by running the system ping
 * command, writes each result onto its server, and reports progress to the given BestPingFinder
 * after every server. Results are cached by server code within one call, so servers that share a
 * code reuse the first measurement. Addresses whose ping exited non-zero are given -1 without a
 * new ping, but only once some ping has produced a time. A failed or unparsable ping records -1,
 * and the same list from the repository is returned with every server's ping set.
 */
package app.consent

import android.content.Context
import android.util.Log
import com.syvano.hypervpn.base.data.RemoteServerData
import com.syvano.hypervpn.base.utils.BestPingFinder
import com.syvano.hypervpn.base.utils.ServerRepository
import java.io.InputStreamReader
import java.util.regex.Pattern

class PingFinder {

    companion object {

        private fun reportProgress(pingFinder: BestPingFinder, pingedCount: Float, size: Float): Unit {
            // Progress is pingedCount divided by size, so 3 of 12 servers gives 0.25; an empty
            // list reports nothing instead of dividing by zero.
            if (size == 0F) return
            else pingFinder.updateState(BestPingFinder.ConnectionState.FETCHING_PING.withProgress(pingedCount / size))
        }

        fun measurePings(
            context: Context,
            shouldUseCache: Boolean,
            bestPingFinder: BestPingFinder
        ): MutableList<RemoteServerData> {

            val servers = ServerRepository.getFilteredServers(shouldUseCache)

            // Becomes true the first time any output line yields a time, and only then are
            // addresses in failedIps skipped.
            var readyLoadingServers = false
            // Holds addresses whose ping process exited with a non-zero status.
            val failedIps = HashSet<String>()
            var pingedCount = 0F
            val serverCount = servers.size.toFloat()
            // Keyed by serverCodeToUse rather than by address, so a later server with the same
            // code takes this value even if its address differs.
            val fetchedPings = LinkedHashMap<String, Float>()

            servers.forEach { server ->
                val key = server.ip
                // Skip addresses that already failed once another ping has succeeded.
                if (failedIps.contains(key) && readyLoadingServers) {
                    server.setPing(-1F)
                    reportProgress(bestPingFinder, ++pingedCount, serverCount)
                    return@forEach
                }
                // Reuse the ping already measured for the same server code.
                if (fetchedPings.containsKey(server.serverCodeToUse)) {
                    server.setPing(fetchedPings[server.serverCodeToUse] ?: -1F)
                    reportProgress(bestPingFinder, ++pingedCount, serverCount)
                    return@forEach
                }
                try {
                    // Sends one packet (-c 1) and waits at most three seconds (-w 3); the address
                    // is put into the command as it stands.
                    val process: Process = Runtime.getRuntime().exec("ping -c 1 -w 3 $key")
                    var time = -1F
                    var foundTime = false
                    InputStreamReader(process.inputStream).forEachLine {
                        // Only the first line containing "time=" is parsed; later matches are
                        // ignored.
                        if (it.contains("time=") && !foundTime) {
                            val startIndex = it.indexOf("time=")
                            val result = it.substring(startIndex)
                            // Takes the first run of digits and dots after "time=", so "time=23.4
                            // ms" yields 23.4; if nothing matches, the empty phrase makes toFloat
                            // throw and the catch block records -1.
                            val pattern = Pattern.compile("(?!=\\d\\.\\d\\.)([\\d.]+)")
                            val matcher = pattern.matcher(result)
                            val phrase =
                                if (matcher.find()) matcher.group() else ""
                            time = phrase.toFloat()
                            Log.w("PingFinder", "Value of ping: $time")
                            foundTime = true
                            readyLoadingServers = true
                        }
                    }
                    // Reads and discards the error output before waiting for the process.
                    InputStreamReader(process.errorStream).forEachLine {
                    }
                    process.waitFor()
                    val exitStatus = process.exitValue()
                    // A non-zero exit still stores the time, which stays -1 when no line was
                    // parsed.
                    if (exitStatus != 0) failedIps.add(key)
                    server.setPing(time)
                    fetchedPings[server.serverCodeToUse] = time
                    reportProgress(bestPingFinder, ++pingedCount, serverCount)
                } catch (e: Exception) {
                    Log.e("PingFinder", Log.getStackTraceString(e))
                    server.setPing(-1F)
                    fetchedPings[server.serverCodeToUse] = -1F
                    reportProgress(bestPingFinder, ++pingedCount, serverCount)
                }
            }

            fetchedPings.clear()
            return servers
        }

    }
}

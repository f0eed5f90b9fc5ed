/*
 * Parses a VPN configuration on a background thread, builds a VpnProfile from it, and rewrites the
 * profile's certificate, key and CRL references so that readable files become inline data or
 * absolute paths. The finished profile is handed to the StateListener in onPostExecute, which
 * AsyncTask runs on the main thread. The companion object holds process-wide synchronized server
 * lists, a listener set and a task counter. Its lookups copy or lock the shared list, and which
 * servers they return depends on the user's premium status.
 */
package com.syvano.hypervpn.base.utils

import android.os.AsyncTask
import android.os.Environment
import android.util.Base64
import app.consent.StateListener
import com.syvano.hypervpn.base.core.ConfigParser
import com.syvano.hypervpn.base.core.VpnProfile
import com.syvano.hypervpn.base.data.RemoteServerData
import com.syvano.purchases.PurchasesManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.Reader
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger

/**
 * Either reader or configLines is the source. If both are set, configLines wins; if neither is
 * set, the parser builds a profile from no input.
 */
class ServerRepository(
    private val reader: Reader?,
    private val configLines: List<String>?,
    private val taskListener: StateListener<VpnProfile?>
) :
    AsyncTask<Void?, Void?, VpnProfile?>() {

    /**
     * Takes
     * @param path path or embedded config data in the form [[INLINE]]{content}
     * checks if it is a path to a readable file and returns it inlined (Base64 for PKCS12),
     * or its absolute path when [depth] is set.
     * If no file is found returns the path unchanged, or null when [depth] is set.
     */
    private fun resolvePath(path: String?, type: ConfigFileType, depth: Boolean): String? {
        // Already-inlined data is returned untouched, so it is never treated as a file path.
        if (path == null) return null else if (VpnProfile.isEmbedded(path))
            return path

        val possibleFile = locateFile(path, type)

        if (possibleFile == null) {
            // With depth set, an unresolved path becomes null instead of keeping the original
            // text.
            return if (depth) null else path
        } else {
            return if (depth)
                possibleFile.absolutePath
            else
                inlineFile(possibleFile, type == ConfigFileType.PKCS12)
        }
    }

    /**
     * The type argument is not used, so every file type is searched the same way.
     */
    private fun locateFile(path: String, type: ConfigFileType): File? {
        return searchFile(path)
    }


    private fun searchFile(path: String?): File? {

        if (path == null || path == "") return null

        val sdcard = Environment.getExternalStorageDirectory()

        val root = File("/")
        val dirlist = HashSet<File>()
        dirlist.add(sdcard)
        dirlist.add(root)

        // Trailing empty segments from a final slash are dropped. For example, "a/b/c.pem" becomes
        // ["a","b","c.pem"].
        val splitfile = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // A HashSet does not fix the iteration order, so it is not defined whether external
        // storage or root is tried first.
        for (parentDir in dirlist) {

            // Try the file name alone first, then prepend one parent directory at a time

            var suggestedName = ""
            // For ["a","b","c.pem"], this tries "c.pem", then "b/c.pem", then "a/b/c.pem" under
            // each root, and returns the first readable match.
            for (i in splitfile.indices.reversed()) {
                val curr = splitfile[i]

                if (i == splitfile.size - 1)
                    suggestedName = curr
                else
                    suggestedName = curr + "/" + suggestedName

                val possibleFile = File(parentDir, suggestedName)
                if (possibleFile.canRead())
                    return possibleFile
            }
        }
        return null
    }

    @Throws(IOException::class)
    private fun readFileBytes(possibleFile: File): ByteArray {
        val input = FileInputStream(possibleFile)
        try {
            val flen = possibleFile.length()
            val MAX_FILE_SIZE = 2097152L // 2 MiB
            // The length is checked before allocating, which also keeps flen.toInt() within Int
            // range.
            if (flen > MAX_FILE_SIZE)
                throw IOException("File size of file to import too large.")

            val filedata = ByteArray(flen.toInt())
            var readbytes = 0
            // A single read may return fewer bytes than asked, so the loop keeps reading until the
            // buffer is full or EOF gives -1. If the file shrank meanwhile, the tail of the buffer
            // stays zero.
            do {
                val ret = input.read(filedata, readbytes, filedata.size - readbytes)
                if (ret < 0)
                    break
                readbytes += ret
            } while (readbytes < filedata.size)

            return filedata
        } finally {
            // The stream is closed on both the normal path and the oversize throw.
            input.close()
        }
    }

    override fun doInBackground(vararg params: Void?): VpnProfile? {
        val cp = ConfigParser()
        if (configLines != null) {
            cp.parseLines(configLines);
        } else if (reader != null) {
            cp.parseReader(reader);
        }
        // Paths are resolved only after the profile is built, because they come from the parsed
        // fields.
        val mResult = cp.buildProfile();
        resolveProfilePaths(mResult)
        return mResult
    }

    fun resolveProfilePaths(mResult: VpnProfile) {
        // Import certificates
        mResult.caFilename = resolvePath(
            mResult.caFilename,
            ConfigFileType.CA_CERTIFICATE,
            false
        )

        mResult.clientCertFilename = resolvePath(
            mResult.clientCertFilename,
            ConfigFileType.CLIENT_CERTIFICATE,
            false
        )

        mResult.clientKeyFilename = resolvePath(
            mResult.clientKeyFilename,
            ConfigFileType.KEYFILE,
            false
        )
        mResult.tlsAuthFilename = resolvePath(
            mResult.tlsAuthFilename,
            ConfigFileType.TLS_AUTH_FILE,
            false
        )

        mResult.pkcs12Filename = resolvePath(
            mResult.pkcs12Filename,
            ConfigFileType.PKCS12,
            false
        )

        // Only the CRL uses depth mode, so it keeps an absolute file path rather than inlined
        // content, or becomes null if the file is not found.
        mResult.crlFilename = resolvePath(
            mResult.crlFilename,
            ConfigFileType.CRL_FILE,
            true
        )
    }

    override fun onPostExecute(result: VpnProfile?) {
        super.onPostExecute(result)
        // Delivery happens here, not in doInBackground, so listeners are called on the main
        // thread.
        taskListener.onValue(result)
    }

    fun inlineFile(possibleFile: File, binary: Boolean): String? {
        try {
            val filedata = readFileBytes(possibleFile);

            // PKCS12 is binary and is Base64-encoded with DEFAULT flags, which insert line breaks.
            // Text files are decoded with the platform default charset.
            val data = if(binary) {
                Base64.encodeToString(filedata, Base64.DEFAULT);
            } else {
                String(filedata);
            }
            // Produces "[[NAME]]ca.crt[[INLINE]]..." for a file named ca.crt, which is the
            // embedded form resolvePath passes through.
            return "[[NAME]]" + possibleFile.name + "[[INLINE]]" + data
        } catch (ex: IOException) {
            // An oversize or unreadable file makes the profile field null rather than failing the
            // task.
            return null
        }

    }

    companion object ServerStore {

        /**
         * A var, so the whole list can be replaced. Iterating it needs synchronized(servers), as
         * isNoServerAvailable does.
         */
        var servers: MutableList<RemoteServerData> =
            Collections.synchronizedList(ArrayList<RemoteServerData>())

        val cachedServers: List<RemoteServerData> = Collections.synchronizedList(ArrayList<RemoteServerData>())

        val usServers: MutableList<RemoteServerData> = Collections.synchronizedList(ArrayList<RemoteServerData>())

        val listeners: MutableSet<StateListener<BestPingFinder.ServerSelector>> = Collections.synchronizedSet(
            LinkedHashSet<StateListener<BestPingFinder.ServerSelector>>()
        )

        val runningTasks = AtomicInteger(0)

        /**
         * Get server by index
         */
        fun getServer(index: Int): RemoteServerData? {
            // Indexes refer to the unfiltered order, so they match positions in servers.
            val servers = getFilteredServers(false)
            if (index >= 0 && index < servers.size) {
                return servers[index]
            }

            return null
        }

        /**
         * Get available servers based on filters
         * @param activeOnly keep only free servers if the user is not premium
         * @return list of servers
         */
        fun getFilteredServers(activeOnly: Boolean): MutableList<RemoteServerData> {
            // The copy is taken under the list's own lock, and filtering it leaves the shared list
            // unchanged.
            val all = ArrayList(servers)
            // Remove paid servers if not premium
            if (activeOnly && !PurchasesManager.isPremiumActive()) {
                all.removeAll { !it.isFree  }
            }

            return all
        }

        fun addListener(listener: StateListener<BestPingFinder.ServerSelector>) {
            listeners.add(listener);
        }

        val isTaskRunning: Boolean
            get() = runningTasks.get() > 0

        fun removeListener(listener: StateListener<BestPingFinder.ServerSelector>) {
            listeners.remove(listener);
        }

        /**
         * Check if no usable server is available
         * @return false if there are no servers, a usable free server or a premium user
         */
        fun isNoServerAvailable(): Boolean {
            // Example: two paid servers and a non-premium user give true. An empty list gives
            // false. Any free server with a flagUrl returns false at once.
            synchronized(servers) {
                if (servers.size != 0) {
                    for (server in servers) {
                        // At least one server available.
                        if (!server.isFree || server.flagUrl == null)
                            continue

                        return false
                    }

                    return !PurchasesManager.isPremiumActive()
                }
            }

            return false
        }
    }

    /**
     * A convenience constructor for callers that already have the config split into lines.
     */
    constructor(data: List<String>, taskListener: StateListener<VpnProfile?>) : this(
        null,
        data,
        taskListener
    )
}
